package com.example.myandroid;

/**
 * Captures only the tracker, so every run invokes the same method with no arguments.
 */
final class CellTracker$$Lambda$15 implements Runnable {
    private final CellTracker tracker;

    private CellTracker$$Lambda$15(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static Runnable get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$15(cellTracker);
    }

    @Override
    public void run() {
        this.tracker.bridge$lambda$0$CellTracker();
    }
}
