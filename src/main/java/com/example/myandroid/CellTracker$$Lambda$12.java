package com.example.myandroid;

/**
 * All arguments are captured at creation, so the task runs with those values even if the tracker's
 * fields change before it executes.
 */
final class CellTracker$$Lambda$12 implements Runnable {
    private final CellTracker tracker;
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;
    private final int value5;
    private final String text1;
    private final String text2;

    private CellTracker$$Lambda$12(CellTracker cellTracker, int value1, int value2, int value3, int value4, int value5, String text1, String text2) {
        this.tracker = cellTracker;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
        this.text1 = text1;
        this.text2 = text2;
    }

    static Runnable get$Lambda(CellTracker cellTracker, int value1, int value2, int value3, int value4, int value5, String text1, String text2) {
        return new CellTracker$$Lambda$12(cellTracker, value1, value2, value3, value4, value5, text1, text2);
    }

    @Override
    public void run() {
        // Argument order must match the target's parameter order. Swapping two ints would still
        // compile.
        this.tracker.fetchMmapLocation(this.value1, this.value2, this.value3, this.value4, this.value5, this.text1, this.text2);
    }
}
