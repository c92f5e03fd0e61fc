// Stand-in for the Google Maps renderer (absent on this host): what a new circle will show. The
// stand-in draws no circle, so only how large it is is kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    double radius;

    /**
     * Dropped, like colours, clickable and zIndex; real options keep all these.
     */
    public CircleOptions center(LatLng center) {
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        return this;
    }

    public CircleOptions fillColor(int color) {
        return this;
    }

    public CircleOptions clickable(boolean clickable) {
        return this;
    }

    public CircleOptions zIndex(float zIndex) {
        return this;
    }
}
