// Stand-in for Google Play services (absent on this host): the services count as present, so the
// app's map and fused-location paths run through the other stand-ins in these packages.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here; the real method checks the device and can report missing or
        // outdated services.
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        return GooglePlayServicesUtil.getErrorString(errorCode);
    }

    public boolean isUserResolvableError(int errorCode) {
        return false;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return null;
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "This build runs on a stand-in for Google Play services and Maps, which carries no"
                + " third-party code and so no third-party licence.";
    }
}
