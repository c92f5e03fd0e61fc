/*
 * Routes a view's long click to the tracker's onLongClickLast. create is the only builder, and
 * each instance holds just one tracker, so it may be shared across views.
 */
package com.example.myandroid;

import android.view.View;

final class LongClickLastListener implements View.OnLongClickListener {
    private final CellTracker tracker;

    private LongClickLastListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static View.OnLongClickListener create(CellTracker cellTracker) {
        return new LongClickLastListener(cellTracker);
    }

    /**
     * Returns the tracker's result directly. True marks the long click as consumed for this view.
     */
    @Override
    public boolean onLongClick(View view) {
        return this.tracker.onLongClickLast(view);
    }
}
