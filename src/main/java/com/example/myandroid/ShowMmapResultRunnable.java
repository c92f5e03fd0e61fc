/*
 * Carries a phone type, an ID string and bid_or_cid into a Runnable that calls the tracker's
 * showMmapResult, so the result can be shown from a posted task. create is the only builder, and
 * all values are fixed when it is called.
 */
package com.example.myandroid;

final class ShowMmapResultRunnable implements Runnable {
    private final CellTracker tracker;
    private final int phoneType;
    private final String ID;
    private final int bid_or_cid;

    private ShowMmapResultRunnable(CellTracker cellTracker, int phoneType, String ID, int bid_or_cid) {
        this.tracker = cellTracker;
        this.phoneType = phoneType;
        this.ID = ID;
        this.bid_or_cid = bid_or_cid;
    }

    static Runnable create(CellTracker cellTracker, int phoneType, String ID, int bid_or_cid) {
        return new ShowMmapResultRunnable(cellTracker, phoneType, ID, bid_or_cid);
    }

    @Override
    public void run() {
        // Arguments are passed as int, String, int. The constructor and factory take them in that
        // same order, so keep all three in step.
        this.tracker.showMmapResult(this.phoneType, this.ID, this.bid_or_cid);
    }
}
