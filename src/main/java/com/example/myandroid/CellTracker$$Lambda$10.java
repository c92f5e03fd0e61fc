package com.example.myandroid;

import com.google.android.gms.maps.GoogleMap;

final class CellTracker$$Lambda$10 implements GoogleMap.OnMyLocationButtonClickListener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$10(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static GoogleMap.OnMyLocationButtonClickListener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$10(cellTracker);
    }

    /**
     * The tracker's return value decides whether the map's default my-location behaviour runs;
     * true consumes the click.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return this.tracker.myLocationButtonListener();
    }
}
