/*
 * Packages a cell's identity, the phone type and two strings into a Runnable that calls the
 * tracker's fetchMmapLocation. This lets the lookup run away from the thread that saw the cell.
 * create is the only builder and mirrors the constructor's parameter order.
 */
package com.example.myandroid;

/**
 * All arguments are captured at creation, so the task runs with those values even if the tracker's
 * fields change before it executes.
 */
final class UpdateMmapRunnable implements Runnable {
    private final CellTracker tracker;
    private final int mcc;
    private final int sid_or_mnc;
    private final int nid_or_lac;
    private final int bid_or_cid;
    private final int phoneType;
    /**
     * TAG and ID are both Strings and sit side by side in the constructor, the factory and the
     * call, so exchanging them anywhere would also compile unnoticed.
     */
    private final String TAG;
    private final String ID;

    private UpdateMmapRunnable(CellTracker cellTracker, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType, String TAG, String ID) {
        this.tracker = cellTracker;
        this.mcc = mcc;
        this.sid_or_mnc = sid_or_mnc;
        this.nid_or_lac = nid_or_lac;
        this.bid_or_cid = bid_or_cid;
        this.phoneType = phoneType;
        this.TAG = TAG;
        this.ID = ID;
    }

    static Runnable create(CellTracker cellTracker, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType, String TAG, String ID) {
        return new UpdateMmapRunnable(cellTracker, mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType, TAG, ID);
    }

    @Override
    public void run() {
        // Argument order must match the target's parameter order. Swapping two ints would still
        // compile.
        this.tracker.fetchMmapLocation(this.mcc, this.sid_or_mnc, this.nid_or_lac, this.bid_or_cid, this.phoneType, this.TAG, this.ID);
    }
}
