package com.example.myandroid;
import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;

import org.jetbrains.annotations.Contract;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    static private String   baseFileName                = "base_station_coordinates.csv";  // local base station file

    // Flags and parameters
    static private boolean  DBG                         = false;              // debug flag
    /**
     * This flag selects the location path. When true, the fused provider is used through
     * GoogleApiClient (onStart, onConnected). When false, startUpListeners asks LocationManager
     * for GPS and network updates directly.
     */
    static private boolean  bNewLocationFlag            = true;               // use newer LocationServices if true
    static private boolean  bFineLocationPermissionGranted
                                                        = false;              // we have permission to read locations
    static private boolean  bWritePermissionGranted     = false;              // we have permission to write files
    static private boolean  bCellWriteFlag              = true;               // if true then write cell database records
    static private boolean  bGpsWriteFlag               = true;               // if true then write GPS database records
    static private boolean  bGetAllCellInfoFlag         = true;               // if true then poll getAllCellInfo
    static private boolean  bRequestUpdateFlag          = true;               // if true then enable location update request
    static private boolean  bSoundFlag                  = false;              // if true then generate click sound
    static private boolean  bShowTimingAdvance          = false;              // if true then show timing advance

    // Variables which keep the information that we want to keep after suspend/resume
    static private double   dLatitude                   = 0.0d;               // lat, lng while app not in active state
    static private double   dLongitude                  = 0.0d;

    // Parameter controlling the type of service the app provides
    private boolean         bCenterView                 = true;               // if true then center location on screen

    // Variables for maps interface
    private GoogleMap       gMap                        = null;               // map object, if any

    private boolean         bWaitingCellInfos           = false;              // we're waiting for cell info callbacks
    /**
     * This flag pairs registerReceiver in onResume with unregisterReceiver in onPause.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so onPause
     * checks it first.
     */
    private boolean         broadcastReceiverRegistered = false;              // listeners registered flag

    private SharedPreferences mPrefs                    = null;               // shared preferences manager
    private TelephonyManager mTelephonyManager          = null;               // telephony manager
    private boolean         bTelephonyListenerEnabled   = false;              // tracks state of PhoneStateListener

    /**
     * A value of -1 means the base station file has not been read yet. onResume reads it only
     * while the count is negative, so a file that yields 0 stations is not read again.
     */
    private int             nBaseStations               = -1;                 // number of locations in local base station file
    private BaseStation.BaseStations baseStations       = null;               // array of location objects

    private String          localIP                     = null;               // our current IP address
    private ConnectivityManager
                            mConnectivityManager        = null;

    private LocationManager mLocationManager            = null;               // access to location API services
    private boolean         bLocationManagerEnabled     = false;              // location manager init
    private boolean         bNewLocationManagerEnabled  = false;              // location settings check succeeded


    private float           mZoom                       = 11.0f;              // desired zoom level if using maps
    private boolean         bSatellite                  = false;              // desired view if using maps
    private boolean         bTerrain                    = false;              // desired view if using maps
    private boolean         bLargeStep                  = false;              // if true use 100 m step else use 20 m
    private boolean         bLongTime                   = false;              // if true use 20 sec resolution else 5 sec

    // File writing variables
    private boolean         bGpsListening               = false;              // if true then we are listening to GPS

    private FileOutputStream dataCellOut                = null;               // output stream for cell data
    private FileOutputStream dataGpsOut                 = null;               // output stream for GPS data

    private Handler         mHandler                    = null;               // scheduler object


    private ToneGenerator   toneG                       = null;               // object to create sound clicks


    private GoogleApiClient mGoogleApiClient            = null;               // object to handle callbacks

    private LocationRequest mLocationRequest            = null;               // location request parameters


    /**
     * The method references are bound once and kept in fields, so every removeCallbacks call gets
     * the same Runnable instance that postDelayed queued. A fresh lambda at each call site would
     * never match, and the pending task would not be removed.
     */
    private Runnable        mGetAllCellInfos            = this::insideGetAllCellInfos;
    private Runnable        screenDimTask               = this::insideScreenDimTask;
    private ResultCallback<LocationSettingsResult>
                            mSetupLocationCallback      = this::onSetupLocationResult;
    private GpsStatus.Listener
                            mGpsStatusListener          = this::onGpsStatusChanged;
    /**
     * This callback is created lazily by setupGnssCallback and is only touched on API 24 and
     * above, where GnssStatus.Callback exists.
     */
    private GnssStatus.Callback
                            mGnssStatusCallback         = null;             // callback for GPS info for Nougat and above


