package com.example.myandroid;

/**
 * The string is captured at creation, so later reassignment of the caller's variable does not
 * affect this task.
 */
final class CellTracker$$Lambda$14 implements Runnable {
    private final CellTracker tracker;
    private final String text;

    private CellTracker$$Lambda$14(CellTracker cellTracker, String text) {
        this.tracker = cellTracker;
        this.text = text;
    }

    static Runnable get$Lambda(CellTracker cellTracker, String text) {
        return new CellTracker$$Lambda$14(cellTracker, text);
    }

    @Override
    public void run() {
        this.tracker.fetchCurrentIP(this.text);
    }
}
