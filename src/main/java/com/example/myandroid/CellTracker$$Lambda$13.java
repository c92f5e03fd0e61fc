package com.example.myandroid;

/**
 * Holds no tracker reference because the target is static, so a pending task keeps no tracker
 * instance alive. Values are fixed at construction.
 */
final class CellTracker$$Lambda$13 implements Runnable {
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;
    private final String text;

    private CellTracker$$Lambda$13(int value1, int value2, int value3, int value4, String text) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.text = text;
    }

    static Runnable get$Lambda(int value1, int value2, int value3, int value4, String text) {
        return new CellTracker$$Lambda$13(value1, value2, value3, value4, text);
    }

    @Override
    public void run() {
        CellTracker.logMyMethodLResult(this.value1, this.value2, this.value3, this.value4, this.text);
    }
}
