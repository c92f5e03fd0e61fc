// Stand-in for the Google Maps renderer (absent on this host): draws nothing, but keeps what it
// is told (map type, camera, markers, circles, the button and circle listeners) so that a run can
// read it back, and press the my-location button or tap a circle as a touch on the map would.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCircleClickListener {
        void onCircleClick(Circle circle);
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f);
    private boolean myLocationEnabled;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private OnCircleClickListener circleListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Set without any permission check, whereas the real map throws SecurityException when
        // location permission is not granted.
        myLocationEnabled = enabled;
    }

    /** The last known fix while the my-location layer is on, else null. */
    @SuppressLint("MissingPermission")
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void moveCamera(CameraUpdate update) {
        camera = new CameraPosition(update.target != null ? update.target : camera.target,
                update.zoom != null ? update.zoom : camera.zoom);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    /** The markers now on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The circles now on the map, oldest first. */
    public List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnCircleClickListener(OnCircleClickListener listener) {
        circleListener = listener;
    }

    /** A press on the my-location button: tells the listener, if one is set. */
    public void clickMyLocationButton() {
        if (myLocationButtonListener != null) {
            // The listener's answer is dropped, so false does not centre the camera on the user as
            // the real map's default does.
            myLocationButtonListener.onMyLocationButtonClick();
        }
    }

    /** A tap on a circle of this map: tells the listener, if one is set. */
    public void clickCircle(Circle circle) {
        if (circleListener != null) {
            // Any circle is reported, clickable or not, even one already removed; the real map
            // reports taps only on clickable circles.
            circleListener.onCircleClick(circle);
        }
    }
}
