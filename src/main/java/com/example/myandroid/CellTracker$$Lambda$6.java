package com.example.myandroid;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

/**
 * Receives location updates. While registered, this listener keeps the tracker reachable until it
 * is removed.
 */
final class CellTracker$$Lambda$6 implements LocationListener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$6(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static LocationListener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$6(cellTracker);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.tracker._lambda$new$7$CellTracker(location);
    }
}