//
// Log information on the available networks
//


    private void getNetworkingInfo() {
        String      msg;
        final String TAG   = "getNetworkingInfo";

        if (mConnectivityManager != null) {

            // getAllNetworks needs API 21. Older releases are queried per type and through the
            // active network instead.
            if (Build.VERSION.SDK_INT >= 21) {
                if (DBG) {
                    Network[]  networks = mConnectivityManager.getAllNetworks();

                    Log.i(TAG, "There are " + networks.length + " networks:");
                    for (Network network : networks) {
                        NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(network);

                        msg = extractNetType(netInfo,true);
                        Log.i(TAG, msg);
                    }
                }

            } else {
                if (DBG) {
                    NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                    if (netInfo == null) {
                        Log.e(TAG, "getNetworkInfo(TYPE_MOBILE) returned null");
                    } else {
                        msg = extractNetType(netInfo,true);
                        Log.d(TAG, "Mobile " + msg);
                    }

                    netInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    if (netInfo == null) {
                        Log.e(TAG, "getNetworkInfo(TYPE_WIFI) returned null");
                    } else {
                        msg = extractNetType(netInfo,true);
                        Log.d(TAG, "WiFi   " + msg);
                    }

                    netInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (netInfo == null) {
                        Log.e(TAG, "getActiveNetworkInfo() returned null");
                    } else {
                        msg = extractNetType(netInfo,true);
                        Log.d(TAG, "Active " + msg);
                    }
                }
            }
        }
    }

    private String extractNetType(NetworkInfo netInfo, boolean bVerboseFlag) {
        String      msg;

        // A null NetworkInfo, meaning no such network, is reported as "no connection" rather than
        // throwing.
        if (netInfo == null)
            msg = "no connection";
        else {
            boolean bAvailable = netInfo.isAvailable();
            boolean bConnected = netInfo.isConnected();
            boolean bRoaming   = netInfo.isRoaming();
            boolean bFailover  = netInfo.isFailover();
            String  netType    = netInfo.getTypeName();
            String  netSubType = netInfo.getSubtypeName();

            msg = "NetType: " + netType + " " + netSubType + " ";

            if (bAvailable) {
                msg += "(available) ";
            } else {
                msg += "(not available) ";
            }

            if (bConnected) {
                msg += "(connected) ";
            } else {
                msg += "(not connected) ";
            }

            if (bRoaming) {
                msg += "(roaming) ";
            }

            if (bFailover) {
                msg += "(failover) ";
            }
            msg += "state: " + netInfo.getState() + " ";

            if (bVerboseFlag) {
                String  extraInfo = netInfo.getExtraInfo();

                if (extraInfo != null) {
                    msg += "extrainfo: " + extraInfo + " ";
                }

                String  reason = netInfo.getReason();

                if (reason != null) {
                    msg += "reason: " + reason + " ";
                }

                String details = netInfo.getDetailedState().toString();

                if (details != null) {
                    msg += "details: " + details + " ";
                }
            }
        }

        return msg;
    }

//
// Get the local IP address, then look up the current one
//


    private void getIpInfo() {
        final String  TAG     = "getIpInfo";

        localIP = getAndroidIP();
        if (localIP != null) {
            Log.i(TAG, "Local IP " + localIP);
        }

        // The line is refreshed only when a local address was found. The external lookup runs
        // either way.
        if (localIP != null) {
            showLine8();
        }

        getCurrentIP();
    }


