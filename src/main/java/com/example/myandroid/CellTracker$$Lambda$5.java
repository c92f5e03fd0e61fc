package com.example.myandroid;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationSettingsResult;

final class CellTracker$$Lambda$5 implements ResultCallback {
    private final CellTracker tracker;

    private CellTracker$$Lambda$5(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static ResultCallback get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$5(cellTracker);
    }

    @Override
    public void onResult(Result result) {
        // This cast is unchecked. Registering this callback for any result other than
        // LocationSettingsResult throws ClassCastException on delivery.
        this.tracker.onSetupLocationResult((LocationSettingsResult) result);
    }
}
