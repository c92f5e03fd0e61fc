package com.example.myandroid;

final class CellTracker$$Lambda$16 implements Runnable {
    private final CellTracker tracker;
    private final int value1;
    private final String text;
    private final int value2;

    private CellTracker$$Lambda$16(CellTracker cellTracker, int value1, String text, int value2) {
        this.tracker = cellTracker;
        this.value1 = value1;
        this.text = text;
        this.value2 = value2;
    }

    static Runnable get$Lambda(CellTracker cellTracker, int value1, String text, int value2) {
        return new CellTracker$$Lambda$16(cellTracker, value1, text, value2);
    }

    @Override
    public void run() {
        // Arguments are passed as int, String, int. The constructor and factory take them in that
        // same order, so keep all three in step.
        this.tracker.showMmapResult(this.value1, this.text, this.value2);
    }
}
