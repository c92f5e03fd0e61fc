package com.example.myandroid;

/**
 * Runnable that calls back into the tracker and keeps it reachable while referenced.
 */
final class CellTracker$$Lambda$8 implements Runnable {
    private final CellTracker tracker;

    private CellTracker$$Lambda$8(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static Runnable get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$8(cellTracker);
    }

    @Override
    public void run() {
        this.tracker._lambda$new$9$CellTracker();
    }
}
