package com.example.myandroid;

/**
 * Forwards uncaught exceptions from any thread it is installed on to the tracker's handler method.
 */
final class CellTracker$$Lambda$0 implements Thread.UncaughtExceptionHandler {
    private final CellTracker tracker;

    private CellTracker$$Lambda$0(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static Thread.UncaughtExceptionHandler get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$0(cellTracker);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        this.tracker._lambda$new$1$CellTracker(thread, throwable);
    }
}