//
// Required by Google Play Services when using API Client interface
//


    @Override
    public void onStart() {
        final String TAG = "onStart";

        if (DBG) Log.d(TAG, "in [onStart()]...");

        // connect is skipped when already connected. Permission checks and update requests happen
        // in onConnected, not here.
        if (bNewLocationFlag) {
            // Start access to Location Services. The onConnected
            // method will then be called, and inside, we'll check
            // permission and get location updates.
            if (mGoogleApiClient != null && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }

        super.onStart();
    }


    @Override
    public void onResume() {
        final String TAG = "onResume";

        if (DBG) Log.d(TAG, "in [onResume()]...");
        // Restoring state must come before the file, sound and listener steps below. The restored
        // CellWrite, GpsWrite and Sound flags decide which log files open, whether a ToneGenerator
        // is made and whether GPS status is watched.
        super.onResume();

        restoreState();

        testLambda();

        if (bSoundFlag && toneG == null) {
            toneG = new ToneGenerator(1, 100);
        }

        if (bWritePermissionGranted) {
            setupLogFiles();
        }

        setupScreenBright();

        if (bFineLocationPermissionGranted) {
            startUpListeners();
        }

        // The flag is set true whichever branch runs, so a repeated resume logs an error instead
        // of registering twice.
        if (!broadcastReceiverRegistered) {
            registerBroadcastReceiver();
        }else{
            Log.e(TAG, "broadcastReceiver already registered!");
        }

        broadcastReceiverRegistered = true;

        // Read the local file of base station coordinates if this hasn't been done before

        if (nBaseStations < 0) {
            baseStations = new BaseStation.BaseStations(baseFileName);
            nBaseStations = baseStations.length();

            if (DBG) {
                Log.i(TAG, "nBaseStations " + nBaseStations);
            }
        }

        getPhoneType();
        getPhoneInfo();
        getNetworkingInfo();
        getRegisteredInfo();
        getIpInfo();

        // Call getAllCellInfo directly if requested
        if (bGetAllCellInfoFlag) {
            // Only one delayed mGetAllCellInfos may be pending. removeCallbacks clears any
            // leftover before posting with a 2000 ms delay, and onPause clears both the callback
            // and bWaitingCellInfos so the next resume posts again.
            if (!bWaitingCellInfos) {
                mHandler.removeCallbacks(mGetAllCellInfos);
                mHandler.postDelayed(mGetAllCellInfos, 2000);
                if (DBG) Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " 2 sec");
                bWaitingCellInfos = true;
            }

            // Also request an immediate update on cell ID location
            if (bRequestUpdateFlag) {
                // This asks for an immediate cell location update on top of the delayed
                // getAllCellInfo poll.
                CellLocation.requestLocationUpdate();
            }
        }
    }

//
// When resuming from a suspend, we need to reopen the log files
//


    private void setupLogFiles() {
        // Files are opened only while their stream is null, so a resume after a pause that left
        // them open does not reopen them. The RESUME row is written only if the cell file actually
        // opened.
        if (bWritePermissionGranted) {
            if (bCellWriteFlag && dataCellOut == null) {
                setupCellFile("cell");
            }

            if (bGpsWriteFlag && dataGpsOut == null) {
                setupGpsFile("gps");
            }

            if (bCellWriteFlag && dataCellOut != null) {
                writeCellRow(Reason.RESUME);
            }
        }
    }


//
// After permissions are granted, we can start up our callbacks to monitor
// phone state and location changes.
//
// If supported, we'll also watch for GPS satellites appearing and disappearing.
//


    private void startUpListeners() {
        final String TAG = "startUpListeners";

        int     eventFlags;

        // One PhoneStateListener receives data connection, cell location, signal strength and cell
        // info events through these combined flags.
        eventFlags = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                     PhoneStateListener.LISTEN_CELL_LOCATION |
                     PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                     PhoneStateListener.LISTEN_CELL_INFO;

        // bTelephonyListenerEnabled keeps listen from being called again for the same listener on
        // each resume.
        if (mTelephonyManager != null && !bTelephonyListenerEnabled) {
            mTelephonyManager.listen(mPhoneStateListener, eventFlags);
            bTelephonyListenerEnabled = true;
        }

        // The legacy LocationManager path runs only once, and only when fused locations are off.
        // Both providers feed mLocationListener at the same rate. With defaults that is every 5000
        // ms or 20 m; with bLongTime and bLargeStep it is 20000 ms or 100 m.
        if (!bNewLocationFlag && mLocationManager != null && !bLocationManagerEnabled) {
            int     updateFrequencyMillis;
            float   updateFrequencyMeters;

            if (bLongTime) {
                updateFrequencyMillis = 20000;                // every 20 sec
            }else{
                updateFrequencyMillis = 5000;                 // every 5 sec
            }

            if (bLargeStep) {
                updateFrequencyMeters = 100.0f;               // step of 100 m
            } else {
                updateFrequencyMeters =  20.0f;               // step of 20 m
            }

            // requestLocationUpdates throws SecurityException without ACCESS_FINE_LOCATION, so
            // permission is checked at the call itself. bLocationManagerEnabled stays false when
            // permission is missing, so a later call can retry.
            if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        updateFrequencyMillis, updateFrequencyMeters, mLocationListener);

                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        updateFrequencyMillis, updateFrequencyMeters, mLocationListener);

                bLocationManagerEnabled = true;
            }else{
                Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        // bGpsListening stops a second registration of the GPS status listener on each resume. GPS
        // status is watched only while GPS records are being written.
        if (mLocationManager != null && bGpsWriteFlag && !bGpsListening) {

            if (Build.VERSION.SDK_INT >= 24) { // Nougat and above use GnssStatus
                if (mGnssStatusCallback == null) {
                    setupGnssCallback();
                }

                mLocationManager.registerGnssStatusCallback(mGnssStatusCallback);
            } else {
                mLocationManager.addGpsStatusListener(mGpsStatusListener);
            }

            bGpsListening = true;

        }
    }


