// Stand-in for Google Play services (absent on this host): fused location handed on to the
// platform LocationManager's GPS provider; its fixes come back marked as "fused". One platform
// registration per app listener, ended when the client that asked for it disconnects.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String FUSED = "fused";
    private final Map<LocationListener, android.location.LocationListener> requests = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location asFused(Location location) {
        Location fused = new Location(location);
        fused.setProvider(FUSED);
        return fused;
    }

    @SuppressLint("MissingPermission")
    public Location getLastLocation(GoogleApiClient client) {
        Location last = manager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return last == null ? null : asFused(last);
    }

    /**
     * Returns nothing here, where the real method returns a PendingResult of Status.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        LocationManager manager = manager(client);
        android.location.LocationListener earlier = requests.remove(listener);
        if (earlier != null) {
            manager.removeUpdates(earlier);
        }
        android.location.LocationListener platform = location -> listener.onLocationChanged(asFused(location));
        requests.put(listener, platform);
        // Only the request's interval is passed on, with no minimum distance; the real provider
        // also weighs priority and other sources.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f, platform,
                Looper.getMainLooper());
        client.whenDisconnected(() -> {
            if (requests.remove(listener, platform)) {
                manager.removeUpdates(platform);
            }
        });
    }
}
