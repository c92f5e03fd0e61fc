package com.example.myandroid;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;

/**
 * Passes each tapped map circle to the tracker. Circles report taps only when created as
 * clickable.
 */
final class CellTracker$$Lambda$11 implements GoogleMap.OnCircleClickListener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$11(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static GoogleMap.OnCircleClickListener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$11(cellTracker);
    }

    @Override
    public void onCircleClick(Circle circle) {
        this.tracker._lambda$onMapReady$0$CellTracker(circle);
    }
}
