/*
 * Wraps the tracker's fetchCurrentIP as a Runnable for posting or for running on another thread.
 * create is the only builder, and every run passes the tracker and tag fixed at creation.
 */
package com.example.myandroid;

/**
 * The string is captured at creation, so later reassignment of the caller's variable does not
 * affect this task.
 */
final class CurrentIpRunnable implements Runnable {
    private final CellTracker tracker;
    private final String TAG;

    private CurrentIpRunnable(CellTracker cellTracker, String TAG) {
        this.tracker = cellTracker;
        this.TAG = TAG;
    }

    static Runnable create(CellTracker cellTracker, String TAG) {
        return new CurrentIpRunnable(cellTracker, TAG);
    }

    @Override
    public void run() {
        this.tracker.fetchCurrentIP(this.TAG);
    }
}
