package com.example.myandroid;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Circle;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.jetbrains.annotations.Contract;


/**
 * Map activity that follows location updates and asks for runtime permissions. It also installs a
 * process-wide crash handler that writes a crash file and then exits.
 */
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * DBG gates the verbose logging, and onCreate turns bDebugFlag off whenever DBG is false.
     */
    private static boolean DBG = false;
    /**
     * These flags are static, so they outlive a recreated activity within the same process. A
     * denied permission keeps its flag cleared until the process ends.
     */
    private static boolean bUseLocationFlag = true;
    private static boolean bNewLocationFlag = true;
    private static boolean bLogWriteFlag = true;
    private static boolean bReadPhoneStateFlag = false;
    private static boolean bFineLocationPermissionGranted = false;
    private static boolean bCoarseLocationPermissionGranted = false;
    private static boolean bWritePermissionGranted = false;
    private static boolean bPhoneStatePermissionGranted = false;
    private static int exceptionCount = 0;

    private static boolean bCellWriteFlag = true;
    private static boolean bCircleTracks = true;
    private static boolean bDebugFlag = false;
    private static double dLatitude = 0.0;
    private static double dLongitude = 0.0;

    private String outCrashFilename;
    private ActionBar actionBar;
    private GoogleMap gMap = null;
    private SharedPreferences mPrefs = null;
    private boolean bGooglePlayFlag = false;
    private boolean bGpsFlag = false;
    private boolean bNetworkFlag = false;
    private boolean bFusedFlag = false;
    private boolean bWiFiFlag = false;
    private long mTime = 0;
    private long gTime = 0;
    private int gCount = 0;
    private FileOutputStream dataCellOut = null;
    private String sNLT = null;
    /**
     * -1 means no value yet. onProviderDisabled puts these back to -1.
     */
    private double mAltitude = -1.0;
    private float mAccuracy = -1.0F;
    private float mSpeed = -1.0f;
    private float mBearing = -1.0f;

    private String mProvider = "none";
    private double dLatitudeOld = 0.0;
    private double dLongitudeOld = 0.0;
    private float mZoom = 11.0F;
    private boolean bSatellite = false;
    private boolean bTerrain = false;
    private int xSatellites = 0;
    private int nSatellites = 0;
    private Handler mHandler = null;
    Circle[] markDarr = null;
    int circleIndex = 0;

    // Writes the exception chain to a crash file, then exits; a second exception exits at once
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler =
            (thread, ex) -> {

                String TAG = "Unhandled exception";
                // The first exception sees a count of 0 and writes the report. Any later one, for
                // example from another thread while the report is being written, exits at once
                // with no report.
                if (exceptionCount++ > 0) {
                    Runtime.getRuntime().exit(0);
                }
                // A failure while writing the crash file is only logged, so the cell-log note and
                // the exit below still run.
                try {
                    setupCrashFile("crash");
                    writeCrashString("CellTracker " + versionInfo() + "\n\n");
                    Throwable currentException = ex;
                    // This walks the getCause chain. The top throwable is labelled "Exception" and
                    // each cause is labelled "Caused by".
                    while (currentException != null) {
                        if (currentException == ex) {
                            writeCrashString("Exception: ");
                        } else {
                            writeCrashString("Caused by: ");
                        }
                        writeCrashString(currentException + "\n\n");
                        StackTraceElement[] elements = currentException.getStackTrace();
                        for (StackTraceElement element : elements) {
                            writeCrashString(element.getFileName() + ":" +
                                    element.getLineNumber() + ">> " +
                                    element.getMethodName() + "()\n");
                        }
                        writeCrashString("\n");
                        currentException = currentException.getCause();
                    }
                    closeCrashFile();
                } catch (Exception exex) {
                    Log.e(TAG, "Exception", exex);
                }

                // The note goes into the cell data file only while that stream is open.
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellString("// Uncaught Exception " + ex +
                            " wrote to " + outCrashFilename + "\n");

                exitApp(null, Reason.EXIT);
            };

    private View.OnLongClickListener mLongClickFirstListener = v -> {
        // The view must have an id with a resource name, or getResourceName throws
        // Resources.NotFoundException.
        String mString = v.getResources().getResourceName(v.getId()) + " (" + v.getId() + ")";
        makeToast(mString, 0, -1);
        v.showContextMenu();
        return true;
    };

    private View.OnLongClickListener mLongClickLastListener = v -> {
        // The cast requires every view given this listener to be a TextView.
        String mString = ((TextView) v).getText().toString();
        makeToast(mString, 0, -1);
        v.showContextMenu();
        return true;
    };


    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            boolean gpsFlag;
            boolean fusedFlag;

            // This local shadows the mProvider field, so the field is not updated by location
            // updates.
            String mProvider = location.getProvider();
            String TAG = "onLocationChanged";
            String LL = "(Location Listener)";

            // sNLT is cleared on every update. bWiFiFlag and bNetworkFlag are only recomputed when
            // the extras bundle has entries, so otherwise they keep their last values.
            sNLT = null;
            Bundle extras = location.getExtras();
            if (extras != null) {
                int nExt = extras.size();
                if (nExt > 0) {
                    Log.i(TAG, "EXTRA BUNDLE for " + mProvider + " " + extras + " size " + nExt + " keySet " + extras.keySet());
                    String sTravel = extras.getString("travelState");
                    if (sTravel != null)
                        Log.i(TAG, "travelState " + sTravel + " " + LL);
                    // Bundle.getInt returns 0 when the key is missing.
                    xSatellites = extras.getInt("satellites");
                    sNLT = extras.getString("networkLocationType");
                    bWiFiFlag = (sNLT != null) && (sNLT.compareTo("wifi") == 0);
                    bNetworkFlag = (sNLT != null) && (sNLT.compareTo("network") == 0);
                    Log.i(TAG, "bWiFiFlag " + bWiFiFlag + " bNetworkFlag " + bNetworkFlag + " (networkLocationType " + sNLT + ")");
                }
            } else if (DBG) {
                Log.w(TAG, "EXTRA BUNDLE for Provider " + mProvider + " is NULL");
            }
            mTime = System.currentTimeMillis();
            // Provider names are matched exactly and case-sensitively.
            gpsFlag = (mProvider.compareTo("gps") == 0);
            fusedFlag = (mProvider.compareTo("fused") == 0);

            // other providers are ignored for a while after a gps or fused update
            if ((gpsFlag || fusedFlag) || !(bGpsFlag || bFusedFlag) || mTime >= gTime + 200000) {
                // These record the provider of the last accepted update. After a non-gps,
                // non-fused update is accepted, the next update of any kind passes.
                bGpsFlag = gpsFlag;
                bFusedFlag = fusedFlag;
                analyzeLocation(TAG, location);
            } else {
                if (DBG) Log.v(TAG, "Ignoring location update soon after update");
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String TAG = "onStatusChanged";
            // -1 means the bundle was null or empty. A non-empty bundle without the key gives 0.
            int numsats = -1;
            if (extras != null) {
                int nExt = extras.size();
                if (nExt > 0)
                    numsats = extras.getInt("satellites");
            }
            if (DBG)
                Log.v(TAG, "Provider: " + provider + " status: " + decodeProviderStatus(status) +
                    " (" + status + ") " + numsats + " satellites");
        }

        @Override
        public void onProviderEnabled(String provider) {
            String TAG = "onProviderEnabled";
            if (DBG)
                Log.i(TAG, provider + " enabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            String TAG = "onProviderDisabled";
            if (DBG) Log.i(TAG, provider + " disabled");
            // Clearing gTime and both positions means the next update from any provider passes the
            // time test and starts from a fresh position.
            mProvider = "none";
            dLatitude = dLongitude = 0;
            dLatitudeOld = dLongitudeOld = 0;
            mAltitude = -1;
            mAccuracy = -1;
            mSpeed = -1;
            mBearing = -1;
            gTime = 0;
            gCount = 0;
        }
    };

    private GpsStatus.Listener mGpsStatusListener = event -> {
        String TAG5 = "mGpsStatusListener";
        if (DBG) Log.i(TAG5, "GPS status event " + event);
    };

    private GnssStatus.Callback mGnssStatusCallback = null;

    private final String sType[] = {
            "UNKNOWN",
            "GPS    ",
            "SBAS   ",
            "GLONASS",
            "QZSS   ",
            "BEIDOU ",
            "GALILEO"
    };

    Runnable legalRunnable = () -> {
        if (DBG) Log.d("legalRunnable", "run");
    };

    private Runnable exitRunnable =
            () -> {
                System.runFinalization();
                Runtime.getRuntime().exit(0);
            };

    int mmap_n1 = 21;
    int mmap_n2 = 27;
    int mmap_n3 = 4;

    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        String TAG = "onCreate";
        if (DBG) Log.i(TAG, "******************************************** onCreate");
        if (DBG) Log.i(TAG, "in [onCreate()]... " + savedInstanceState);
        if (!DBG) bDebugFlag = false;
        super.onCreate(savedInstanceState);
        // Saved state is applied before the map is requested, so onMapReady can use the restored
        // zoom, map type and position.
        if (savedInstanceState != null)
            recoverInstanceState(savedInstanceState);
        setContentView(R.layout.main);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives asynchronously, and gMap stays null until it does.
        mapFragment.getMapAsync(this);
        mPrefs = getPreferences(MODE_PRIVATE);
        mHandler = new Handler();
        if (DBG) Log.d(TAG, "PackageName " + getPackageName());
        getPermissions();
        initializetxt();
        setupManagers();
        getDeviceInfo();
        actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.txt_message_1).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_2).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_3).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_9).setOnLongClickListener(mLongClickLastListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(mLongClickLastListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(mLongClickLastListener);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        if (bNewLocationFlag) {
            createGoogleApiClient();
            createLocationRequest();
        }
        // Exceptions thrown earlier in onCreate are not seen by this handler.
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        getByReflection(false);
        bGooglePlayFlag = checkGooglePlayServices();
        if (!bGooglePlayFlag) {
        }
        // The 256-slot circle array is allocated only once per instance, and circleIndex starts at
        // 0.
        if (bCircleTracks && markDarr == null) {
            markDarr = new Circle[256];
            for (int k = 0; k < 256; k++)
                markDarr[k] = null;
            circleIndex = 0;
        }
    }

    private boolean checkGooglePlayServices() {
        String TAG = "GooglePlayServices";
        boolean bAvailable = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(getBaseContext());
        if (DBG) Log.v(TAG, "status " + status);
        // On failure, a dialog is shown only for user-resolvable errors that produce one, and the
        // method returns false. requestCode 10 identifies that dialog's result.
        if (status != ConnectionResult.SUCCESS) {
            Log.e(TAG, GooglePlayServicesUtil.getErrorString(status));
            Log.e(TAG, apiAvailability.getErrorString(status));
            int requestCode = 10;
            if (apiAvailability.isUserResolvableError(status)) {
                Dialog dialog = apiAvailability.getErrorDialog(this, status, requestCode);
                if (dialog != null)
                    dialog.show();
            }
        } else {
            try {
                // A failed version lookup is only logged, and services still count as available.
                int version = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                if (DBG) Log.v(TAG, "version " + version);
            } catch (Exception ex) {
                Log.e(TAG, "Exception " + ex);
            }
            bAvailable = true;
        }
        return bAvailable;
    }

    @Contract(pure = true)
    private int googleMapCode(boolean bSatellite, boolean bTerrain) {
        // The mapping is: satellite with terrain gives SATELLITE, satellite alone gives HYBRID,
        // terrain alone gives TERRAIN, and neither gives NORMAL.
        if (bSatellite)
            return bTerrain ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_HYBRID;
        return bTerrain ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL;
    }

    private int checkMyPermission(String str) {
        return ContextCompat.checkSelfPermission(this, str);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        String TAG = "onMapReady";
        gMap = googleMap;
        // setMyLocationEnabled throws SecurityException without location permission, hence this
        // check.
        if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
            gMap.setMyLocationEnabled(true);
        else
            Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
        if (DBG) Log.w(TAG, "in onMapReady()");
        UiSettings mUiSettings = gMap.getUiSettings();
        mUiSettings.setIndoorLevelPickerEnabled(false);
        mUiSettings.setRotateGesturesEnabled(false);
        mUiSettings.setTiltGesturesEnabled(false);
        mUiSettings.setCompassEnabled(false);
        mUiSettings.setMapToolbarEnabled(true);
        mUiSettings.setMyLocationButtonEnabled(true);
        mUiSettings.setZoomControlsEnabled(true);
        mUiSettings.setZoomGesturesEnabled(true);
        gMap.setMapType(googleMapCode(bSatellite, bTerrain));
        // Returning false keeps the default behaviour of centring on the device location.
        gMap.setOnMyLocationButtonClickListener(() -> false);
        gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
        // Before the first fix this centres on 0,0.
        recenterPoint(TAG, dLatitude, dLongitude);
        // Circle tags must be Strings, or the cast throws.
        gMap.setOnCircleClickListener(circle -> makeToast((String) circle.getTag(), 1, -1));
    }

    private void getPermissions() {
        String TAG = "getPermissions";
        if (DBG) Log.v(TAG, "in getPermissions()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The array has room for every permission below. It is trimmed to the used count so
            // that no null names are passed to requestPermissions.
            String[] sPermissions = new String[5];
            int nPermissions = 0;
            if (bUseLocationFlag) {
                if (checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    bCoarseLocationPermissionGranted = true;
                else
                    sPermissions[nPermissions++] = "android.permission.ACCESS_COARSE_LOCATION";
            }
            if (bUseLocationFlag) {
                if (checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                    bFineLocationPermissionGranted = true;
                else
                    sPermissions[nPermissions++] = "android.permission.ACCESS_FINE_LOCATION";
            }
            if (bLogWriteFlag) {
                if (checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED)
                    bWritePermissionGranted = true;
                else
                    sPermissions[nPermissions++] = "android.permission.WRITE_EXTERNAL_STORAGE";
            }
            if (bReadPhoneStateFlag) {
                if (checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED)
                    bPhoneStatePermissionGranted = true;
                else
                    sPermissions[nPermissions++] = "android.permission.READ_PHONE_STATE";
            }
            if (nPermissions > 0) {
                if (DBG) Log.d(TAG, "Need to ask for " + nPermissions + " permissions");
                if (nPermissions < sPermissions.length)
                    sPermissions = Arrays.copyOf(sPermissions, nPermissions);
                if (DBG) {
                    for (String sPermission : sPermissions)
                        Log.w(TAG, sPermission);
                }
                // Request code 0 is the only one that onRequestPermissionsResult handles itself.
                requestPermissions(sPermissions, 0);
            }
        } else {
            // Below Android M permissions are granted at install, so they are marked granted
            // without asking.
            if (bUseLocationFlag) bFineLocationPermissionGranted = true;
            if (bUseLocationFlag) bCoarseLocationPermissionGranted = true;
            if (bLogWriteFlag) bWritePermissionGranted = true;
            if (bReadPhoneStateFlag) bPhoneStatePermissionGranted = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String TAG = "onRequestPermitResult";
        if (DBG) Log.w(TAG, "in onRequestPermissionsResult(...) (" + requestCode + ")");
        // Any other code goes to the superclass unchanged.
        if (requestCode != 0) {
            Log.e(TAG, "Unexpected requestCode " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // An empty result array, which Android delivers when the request is interrupted, leaves
        // every flag as it was.
        int n = grantResults.length;
        if (DBG) Log.w(TAG, "requestCode=" + requestCode + " for " + n + " permissions");
        for (int i = 0; i < n; i++) {
            String str;
            switch (permissions[i]) {
                case "android.permission.ACCESS_COARSE_LOCATION":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "ACCESS_COARSE_LOCATION Permission granted (" + i + ")");
                        bCoarseLocationPermissionGranted = true;
                        break;
                    }
                    // Denying either location permission clears bUseLocationFlag, and that stops
                    // later getPermissions calls from asking for location again.
                    bUseLocationFlag = false;
                    str = "You must grant ACCESS_COARSE_LOCATION permission to get coarse location";
                    Log.e(TAG, str);
                    makeToast(str, 1, -1);
                    break;
                case "android.permission.ACCESS_FINE_LOCATION":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "ACCESS_FINE_LOCATION Permission granted (" + i + ")");
                        bFineLocationPermissionGranted = true;
                        // Managers and the location client were first set up without permission,
                        // so they are rebuilt here. onConnected is called directly with a null
                        // bundle.
                        setupManagers();
                        if (bNewLocationFlag) {
                            createGoogleApiClient();
                            createLocationRequest();
                            onConnected(null);
                        }
                        // the map may not be ready yet; onMapReady enables the location layer then
                        if (gMap != null
                                && checkMyPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED)
                            gMap.setMyLocationEnabled(true);
                        break;
                    }
                    bUseLocationFlag = false;
                    str = "You must grant ACCESS_FINE_LOCATION permission to get fine location";
                    Log.e(TAG, str);
                    makeToast(str, 1, -1);
                    break;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission granted (" + i + ")");
                        bWritePermissionGranted = true;
                        // Log files are set up only once write access is granted.
                        setupLogFiles();
                        break;
                    }
                    bLogWriteFlag = false;
                    str = "You should grant WRITE_EXTERNAL_STORAGE permission to write log files";
                    Log.e(TAG, str);
                    makeToast(str, 1, -1);
                    break;
                case "android.permission.READ_PHONE_STATE":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "READ_PHONE_STATE permission granted (" + i + ")");
                        bPhoneStatePermissionGranted = true;
                        break;
                    }
                    bReadPhoneStateFlag = false;
                    str = "You should grant READ_PHONE_STATE permission to read phone state";
                    Log.e(TAG, str);
                    makeToast(str, 1, -1);
                    break;
                default:
                    break;
            }
        }
    }

}
