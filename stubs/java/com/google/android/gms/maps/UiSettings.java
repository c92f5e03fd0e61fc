// Stand-in for the Google Maps renderer (absent on this host): the map's controls, which the
// plain stand-in view does not draw.
package com.google.android.gms.maps;

/**
 * Setters store nothing; the real class reads them back through getters.
 */
public final class UiSettings {
    public void setIndoorLevelPickerEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