//
// When activity becomes visible, add receivers to listen to changes to battery state,
// battery level, charge state, airplane mode, connectivity and location providers.
//


    private void registerBroadcastReceiver() {
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        // MODE_CHANGED_ACTION exists only from API 19, so registering it is gated by version.
        if (Build.VERSION.SDK_INT >= 19) {
            // Location mode changed was introduced in Kitkat
            registerReceiver(mBroadcastReceiver, new IntentFilter(LocationManager.MODE_CHANGED_ACTION));
        }
    }


//
// Provide a human-readable summary of the UI state for logging, etc.
//


    @NonNull
    @Contract(pure = true)
    private String stateSummary() {
        String msg;

        // When a map exists, mZoom is refreshed from the live camera so the summary shows the
        // current zoom.
        if (gMap != null) {
            mZoom = gMap.getCameraPosition().zoom;
        }

        msg = " Zoom: " + mZoom + " Satellite: " + bSatellite + " Terrain: " + bTerrain +
                " Center: " + bCenterView + " CellWrite: " + bCellWriteFlag + " GpsWrite: " + bGpsWriteFlag +
                " Sound: " + bSoundFlag + " Circles: " + bShowTimingAdvance +
                " Latitude: " + dLatitude + " Longitude: " + dLongitude;

        return(msg);
    }


//
// Save state information when the app switches to the background,
// so that if the user returns, the map view, etc, is restored.
//


    private void saveState() {
        final String TAG = "saveState";

        // getPreferences(MODE_PRIVATE) gives a preferences file private to this activity. It is
        // created on first use by either saveState or restoreState.
        if (mPrefs == null) {
            mPrefs = getPreferences(MODE_PRIVATE);
        }

        SharedPreferences.Editor ed = mPrefs.edit();

        // If there is an active map, save its zoom as well.

        if (gMap != null) {
            mZoom = gMap.getCameraPosition().zoom;
        }

        // Save UI current state
        ed.putFloat("Zoom", mZoom);
        ed.putBoolean("Satellite", bSatellite);
        ed.putBoolean("Terrain", bTerrain);
        ed.putBoolean("Centering", bCenterView);
        ed.putBoolean("CellWrite", bCellWriteFlag);
        ed.putBoolean("GpsWrite", bGpsWriteFlag);
        ed.putBoolean("Sound", bSoundFlag);
        ed.putBoolean("ShowTimingAdvance", bShowTimingAdvance);
        ed.putFloat("Latitude", (float) dLatitude);
        ed.putFloat("Longitude", (float) dLongitude);

        // commit writes synchronously, so the preferences are on disk before onPause or onDestroy
        // returns.
        ed.commit();

        if (DBG) Log.w(TAG, stateSummary());
    }


