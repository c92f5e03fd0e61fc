package com.example.myandroid;

/**
 * Runnable that calls back into the tracker and holds a strong reference to it.
 */
final class CellTracker$$Lambda$1 implements Runnable {
    private final CellTracker tracker;

    private CellTracker$$Lambda$1(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static Runnable get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$1(cellTracker);
    }

    @Override
    public void run() {
        this.tracker._lambda$new$2$CellTracker();
    }
}
