package com.example.myandroid;

import android.view.View;

final class CellTracker$$Lambda$3 implements View.OnLongClickListener {
    private final CellTracker tracker;

    private CellTracker$$Lambda$3(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static View.OnLongClickListener get$Lambda(CellTracker cellTracker) {
        return new CellTracker$$Lambda$3(cellTracker);
    }

    /**
     * The returned boolean tells the view whether the long click was consumed. True stops further
     * handling of it.
     */
    @Override
    public boolean onLongClick(View view) {
        return this.tracker.onLongClickFirst(view);
    }
}