//
// Restore map zoom (if active), user view parameters, etc.
//


    private void restoreState() {
        final String TAG = "restoreState";

        if (mPrefs == null) {
            mPrefs = getPreferences(MODE_PRIVATE);
        }

        // SharedPreferences getters throw ClassCastException when a key holds another type. Fields
        // read before the throw keep their new values, later ones keep their old values, and the
        // error is only logged.
        try {
            // Reload some previous parameters
            mZoom = mPrefs.getFloat("Zoom", mZoom);

            if (gMap != null) {
                gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
            }
            bSatellite = mPrefs.getBoolean("Satellite", bSatellite);
            bTerrain = mPrefs.getBoolean("Terrain", bTerrain);
            bCenterView = mPrefs.getBoolean("Centering", bCenterView);
            bCellWriteFlag = mPrefs.getBoolean("CellWrite", bGpsWriteFlag);
            bGpsWriteFlag = mPrefs.getBoolean("GpsWrite", bGpsWriteFlag);
            bSoundFlag = mPrefs.getBoolean("Sound", bSoundFlag);
            bShowTimingAdvance = mPrefs.getBoolean("ShowTimingAdvance", bShowTimingAdvance);
            dLatitude = mPrefs.getFloat("Latitude", (float) dLatitude);
            dLongitude = mPrefs.getFloat("Longitude", (float) dLongitude);

            if (DBG) {
                Log.w(TAG, stateSummary());
            }

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }


//
// Record information that we would like to save when app gets killed or paused
//


    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        final String TAG = "onSaveInstanceState";

        // The superclass is called first so the framework saves view state before these keys are
        // added to the same Bundle.
        super.onSaveInstanceState(bundle);

        if (gMap != null) {
            mZoom = gMap.getCameraPosition().zoom;
        }
        bundle.putFloat("Zoom", mZoom);

        bundle.putBoolean("Satellite", bSatellite);
        bundle.putBoolean("Terrain", bTerrain);
        bundle.putBoolean("Centering", bCenterView);
        bundle.putBoolean("CellWrite", bCellWriteFlag);
        bundle.putBoolean("GpsWriteFlag", bGpsWriteFlag);
        bundle.putBoolean("Sound", bSoundFlag);
        bundle.putBoolean("ShowTimingAvance", bShowTimingAdvance);
        bundle.putFloat("Latitude", (float) dLatitude);
        bundle.putFloat("Longitude", (float) dLongitude);

        if (DBG) Log.w(TAG, stateSummary());
    }


//
// Restore Bundle of saved parameters back into our UI and other state info
//


    private void recoverInstanceState(Bundle bundle) {

        final String TAG = "recoverInstanceState";

        // Bundle getters return the given default for absent keys. A key stored with another type
        // is also returned as the default.
        try {
            // Reload some previous parameters
            mZoom = bundle.getFloat("Zoom", mZoom);

            if (gMap != null) {
                gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
            }

            bSatellite = bundle.getBoolean("Satellite", bSatellite);
            bTerrain = bundle.getBoolean("Terrain", bTerrain);
            bCenterView = bundle.getBoolean("Centering", bCenterView);
            bCellWriteFlag = bundle.getBoolean("CellWrite", bCellWriteFlag);
            bGpsWriteFlag = bundle.getBoolean("GpsWrite", bGpsWriteFlag);
            bSoundFlag = bundle.getBoolean("Sound", bSoundFlag);
            bShowTimingAdvance = bundle.getBoolean("ShowTimingAdvance", bShowTimingAdvance);
            dLatitude = bundle.getFloat("Latitude", (float) dLatitude);
            dLongitude = bundle.getFloat("Longitude", (float) dLongitude);

            if (DBG) Log.w(TAG, stateSummary());

        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }


//
// If saved state available when we come back, e.g., after being killed or switched back, then restore it here
//


    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        final String TAG = "onRestoreInstanceState";

        if (DBG) Log.w(TAG, "in [onRestoreInstanceState()]..." + savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);

        // Values from the Bundle replace what restoreState loaded. onResume runs after this and
        // reads preferences again.
        recoverInstanceState(savedInstanceState);
    }


//
// Respond to user Back key touch
//


    @Override
    public void onBackPressed() {
        final String TAG = "onBackPressed";

        if (DBG) Log.w(TAG, "in [onBackPressed()]...");
        super.onBackPressed();
    }


//
// App visible again after being hidden
//


    @Override
    public void onRestart() {
        final String TAG = "onRestart";

        if (DBG) Log.w(TAG,"in [onRestart()]...");
        super.onRestart();
    }


//
// Activity paused: write a cell row, shut down listeners and save state
//


    @Override
    public void onPause() {
        final String TAG = "onPause";

        if (DBG) Log.d(TAG,"in [onPause()]...");

        // If we're doing periodic data dump to file, get this done before pausing
        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(Reason.PAUSE);
        }

        shutDown();

        if (broadcastReceiverRegistered) {
            unregisterReceiver(mBroadcastReceiver);
        } else {
            Log.e(TAG, "broadcastReceiver not registered?");
        }

        broadcastReceiverRegistered = false;

        mHandler.removeCallbacks(mGetAllCellInfos);
        bWaitingCellInfos = false;
        mHandler.removeCallbacks(screenDimTask);

        // State is saved after shutDown and after the pending tasks are removed, so the map zoom
        // and flags stored are the final ones for this pause.
        saveState();
        super.onPause();
    }


