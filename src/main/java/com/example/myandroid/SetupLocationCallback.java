/*
 * Receives the outcome of a location-settings request and hands it to the tracker's
 * onSetupLocationResult. create returns it typed as a raw ResultCallback, and each instance serves
 * one tracker.
 */
package com.example.myandroid;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

final class SetupLocationCallback implements ResultCallback {
    private final CellTracker tracker;

    private SetupLocationCallback(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static ResultCallback create(CellTracker cellTracker) {
        return new SetupLocationCallback(cellTracker);
    }

    @Override
    public void onResult(Result result) {
        // This cast is unchecked. Registering this callback for any result other than
        // LocationSettingsResult throws ClassCastException on delivery.
        this.tracker.onSetupLocationResult((LocationSettingsResult) result);
    }
}
