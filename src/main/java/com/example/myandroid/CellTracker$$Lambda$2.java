package com.example.myandroid;

/**
 * Runnable that calls back into the tracker. Holding it keeps the tracker reachable.
 */
final class CellTracker$$Lambda$2 implements Runnable {
    private final CellTracker tracker;

    private CellTracker$$Lambda$2(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static Runnable get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$2(cellTracker);
    }

    @Override
    public void run() {
        this.tracker._lambda$new$3$CellTracker();
    }
}
