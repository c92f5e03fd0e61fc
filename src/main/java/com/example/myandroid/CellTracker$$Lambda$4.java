package com.example.myandroid;

import android.view.View;

final class CellTracker$$Lambda$4 implements View.OnLongClickListener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$4(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static View.OnLongClickListener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$4(cellTracker);
    }

    /**
     * Returns the tracker's result directly. True marks the long click as consumed for this view.
     */
    @Override
    public boolean onLongClick(View view) {
        return this.tracker.onLongClickLast(view);
    }
}