//
// Disconnect from Google Play Services when activity stopped
//


    @Override
    public void onStop() {
        final String TAG = "onStop";

        if (DBG) Log.i(TAG,"in [onStop()]...");

        // Google Play Services API Client object is disconnected
        // when the activity is not active
        if (bNewLocationFlag) {
            // The client is disconnected whenever the activity stops and reconnected in onStart.
            if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }

        super.onStop();
    }


//
// If the app is getting shut down, write a final cell row and close the log files.
//


    @Override
    public void onDestroy() {
        final String TAG = "onDestroy";

        if (DBG) Log.d(TAG, "in [onDestroy()]...");

        // If we're doing periodic data dump to file, get this done before shutdown
        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(Reason.DESTROY);
        }

        // Closing is skipped when a file was never opened, for example without write permission.
        if (dataCellOut != null) {
            closeCellFile();
        }

        if (dataGpsOut  != null) {
           closeGpsFile();
        }

        // shutDown is also called from onPause. On destroy it runs after the files are closed.
        shutDown();

        saveState();
        if (DBG) Log.i(TAG, "******************************************** onDestroy");

        super.onDestroy();
    }


//
// Get triggered on low memory condition.
//


    @Override
    public void onLowMemory() {
        final String TAG = "onLowMemory";

        Log.e(TAG, "in [onLowMemory()]...");

        super.onLowMemory();
    }


    // Google Play Services callback handlers


//
// Create a GoogleApiClient object if one doesn't exist, and add a call-back to handle the
// connected event, when it occurs later on.
//


    private void createGoogleApiClient() {
        // A single client is built and reused across onStart and onStop cycles.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }


//
// Set up polling parameters for GPS location service.
//


    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();

        // The interval is 20000 ms when bLongTime is set and 5000 ms otherwise.
        int nInterval = bLongTime ? 20000 : 5000;
        mLocationRequest.setInterval(nInterval);                     // 20 or 5 sec
        // The fastest interval stays at 5000 ms even when bLongTime makes the normal interval
        // 20000 ms. Updates requested by other apps can therefore arrive as often as every 5 s.
        mLocationRequest.setFastestInterval(5000);                   // 5000 ms when updating with other app's requests
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // The settings check is asynchronous. bNewLocationManagerEnabled is set later in
        // onSetupLocationResult, not when this method returns.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(mSetupLocationCallback);
    }

    final void onSetupLocationResult(LocationSettingsResult result) {
        final String TAG = "setupLocationCallback";

        Status  status = result.getStatus();

        if (DBG) {
            Log.w(TAG, "Status " + status + " (" + status.getStatusMessage() + ")");
        }

        // Only SUCCESS enables the new location manager. Any other status code, including one that
        // needs user resolution, leaves it false.
        bNewLocationManagerEnabled = (status.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);

        if (DBG) {
            LocationSettingsStates  settingStates = result.getLocationSettingsStates();

            Log.w(TAG, "Location " +
                    (settingStates.isLocationPresent() ? "present " : "not present ") +
                    (settingStates.isLocationUsable() ? "usable " : "not usable "));

            Log.w(TAG, "Network " +
                    (settingStates.isNetworkLocationPresent() ? "present " : "not present ") +
                    (settingStates.isNetworkLocationUsable() ? "usable " : "not usable "));

            Log.w(TAG, "BLE " +
                    (settingStates.isBlePresent() ? "present " : "not present ") +
                    (settingStates.isBleUsable() ? "usable " : "not usable "));

            Log.w(TAG, "GPS " +
                    (settingStates.isGpsPresent() ? "present " : "not present ") +
                    (settingStates.isGpsUsable() ? "usable " : "not usable "));
        }
    }


//
// Called when the Google API client connects: get the last known location and
// start location updates.
//


    @Override
    public void onConnected(Bundle connectionHint) {
        final String   TAG = "onConnected (gApi)";

        Location        mLastLocation = null;

        // getLastLocation and the update request both need ACCESS_FINE_LOCATION. Without it, no
        // fused updates start.
        if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Start up automatic requests for location updates
            startNewLocationUpdates();
        }else{
            Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
        }

        // getLastLocation returns null when no fix is cached or permission was refused. In that
        // case the restored latitude and longitude are kept.
        if (mLastLocation != null) {
            dLatitude = mLastLocation.getLatitude();
            dLongitude = mLastLocation.getLongitude();

            if (DBG) {
                Log.w(TAG, "LastLocation: Lat " + dLatitude + " Lng " + dLongitude);
            }

        } else {
            Log.e(TAG, "mLastLocation is null");
        }
    }
}
