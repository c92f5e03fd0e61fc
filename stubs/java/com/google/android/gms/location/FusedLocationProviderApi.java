// Stand-in for Google Play services (absent on this host): fused location handed on to the
// platform LocationManager's GPS provider; its fixes come back marked as "fused".
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    private static final String FUSED = "fused";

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

    @SuppressLint("MissingPermission")
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                request.getInterval(), 0f, location -> listener.onLocationChanged(asFused(location)),
                Looper.getMainLooper());
    }
}
