package com.example.myandroid;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Locale;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * My Variable sectorDigit identifies sector with 1 2 or 3, else 0
 * -- For CDMA and LTE, (BID and CID resp) we have logic for guessing sectorDigit
 */
public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;

    /**
     * These static flags are shared by every instance of the activity and outlive its recreation
     * within the process.
     */
    private static boolean bNewLocationFlag = true;
    private static boolean bCellWriteFlag = true;
    private static boolean bGpsWriteFlag = true;
    private static boolean bSoundFlag = false;
    private static boolean bDebugFlag = false;

    /**
     * A SID match sets that carrier's flag even when the operator name names another carrier.
     */
    private static final int[] USCellularSIDs = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] VerizonSIDs = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] SprintSIDs = {4106};

    private boolean bCenterView = true;
    private static double dLatitude = 0.;
    private static double dLongitude = 0.;

    private double bsLatitude;	// base station coordinates
    private double bsLongitude;
    private boolean bBaseCoordinateFlag;
    private int mMask;
    private int sectorDigit;

    private TelephonyManager mTelephonyManager = null;
    private boolean bTelephonyListenerEnabled = false;
    private int mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;
    private String mNetworkOperatorName = "";  // for guessing CDMA carrier with SID
    private int nMCC = -1;
    private boolean mVerizonFlag = false;
    private boolean mSprintFlag = false;
    private boolean mUSCellularFlag = false;
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;
    /**
     * Integer.MAX_VALUE marks an unreported base station coordinate. processCellInfo also maps
     * out-of-range values to it.
     */
    private int bsLatRaw = Integer.MAX_VALUE;
    private int bsLonRaw = Integer.MAX_VALUE;
    private int cdmaDbm = 0;
    private int cdmaEcio = 0;
    private int LAC = 0;
    private int CID = 0;
    private int PSC = -1;
    private int timingAdvance = -1;
    private int evdoDbm = 0;
    private int evdoEcio = 0;
    private int evdoSnr = 0;
    private int mArfcn = -1;
    private int mBsic = -1;
    private int mUarfcn = -1;
    private int mEarfcn = -1;

    private boolean bGpsFlag = false;
    private boolean bNetworkFlag = false;
    private boolean bFusedFlag = false;
    private boolean bWiFiFlag = false;
    private boolean bGpsOldFlag = false;
    private boolean bFusedOldFlag = false;
    private String sNLT = null;

    private LocationManager mLocationManager = null;
    private boolean bLocationManagerEnabled = false;
    private boolean bNewLocationManagerEnabled = false;
    private double mAltitude = -1.;
    private float mAccuracy = -1.f;
    private float mSpeed = -1.f;
    private float mBearing = -1.f;
    private String mProvider = "none";
    private double dLatitudeOld = 0.;
    private double dLongitudeOld = 0.;
    private double dShift = 0;
    private int mLocationIgnored = 0;

    private long mTime = 0;
    private long gTime = 0;
    private boolean bGpsListening = false;

    private FileOutputStream dataCellOut = null;
    private FileOutputStream dataGpsOut = null;

    private ToneGenerator toneG = null;

    private GoogleApiClient mGoogleApiClient = null;
    private LocationRequest mLocationRequest = null;

    private com.google.android.gms.location.LocationListener mNewLocationListener = location -> {
        String TAG = "onNewLocationChanged";
        // Receipt time, recorded before analysis so that deltaT in analyzeLocation compares it
        // with the fix's own timestamp.
        mTime = System.currentTimeMillis();
        analyzeLocation(TAG, location);
    };

    private GpsStatus.Listener mGpsStatusListener = event -> {
        // not used from Nougat on
        String providerStatus = "nothing";
        // This listener does nothing while a GNSS callback is installed.
        if (this.mGnssStatusCallback == null) {
            if (mLocationManager == null)
                return;
            // getGpsStatus needs fine location permission, so the check runs on every event before
            // the call.
            if (CellTracker.this.checkMyPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED) {
                // PERMISSION_DENIED = -1; PERMISSION_GRANTED = 0
                if (DBG) Log.v("mGpsStatusListener", "No permission passed " + event);
                return;
            }

            // Passing null makes the manager allocate a new GpsStatus on each event.
            GpsStatus gpsStatus = mLocationManager.getGpsStatus(null);
            if (gpsStatus == null)
                return;
            switch (event) {
                case GpsStatus.GPS_EVENT_STARTED:
                    providerStatus = "started";
                    showLine6(5);
                    break;
                case GpsStatus.GPS_EVENT_FIRST_FIX:
                    // time to first fix since the GPS started
                    showLine6(6);
                    providerStatus = gpsStatus.getTimeToFirstFix() + " msec to 1st Fix";
                    break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:	// 4
                    providerStatus = null;
                    Iterable<GpsSatellite> listOfSats = gpsStatus.getSatellites();
                    // The satellite list is only iterable, so visible satellites are counted by
                    // walking it.
                    Iterator<GpsSatellite> it = listOfSats.iterator();
                    /* Run through the current satellite list and find the total number visible */
                    int count = 0;
                    while (it.hasNext()) {
                        it.next();
                        count++;
                    }

                    if (count > 0) {
                        providerStatus = count + " Sats";
                        showLine6(7);
                    } else {
                        showLine6(8);
                    }
                    if (DBG) {
                        if (count < 1) {
                            Log.w("onGPSStatus", "No Satellites " + providerStatus);
                        } else {
                            Log.v("onGPSStatus", "GPS status " + providerStatus);
                        }
                    }
                    break;
                case GpsStatus.GPS_EVENT_STOPPED:
                    providerStatus = "Stopped";
                    showLine6(9);
                    break;
            }
        }
    };

    private GnssStatus.Callback mGnssStatusCallback = null;

    /**
     * The fused listener is registered and marked enabled only with fine location permission.
     * Without it the request is just logged.
     */
    protected void startNewLocationUpdates() {
        if (checkMyPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mNewLocationListener);
            bNewLocationManagerEnabled = true;
        } else {
            String permission1 = "ACCESS_FINE_LOCATION permission not granted";
            Log.e("CellTracker", permission1);
        }
    }

    private void analyzeLocation(String TAG, Location location) {
        if (location == null)
            return;
        mProvider = location.getProvider();
        this.sNLT = null;
        bGpsFlag = mProvider.compareTo(LocationManager.GPS_PROVIDER) == 0;
        bFusedFlag = mProvider.compareTo("fused") == 0;
        bNetworkFlag = mProvider.compareTo(LocationManager.NETWORK_PROVIDER) == 0;
        // Any provider other than gps, fused or network counts as WiFi. So exactly one of the four
        // flags is true, and NOREASON below is never chosen.
        bWiFiFlag = !bGpsFlag && !bFusedFlag && !bNetworkFlag;
        gTime = location.getTime();
        dLatitude = location.getLatitude();
        dLongitude = location.getLongitude();
        // Each optional value is reset to -1 first, so a fix without it does not keep the previous
        // fix's value; -1 marks not reported.
        mAltitude = -1.;
        if (location.hasAltitude())
            mAltitude = location.getAltitude();
        mAccuracy = -1.f;
        if (location.hasAccuracy())
            mAccuracy = location.getAccuracy();
        mSpeed = -1.f;
        if (location.hasSpeed())
            mSpeed = location.getSpeed();
        mBearing = -1.f;
        if (location.hasBearing())
            mBearing = location.getBearing();

        if (DBG)
            Log.v(TAG, mProvider + " " + dLatitude + " " + dLongitude + " alt " + mAltitude + " acc " + mAccuracy
                    + " vel " + mSpeed + " bea " + mBearing);
        String LL = "(Location Listener)";
        if (bGpsFlag || bFusedFlag) {
            // The skip test below applies only after a previous GPS or fused fix. Unknown accuracy
            // (-1) gives a negative threshold, so that fix is never skipped. Accuracy 20 gives a
            // threshold of 2.0. The counter passes at values 0 to 7, so the ninth small shift in a
            // row is accepted and resets it.
            dShift = 0.;
            // Identical coordinates give a shift of 0 without calling earthDistance.
            if (!(dLatitude == dLatitudeOld && dLongitude == dLongitudeOld))
                dShift = earthDistance(dLatitudeOld, dLongitudeOld, dLatitude, dLongitude);
            // Skip shifts below a tenth of the accuracy, at most 8 times in a row
            if (dShift < mAccuracy / 10.f && mLocationIgnored++ < 8 && (bGpsOldFlag || bFusedOldFlag)) {
                // A skipped fix has already overwritten the position, time and quality fields
                // above. Only the reference point, the old-provider flags, the display and the
                // files keep their previous state.
                if (DBG)
                    Log.w(TAG, "Ignoring location update " + Math.round(dShift * 100.) / 100. + " < " + mAccuracy
                            + "/10 " + mLocationIgnored + " (" + Math.round((dLatitude - dLatitudeOld) * 1.E7) + ", "
                            + Math.round((dLongitude - dLongitudeOld) * 1.E7) + ") * 1E-7 degrees");
                // leaving bGpsOldFlag or bFusedOldFlag unchanged
                return;
            } else {
                // The accepted fix becomes the reference that later shifts are measured against.
                this.dLatitudeOld = dLatitude;
                this.dLongitudeOld = dLongitude;
                this.mLocationIgnored = 0;
                // bGpsOldFlag or bFusedOldFlag changed below
            }
            showLine4(true);
            if (mAltitude >= 0. || mAccuracy >= 0.f || mSpeed >= 0.f)
                showLine5(true);
            if (bGpsWriteFlag && dataGpsOut != null) {
                StringBuilder sb = new StringBuilder(128);
                sb.append("GNSS LL ");
                sb.append(makeStringFromTime(gTime));
                sb.append(" ");
                sb.append(makeStringFromLatLong(CellTracker.dLatitude, CellTracker.dLongitude));
                sb.append(" alt ");
                if (isInteger(mAltitude))
                    sb.append((int) mAltitude);
                else
                    sb.append(mAltitude);
                sb.append(" acc ");
                if (isInteger(mAccuracy))
                    sb.append((int) mAccuracy);
                else
                    sb.append(mAccuracy);
                sb.append(" vel ");
                if (isInteger(mSpeed))
                    sb.append((int) mSpeed);
                else
                    sb.append(mSpeed);
                sb.append(" bea ");
                if (isInteger(mBearing))
                    sb.append((int) mBearing);
                else
                    sb.append(mBearing);
                sb.append("\n");
                writeGpsRow(sb.toString());
            }
        } else {
            String providerType;
            if (bNetworkFlag)
                providerType = "NETWORK";
            else if (bWiFiFlag)
                providerType = "WIFI";
            else
                providerType = "UNKNOWN";
            providerType += " " + makeStringFromLatLong(CellTracker.dLatitude, CellTracker.dLongitude) + " acc "
                    + mAccuracy + " deltaT " + (gTime - mTime);
            if (DBG) Log.v(TAG, providerType + " " + LL);
        }
        // Set only after a fix is accepted, so a skipped fix does not change which provider the
        // next skip test sees.
        bGpsOldFlag = bGpsFlag;
        bFusedOldFlag = bFusedFlag;
        showLine1(false, mCellConnectionType);
        if (bBaseCoordinateFlag)
            showLine6(2);

        if (bCellWriteFlag && dataCellOut != null) {
            Reason reason = Reason.NOREASON;
            if (bGpsFlag)
                reason = Reason.GPS;
            else if (bWiFiFlag)
                reason = Reason.WIFI;
            else if (bNetworkFlag)
                reason = Reason.NETWORK;
            else if (bFusedFlag)
                reason = Reason.FUSED;
            writeCellRow(reason);
        }
        if (bCenterView)
            recenterPoint(TAG, CellTracker.dLatitude, CellTracker.dLongitude);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (DBG)
            Log.e("CellTracker", "Connection failed " + connectionResult);
        // Clearing bNewLocationFlag makes shutDown remove the LocationManager listener.
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    @Override
    public void onConnectionSuspended(int arg) {
        if (DBG) Log.e("CellTracker", "Connection suspended " + arg);
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    private void shutDown() {
        String TAG = "shutDown";
        if (mTelephonyManager != null && bTelephonyListenerEnabled) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            bTelephonyListenerEnabled = false;
        }
        // LocationManager updates are removed only when bNewLocationFlag is false, that is, when
        // the fused client is not in use.
        if (!bNewLocationFlag && mLocationManager != null && bLocationManagerEnabled) {
            if (CellTracker.this.checkMyPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(mLocationListener);
                bLocationManagerEnabled = false;
            } else {
                String permission1 = "ACCESS_FINE_LOCATION permission not granted";
                Log.e(TAG, permission1);
            }
        }

        if (mLocationManager != null && bGpsWriteFlag && bGpsListening) {
            // API level 24 and above use the GNSS callback, older levels the GpsStatus listener.
            // Clearing bGpsListening keeps this from running twice.
            if (Build.VERSION.SDK_INT >= 24)
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            else
                mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            bGpsListening = false;
        }
    }

    /**
     * Silent unless sound is enabled and a tone generator exists.
     */
    private void notifySound(int nTone, int nTime) {
        if (bSoundFlag) {
            if (toneG == null)
                return;
            toneG.startTone(nTone, nTime);
        }
    }

    /**
     * Returns (latitude, longitude) in quarter seconds. It returns (0, 0) when bsLatRaw is 0 or
     * the geolocation is exactly 0,0, so callers must read (0, 0) as no result.
     */
    private Pair<Integer, Integer> sgxLocationFix(int bsLatRaw, double geoLocLatitude, double geoLocLongitude) {
        String TAG = "sgxLocationFix";
        int iLat, bsLat;
        int iLon, bsLon;
        Pair<Integer, Integer> pair;
        // Combine the coarse geolocation (in quarter seconds) with the low 16 bits reported by the base station
        if (bsLatRaw == 0 || (geoLocLatitude == 0. && geoLocLongitude == 0.))
            pair = Pair.create(0, 0);
        else {
            iLat = decDegreesToQuartSec(geoLocLatitude);
            iLon = decDegreesToQuartSec(geoLocLongitude);
            // bsLatRaw carries both halves: its upper 16 bits are the longitude's low bits and its
            // lower 16 the latitude's. The unsigned shift keeps a negative bsLatRaw from
            // sign-extending into the longitude part.
            int bsLonLow = bsLatRaw >>> 16;
            int bsLatLow = bsLatRaw & 0xFFFF;
            bsLat = tweak(iLat, bsLatLow);
            bsLon = tweak(iLon, bsLonLow);
            if (DBG) Log.w(TAG, "Corrected bsLat " + bsLat + "  corrected bsLon " + bsLon);
            pair = Pair.create(bsLat, bsLon);
        }
        return pair;
    }

    /**
     * Rebuilds a full quarter-second angle from its low 16 bits by taking the candidate nearest
     * iAng. Example: iAng 0x0001FFF0 (131056) with low bits 0x0005 first gives 0x00010005 (65541,
     * off by 65515). The window above, 0x00020005 (131077, off by 21), wins.
     */
    private int tweak(int iAng, int bsAngLow) {
        int bsAng;
        int bsAngAlt;
        int dAng, dAngAlt;
        int x;
        x = iAng & 0xFFFF0000;
        bsAng = x | bsAngLow;
        dAng = Math.abs(bsAng - iAng);
        // take whichever neighbouring 65536 window lies closest to iAng
        if (bsAng < iAng) {
            bsAngAlt = bsAng + 0x00010000;
            dAngAlt = Math.abs(bsAngAlt - iAng);
            if (dAngAlt < dAng)
                bsAng = bsAngAlt;
        } else {
            bsAngAlt = bsAng - 0x00010000;
            dAngAlt = Math.abs(bsAngAlt - iAng);
            if (dAngAlt < dAng)
                bsAng = bsAngAlt;
        }
        return bsAng;
    }

    /**
     * Flags are cleared first so no earlier carrier survives. The operator name may set several
     * flags. The first SID list that matches adds one more flag and stops the search, checking
     * Sprint, then Verizon, then US Cellular.
     */
    private void guessCarrier_cdma(int SID) {	// identify the carrier and sector choice later
        mVerizonFlag = false;
        mUSCellularFlag = false;
        mSprintFlag = false;
        if (mNetworkOperatorName.contains("Verizon"))
            mVerizonFlag = true;
        if (mNetworkOperatorName.contains("U.S. Cellular"))
            mUSCellularFlag = true;
        if (mNetworkOperatorName.contains("Sprint"))
            mSprintFlag = true;
        // SID tells us the most
        for (int nSID : SprintSIDs) {
            if (SID == nSID) {
                mSprintFlag = true;
                return;
            }
        }
        for (int nSID : VerizonSIDs) {
            if (SID == nSID) {
                mVerizonFlag = true;
                return;
            }
        }
        for (int nSID : USCellularSIDs) {
            if (SID == nSID) {
                mUSCellularFlag = true;
                return;
            }
        }
    }

    // Should return 0 when no idea - take a guess at best
    private int guessSectorDigit_cdma(int SID, int BID) {
        int i = 0;
        String TAG = "guessSectorDigit_CDMA";
        guessCarrier_cdma(SID);
        // With SID or BID 0 the result is 0, and sectorDigit and mMask keep their previous values.
        // The carrier flags are still refreshed.
        if (SID != 0 && BID != 0) {
            if (mVerizonFlag || mSprintFlag) {
                // Verizon and Sprint carry the sector in the third hex digit: BID 0x1234 gives 2,
                // with mask 0xF00. They are tested before US Cellular when several flags are set.
                sectorDigit = (BID >>> 8) & 0xF;
                mMask = 0xF00;     // masks sector digit
            } else if (mUSCellularFlag) {
                // US Cellular uses the lowest hex digit: BID 0x1234 gives 4, which is cleared to 0
                // below.
                sectorDigit = BID & 0xF;
                mMask = 0xF;
            } else {
                sectorDigit = 0;
                mMask = 0;
            }

            String sectorInfo = "sectorDigit (CDMA) " + sectorDigit + " " + BID + " (0x"
                    + Integer.toHexString(BID).toUpperCase(Locale.US) + ") ";

            if (mVerizonFlag)
                sectorInfo += " (verizon)";
            if (mSprintFlag)
                sectorInfo += " (SPRINT)";
            if (mUSCellularFlag)
                sectorInfo += " (US Cellular)";
            if (DBG) {
                if (sectorDigit < 1 || sectorDigit > 3)
                    Log.w(TAG, sectorInfo);
                else
                    Log.i(TAG, sectorInfo);
            }
            // Only 1 to 3 are kept as sectors. mMask stays as set even when the digit is cleared.
            if (sectorDigit > 3)
                sectorDigit = 0;
            i = sectorDigit;
        }
        return i;
    }

    /**
     * Picks the sector from CID by its size. Below 65535 it uses the last decimal digit (12342
     * gives 2). Below 16777215 it uses the low hex digit with mask 0xF. Otherwise it uses the low
     * byte with mask 0xFF. Results above 3 become 0, and the field sectorDigit ends with the
     * returned value.
     */
    private int guessSectorDigit_gsm(int CID) {
        String TAG = "guessSectorDigit_GSM";
        if (CID < 0) { // unknown
            sectorDigit = 0;
            mMask = 0;
        } else if (CID < 65535) {
            int decDigit = CID % 10;
            sectorDigit = decDigit % 15;
            mMask = 0;
        } else if (CID < 16777215) {
            sectorDigit = CID & 0xF;
            mMask = 0xF;
        } else {
            sectorDigit = CID & 0xFF;
            mMask = 0xFF;
        }
        String sectorInfo = "sectorDigit (GSM/LTE) " + sectorDigit + " " + CID + " (0x"
                + Integer.toHexString(CID).toUpperCase(Locale.US) + ") ";
        if (DBG) {
            if (sectorDigit < 1 || sectorDigit > 3)
                Log.w(TAG, sectorInfo);
            else
                Log.i(TAG, sectorInfo);
        }
        if (sectorDigit > 3)
            sectorDigit = 0;
        return sectorDigit;
    }

    /**
     * CI counts only when its second hex digit is 0 and its last digit is 1 to 9. That digit maps
     * 1, 4, 7 to 1; 2, 5, 8 to 2; and 3, 6, 9 to 3. Example: CI 0x1A05 gives 2, and PCI 301 gives
     * 301 % 3 + 1 = 2, so the agreement is logged as a warning. Otherwise the result is 0. PCI is
     * only compared and logged, never returned.
     */
    private int guessSectorDigit_lte(int CI, int PCI) {
        String TAG = "guessSectorDigit_LTE";
        int sectorDigitPCI = ((PCI % 3) + 1);
        int sectorDigitCI = 0;
        if ((CI & 0xF0) != 0)
            return sectorDigitCI;
        int sectorDigitCI1 = CI & 0xF;
        if (sectorDigitCI1 == 0)
            return sectorDigitCI;
        if (sectorDigitCI1 > 9)
            return sectorDigitCI;
        sectorDigitCI = ((sectorDigitCI1 - 1) % 3) + 1;
        if (sectorDigitPCI != sectorDigitCI)
            Log.e(TAG, "sector from CI: " + sectorDigitCI + " sector from PCI: " + sectorDigitPCI);
        else
            Log.w(TAG, "sector from CI: " + sectorDigitCI + " sector from PCI: " + sectorDigitPCI);

        return sectorDigitCI;
    }

    private void processCellInfo(CellInfoCdma cellInfoCdma, int k, boolean bGetAllCellFlag) {
        String TAG = "processCellInfo Cdma";
        CellIdentityCdma cellIdentityCdma;
        CellSignalStrengthCdma cellSignalStrengthCdma;
        boolean cellInfoFirst = k == 0;
        boolean bRegistered = cellInfoCdma.isRegistered();
        cellIdentityCdma = cellInfoCdma.getCellIdentity();
        if (DBG)
            Log.i(TAG, "CDMA " + k + ((bRegistered) ? " (reg) " : " (not reg) ") + cellIdentityCdma);
        // raw debug messages to file
        if (bDebugFlag)
            writeCellString("// " + TAG + " CDMA " + k + ((bRegistered) ? " (reg " : " (not reg) ") + cellIdentityCdma + "\n");
        int xSID = cellIdentityCdma.getSystemId();	// 0-32767
        int xNID = cellIdentityCdma.getNetworkId();  //  max 65535
        int xBID = cellIdentityCdma.getBasestationId();  //  Int.MAX_VALUE unreported
        bsLatRaw = cellIdentityCdma.getLatitude();  // Integer.MAX_VALUE === not reported
        bsLonRaw = cellIdentityCdma.getLongitude();  // Integer.MAX_VALUE === not reported
        // A missing id arrives as Integer.MAX_VALUE. Folding it to 0 lets the zero checks below
        // cover both cases.
        if (xSID == Integer.MAX_VALUE)
            xSID = 0;
        if (xNID == Integer.MAX_VALUE)
            xNID = 0;
        if (xBID == Integer.MAX_VALUE)
            xBID = 0;
        // Valid raw coordinates are quarter seconds. 90 × 3600 × 4 = 1,296,000 bounds latitude and
        // 180° gives 2,592,000 for longitude. Anything outside becomes the not-reported marker.
        if (bsLatRaw > 1296000 || bsLatRaw < -1296000)
            bsLatRaw = Integer.MAX_VALUE;
        if (bsLonRaw > 2592000 || bsLonRaw < -2592000)
            bsLonRaw = Integer.MAX_VALUE;

        // For a registered cell with any zero id, the identity is logged and dropped, but its
        // signal strength below is still read and shown.
        if (bRegistered && (xBID == 0 || xNID == 0 || xSID == 0)) {
            if (DBG) Log.e(TAG, "CDMA:  " + xSID + ":" + xNID + ":" + xBID);
        } else {
            // Only the registered cell or the first list entry replaces the serving-cell ids.
            // Other entries reach only the coordinate step below.
            if (bRegistered || cellInfoFirst) {

                BID = xBID;
                NID = xNID;
                SID = xSID;

                if (SID == 0 && NID == 0 && BID == 0)
                    Log.e(TAG, "CDMA: " + SID + ":" + NID + ":" + BID);
                // GSM and UMTS identifiers are cleared so a CDMA row does not carry values from an
                // earlier connection type.
                mUarfcn = -1;
                mBsic = -1;
                mArfcn = -1;

                CID = 0;
                LAC = 0;
                PSC = -1;

                mCellConnectionType = TelephonyManager.PHONE_TYPE_CDMA;   // 2
                showLine1(true, mCellConnectionType);
                // Each display update in this method writes its own CELLINFO row, so one call can
                // append up to four rows.
                if (bCellWriteFlag)
                    if (dataCellOut != null)
                        writeCellRow(Reason.CELLINFO);
            }
            if (cellInfoFirst)
                requestMmapLocation(nMCC, SID, NID, BID, TelephonyManager.PHONE_TYPE_CDMA);
            // bsLatRaw and bsLonRaw are fields overwritten for every entry. Any entry that passes
            // the id check, registered or not, can move the base station position.
            if (bsLatRaw != Integer.MAX_VALUE && bsLatRaw != 0) {
                if (bsLonRaw != Integer.MAX_VALUE && bsLonRaw != 0) {
                    convertLatLong(bsLatRaw, bsLonRaw);
                    showLine6(3);
                    if (bCellWriteFlag)
                        if (dataCellOut != null)
                            writeCellRow(Reason.CELLINFO);
                }
            }
            if (DBG)
                Log.i(TAG, "CDMA " + k + ((bRegistered) ? " (reg) " : " (not reg) ") + xSID + ":" + xNID + ":" + xBID + " " + bsLatitude + " " + bsLongitude);
        }
        cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
        if (DBG)
            Log.i(TAG, "CDMA " + k + ((bRegistered) ? " (reg) " : " (not reg) ") + cellSignalStrengthCdma);
        if (bDebugFlag)
            writeCellString("// " + TAG + " CDMA " + k + ((bRegistered) ? " (reg) " : " (not reg) ") + cellSignalStrengthCdma + "\n");
        cdmaDbm = cellSignalStrengthCdma.getCdmaDbm();   // signal strength in dBm
        cdmaEcio = cellSignalStrengthCdma.getCdmaEcio();  // Ec/Io
        evdoDbm = cellSignalStrengthCdma.getEvdoDbm();
        evdoEcio = cellSignalStrengthCdma.getEvdoEcio();
        evdoSnr = cellSignalStrengthCdma.getEvdoSnr();
        if (bRegistered || cellInfoFirst) {
            // At or below -120 dBm, or when unreported, the CDMA signal is treated as unusable:
            // nothing is shown or written.
            if (cdmaDbm <= -120 || cdmaDbm == Integer.MAX_VALUE) {
                if (DBG) Log.w(TAG, "No useful CDMA SIGNAL info cdmaDBm=" + cdmaDbm + " cdmaEcio=" + cdmaEcio);
            } else {
                showLine2(mCellConnectionType);
                if (bCellWriteFlag)
                    if (dataCellOut != null)
                        writeCellRow(Reason.CELLINFO);
            }
            // Evdo
            if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
                showLine3(true);
                if (bCellWriteFlag)
                    if (dataCellOut != null)
                        writeCellRow(Reason.CELLINFO);
            } else {
                // With no usable EVDO value, line 3 is still refreshed when no GSM, UMTS or LTE
                // channel is known.
                if (mArfcn < 0 && mUarfcn < 0 && mEarfcn < 0)
                    showLine3(true);
            }
            // CDMA has no timing advance, so a value from an earlier cell type is cleared.
            timingAdvance = -1;
        }
    }
}
