// Stand-in for Google Play services (absent on this host): checks the platform's location
// settings against a request, as the real settings API does.
package com.google.android.gms.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client,
                                                                       LocationSettingsRequest request) {
        return new PendingResult<>(() -> {
            Context context = client.getContext();
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsPresent = lm.getAllProviders().contains(LocationManager.GPS_PROVIDER);
            boolean networkPresent = lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER);
            LocationSettingsStates states = new LocationSettingsStates(
                    gpsPresent, gpsPresent && lm.isProviderEnabled(LocationManager.GPS_PROVIDER),
                    networkPresent, networkPresent && lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER),
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
            boolean satisfied = request.needsGps() ? states.isGpsUsable() : states.isLocationUsable();
            // Any shortfall gives RESOLUTION_REQUIRED, even when the needed provider is missing,
            // where Play services answers SETTINGS_CHANGE_UNAVAILABLE since no dialog could fix
            // it.
            return satisfied
                    ? new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SUCCESS, "SUCCESS"), states)
                    : new LocationSettingsResult(new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                    "RESOLUTION_REQUIRED"), states);
        });
    }
}
