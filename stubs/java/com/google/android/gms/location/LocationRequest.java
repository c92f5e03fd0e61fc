// Stand-in for Google Play services (absent on this host): how often fused fixes are wanted.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private int priority = 102;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    /**
     * The argument is dropped; the real class keeps it for getFastestInterval.
     */
    public LocationRequest setFastestInterval(long millis) {
        // the stand-in delivers at the request's own interval
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getPriority() {
        return priority;
    }
}
