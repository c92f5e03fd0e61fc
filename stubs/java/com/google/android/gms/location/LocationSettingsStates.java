// Stand-in for Google Play services (absent on this host): which location sources the phone has
// and which are switched on, read from the platform LocationManager.
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsPresent, gpsUsable, networkPresent, networkUsable, blePresent;

    LocationSettingsStates(boolean gpsPresent, boolean gpsUsable, boolean networkPresent,
                           boolean networkUsable, boolean blePresent) {
        this.gpsPresent = gpsPresent;
        this.gpsUsable = gpsUsable;
        this.networkPresent = networkPresent;
        this.networkUsable = networkUsable;
        this.blePresent = blePresent;
    }

    public boolean isGpsPresent() {
        return gpsPresent;
    }

    public boolean isGpsUsable() {
        return gpsUsable;
    }

    public boolean isNetworkLocationPresent() {
        return networkPresent;
    }

    public boolean isNetworkLocationUsable() {
        return networkUsable;
    }

    public boolean isBlePresent() {
        return blePresent;
    }

    public boolean isBleUsable() {
        // Merely repeats presence, unlike Play services, where usable is false while Bluetooth LE
        // is switched off.
        return blePresent;
    }

    public boolean isLocationPresent() {
        return gpsPresent || networkPresent;
    }

    public boolean isLocationUsable() {
        return gpsUsable || networkUsable;
    }
}
