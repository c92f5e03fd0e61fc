// Stand-in for Google Play services (absent on this host): names the availability codes.
package com.google.android.gms.common;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            // Only two codes are named here, unlike the real class.
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
