/*
 * Forwards the map's my-location button clicks to the tracker's myLocationButtonListener, whose
 * result is returned unchanged. create is the only builder, and each listener holds exactly one
 * tracker.
 */
package com.example.myandroid;

import com.google.android.gms.maps.GoogleMap;

final class MyLocationButtonListener implements GoogleMap.OnMyLocationButtonClickListener {
    private final CellTracker tracker;

    private MyLocationButtonListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static GoogleMap.OnMyLocationButtonClickListener create(CellTracker cellTracker) {
        return new MyLocationButtonListener(cellTracker);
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
