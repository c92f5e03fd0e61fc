/*
 * Binds a view's long click to the tracker's onLongClickFirst. create is the only builder, and
 * since the instance holds only the tracker, one listener can serve several views.
 */
package com.example.myandroid;

import android.view.View;

final class LongClickFirstListener implements View.OnLongClickListener {
    private final CellTracker tracker;

    private LongClickFirstListener(CellTracker cellTracker) {
        this.tracker = cellTracker;
    }

    static View.OnLongClickListener create(CellTracker cellTracker) {
        return new LongClickFirstListener(cellTracker);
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
