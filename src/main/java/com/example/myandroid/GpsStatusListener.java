/*
 * Adapts the tracker to the GpsStatus.Listener interface. create builds the only instances, each
 * holding one tracker, and every status callback is forwarded to handleGpsStatusEvent on the
 * thread that delivers it.
 */
package com.example.myandroid;

import android.location.GpsStatus;

final class GpsStatusListener implements GpsStatus.Listener {
    private final CellTracker tracker;

    private GpsStatusListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static GpsStatus.Listener create(CellTracker cellTracker) {
        return new GpsStatusListener(cellTracker);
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
