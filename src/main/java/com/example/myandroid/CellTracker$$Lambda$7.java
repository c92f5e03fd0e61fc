package com.example.myandroid;

import android.location.GpsStatus;

final class CellTracker$$Lambda$7 implements GpsStatus.Listener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$7(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static GpsStatus.Listener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$7(cellTracker);
    }

    /**
     * The event code is passed through unchanged. The tracker decides which GpsStatus events
     * matter.
     */
    @Override
    public void onGpsStatusChanged(int event) {
        this.tracker.handleGpsStatusEvent(event);
    }
}
