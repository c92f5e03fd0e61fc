package com.example.myandroid;

import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;
import static android.telephony.TelephonyManager.PHONE_TYPE_SIP;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

public class CellTracker extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;

    // Spinny
    private static final String[] mSpinner = {" |", " /", " -", " \\"};

    private static boolean bGpsWriteFlag = true;
    private static boolean bLogSatellites = false;
    private static boolean bWriteSatellites = false;

    private static double dLatitude = 0;
    private static double dLongitude = 0;

    private static int b1XRTT = 0;
    private static int bEVDOA = 0;
    private static int bEHRDP = 0;
    private static int bLTE = 0;

    private static int n1XRTT = 0;
    private static int nEVDOA = 0;
    private static int nEHRDP = 0;
    private static int nLTE = 0;

    private static final String[] compass = { "  ", "SW", "NW", "E " };
    private static final String[] passing = { "R", " ", "L" };
    private int sectorDigit;

    private TextView txtMessage1 = null;
    private TextView txtMessage2 = null;
    private TextView txtMessage3 = null;
    private TextView txtMessage4 = null;
    private TextView txtMessage5 = null;

    private int mPhoneType = PHONE_TYPE_NONE, nMCC = -1, nMNC = -1;
    private int SID = 0, NID = 0, BID = 0;
    private int passingSense = 0;
    private int cdmaDbm = 0, cdmaEcio = 0, LAC = 0, CID = 0, PSC = -1;
    private int gsmSignalStrength = 0, gsmBitErrorRate = 0;
    private int evdoDbm = 0, evdoEcio = 0, evdoSnr = 0;
    private int mArfcn = -1, mBsic = -1, mUarfcn = -1, mEarfcn = -1;
    private boolean bGpsFlag = false, bFusedFlag = false, bWiFiFlag = false;
    private int mNetworkType = NETWORK_TYPE_UNKNOWN;
    private String sNLT = null;

    // LastKnownLocation section
    private LocationManager mLocationManager = null;
    private double mAltitude = -1;
    private float mAccuracy = -1, mSpeed = -1, mBearing = -1;
    private String mProvider = "none";
    private double dShift = 0;

    private long mTime = 0;

    private FileOutputStream dataGpsOut = null;

    private int cell_row_count = 0;
    private int cCount = 0, sCount = 0, nCount = 0, gCount = 0, fCount = 0;

    private int xSatellites = 0, nSatellites = 0;
    private int xSatellitesOld = 0, nSatellitesOld = 0;

    private String str1Saved = "", str2Saved = "", str4Saved = "", str5Saved = "";

    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");
    DecimalFormat mSpeedFormat = new DecimalFormat("#0.00");

    private GnssStatus.Callback mGnssStatusCallback = null;

    // Constellation names indexed by GnssStatus constellation type
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

    @TargetApi(24)
    private void setupGnssCallback() {
        mGnssStatusCallback = new GnssStatus.Callback() {

            String TAG = "onGnssStatusChanged";
            String SL = "(Callback)";
            String PR = "";
            String text;

            @Override
            public void onStarted() {
                // A local mTime shadows the field, so the callback never changes the activity's
                // mTime.
                long mTime = System.currentTimeMillis();

                // Zero satellite counts
                nSatellites = xSatellites = 0;

                text = "GNSS SL " + makeStringFromTime(mTime) + " STARTED";

                if ( DBG ) {
                    Log.v(TAG, text + " " + SL);
                }
                if ( bGpsWriteFlag && dataGpsOut != null ) {
                    writeGpsRow(text + "\n");
                }
            }

            @Override
            public void onStopped() {
                long mTime = System.currentTimeMillis();

                // Zero satellite counts
                nSatellites = xSatellites = 0;

                text = "GNSS SL " + makeStringFromTime(mTime) + " STOPPED";

                if ( DBG ) {
                    Log.v(TAG, text + " " + SL);
                }
                if ( bGpsWriteFlag && dataGpsOut != null ) {
                    writeGpsRow(text + "\n");
                }

            }

            @Override
            public void onFirstFix(int iFirstFixTime) {
                long mTime = System.currentTimeMillis();
                Location location = getGpsLocation();

                text = "GNSS SL " + makeStringFromTime(mTime) + " ";

                if ( location != null ) {
                    text += makeStringFromLatLong(location.getLatitude(), location.getLongitude()) + " ";
                }

                // iFirstFixTime is in milliseconds, e.g. 12345 prints as 12.345 sec.
                text += "TimetoFirstFix " + (iFirstFixTime/1000.0) + " sec";

                if (DBG) {
                    Log.v(TAG, text + " " + SL);
                }
                if ( bGpsWriteFlag && dataGpsOut != null ) {
                    writeGpsRow(text + "\n");
                }
            }

            @Override
            public void onSatelliteStatusChanged(GnssStatus status) {
                int x;
                int nHasAlmanac = 0, nHasEphemeris = 0, nUsedInFix = 0;
                long mTime = System.currentTimeMillis();
                Location location = getGpsLocation();

                int svCount = status.getSatelliteCount();

                // Cycle through each satellite seen
                for (x = 0; x < svCount; x++) {
                    float azimuthDegrees = status.getAzimuthDegrees(x);
                    float elevationDegrees = status.getElevationDegrees(x);
                    float cn0DbHz = status.getCn0DbHz(x);
                    int iConstellation = status.getConstellationType(x);
                    // sType has 7 entries, so any constellation type outside 0..6 is shown as
                    // UNKNOWN rather than indexing past the array.
                    if (iConstellation < 0 || iConstellation > 6) {
                        iConstellation = 0;
                    }
                    int svid = status.getSvid(x);
                    boolean bAlm = status.hasAlmanacData(x);
                    boolean bEph = status.hasEphemerisData(x);
                    boolean bUsed = status.usedInFix(x);
                    if (bAlm) {
                        nHasAlmanac++;
                    }
                    if (bEph) {
                        nHasEphemeris++;
                    }
                    if (bUsed) {
                        nUsedInFix++;
                    }
                    if ( DBG && bLogSatellites ) {
                        Log.w(TAG, x + " " + sType[iConstellation] + "  " + svid +
                                (bAlm ? " A=Y " : " A=N ") +
                                (bEph ? " E=Y " : " E=N ") +
                                (bUsed ? " U=Y " : " U=N ") +
                                " azi " + azimuthDegrees +
                                " ele " + elevationDegrees +
                                " cn0 " + cn0DbHz);
                    }
                }

                // nSatellites counts every satellite reported; xSatellites counts only those used
                // in the fix.
                nSatellites = svCount;
                xSatellites = nUsedInFix;

                text = "GNSS SL " + makeStringFromTime(mTime) + " ";

                if ( location != null ) {
                    text += makeStringFromLatLong(location.getLatitude(), location.getLongitude()) + " ";
                }

                text += "of " + svCount + " satellites, ";
                text += nHasAlmanac + " have almanac, ";
                text += nHasEphemeris + " have ephemeris, ";
                text += nUsedInFix + " used " ;

                if (DBG) {
                    Log.v(TAG, text + SL + "\n");
                }

                if (bGpsWriteFlag && dataGpsOut != null) {
                    writeGpsRow(text + "\n");
                }

                // The second pass writes one row per satellite. Its padding keeps columns aligned
                // for svid, Cn0, azimuth and elevation below 10 or 100.
                if ( bWriteSatellites && dataGpsOut != null ) {
                    // Cycle through each satellite seen
                    for (x = 0; x < svCount; x++) {

                        StringBuilder sb = new StringBuilder(128);

                        float azimuthDegrees = status.getAzimuthDegrees(x);
                        float elevationDegrees = status.getElevationDegrees(x);
                        float cn0DbHz = status.getCn0DbHz(x);
                        int iConstellation = status.getConstellationType(x);
                        // Same clamp as the logging loop above; both loops must stay in step with
                        // the length of sType.
                        if (iConstellation < 0 || iConstellation > 6) {
                            iConstellation = 0;
                        }
                        int svid = status.getSvid(x);
                        boolean bAlm = status.hasAlmanacData(x);
                        boolean bEph = status.hasEphemerisData(x);
                        boolean bUsed = status.usedInFix(x);

                        sb.append("GNSS PR ").append(sType[iConstellation]).append(" ");
                        if (svid < 10) {
                            sb.append(" ");
                        }
                        sb.append(svid).append((bAlm ? " A=Y " : " A=N ")).append((bEph ? " E=Y " : " E=N "));
                        sb.append((bUsed ? " U=Y " : " U=N ")).append(" Cn0DbHz ");
                        if (cn0DbHz < 10) {
                            sb.append(" ");
                        }
                        sb.append(cn0DbHz).append(" azi ");
                        if (azimuthDegrees < 100) {
                            sb.append(" ");
                        }
                        if (azimuthDegrees < 10) {
                            sb.append(" ");
                        }
                        sb.append(azimuthDegrees).append(" ele ");
                        if (elevationDegrees < 10) {
                            sb.append(" ");
                        }
                        sb.append(elevationDegrees);

                        text = sb.toString();

                        Log.v(TAG,text + " " + PR);
                        if ( bGpsWriteFlag && dataGpsOut != null ) {
                            writeGpsRow(text + "\n");
                        }
                    }
                }

                // Line 5 is only redrawn when a count changes, and only from the saved text
                // (false), so frequent status callbacks do not rebuild the accuracy and velocity
                // part.
                if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld) {
                    showLine5(false);
                    nSatellitesOld = nSatellites;
                    xSatellitesOld = xSatellites;
                }
            }
        };
    }


    // Location section
    private Location getGpsLocation() {
        // Returns null when ACCESS_FINE_LOCATION is not granted or no GPS fix is known, so callers
        // check for null before use. mLocationManager must be set before this is called.
        Location mCurrentLocation = null;

        if ( checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            Log.e("CellTracker","ACCESS_FINE_LOCATION permission not granted");
        }

        return mCurrentLocation;
    }


    private void showLine1( boolean bLogFlag, int mCellConnectionType ) {
        final String TAG = "showLine1";
        StringBuilder sb = new StringBuilder(64);
        int SSID = -1;

        if ( bLogFlag ) {
            switch (mCellConnectionType) {
                case PHONE_TYPE_NONE:
                    sb.append("NONE - no radio?");
                    break;

                case PHONE_TYPE_GSM:
                    sb.append("GSM  ");
                    if (LAC > 0 && CID > 0) {
                        if (nMCC > 0 && nMNC > 0) {
                            sb.append(nMCC).append(":").append(nMNC).append(" ");
                        }
                        sb.append(LAC).append(":").append(CID);
                        SSID = CID;
                        if (PSC >= 0 && PSC != Integer.MAX_VALUE) {
                            sb.append(":").append(PSC);
                        }
                    } else {
                        if (DBG) {
                            Log.w(TAG, "GSM: " + nMCC + ":" + nMNC + " " + LAC + ":" + CID);
                        }
                        sb.append("N/A");
                    }
                    break;

                case PHONE_TYPE_CDMA:
                    sb.append("CDMA ");
                    if (SID > 0 && NID > 0 && BID > 0) {
                        sb.append(SID).append(":").append(NID).append(":").append(BID);
                        if (BID < 1000) {
                            sb.append(" ");
                        }
                        SSID = BID;
                    } else {
                        if (DBG) {
                            Log.w(TAG, "CDMA: " + SID + ":" + NID + ":" + BID);
                        }
                        sb.append("N/A");
                    }
                    break;

                case PHONE_TYPE_SIP:
                    sb.append("SIP  ");
                    break;

                default:
                    sb.append("PhoneType ").append(mPhoneType);
                    break;
            }
            if ( SSID != -1 ) {
                String hexSSID;
                hexSSID = Integer.toHexString(SSID).toUpperCase(Locale.US);
                // Pads short IDs so that most fit four hex digits, e.g. BID 0x1A3 gives "0x01A3".
                // Only one zero is added, so 0xFF gives "0x0FF".
                if ( hexSSID.length() < 4 ) {
                    hexSSID = "0x0" + hexSSID;
                } else {
                    hexSSID = "0x" + hexSSID;
                }
                sb.append(" (").append(hexSSID).append(") ");
                // compass has four entries, so only sectorDigit 0..3 is looked up.
                if ( sectorDigit >= 0 && sectorDigit <= 3 ) {
                    sb.append(compass[sectorDigit]);
                } else {
                    sb.append("  ");
                }
                sb.append(" ");
                // passingSense of -1, 0 and 1 maps to "R", " " and "L". Other values print a blank
                // so the line keeps its width.
                if ( passingSense >= -1 && passingSense <= 1 ) {
                    sb.append(passing[passingSense + 1]);
                } else {
                    sb.append(" ");
                }

            }
            str1Saved = sb.toString();
        } else {
            // Without a fresh reading the previous text is reused. The row count and spinner still
            // update, which shows the display is alive.
            sb.append(str1Saved);
        }
        // Masking with 0x03 keeps the spinner index in 0..3 even after cCount wraps past
        // Integer.MAX_VALUE to negative values. The same pattern is used for every line's counter.
        sb.append(" (").append(cell_row_count).append(")").append(mSpinner[cCount++ & 0x03]);

        String text = sb.toString();
        txtMessage1.setText(text);
        if ( bLogFlag && DBG ) {
            Log.d("Line 1", text);
        }
    }

    @Contract(pure = true)
    private int dbmFromSignalStrengthI(int ASU) {
        int dbm;
        if (ASU == 99) {
            dbm = -120;
        }
        else {
            dbm = (ASU * 2) - 113;
        }
        return dbm;
    }

    private void showLine2( int mCellConnectionType ) {
        StringBuilder sb = new StringBuilder(64);

        switch (mCellConnectionType) {
            case PHONE_TYPE_NONE:
                sb.append("NONE - no radio?");
                break;

            case PHONE_TYPE_GSM:
                sb.append("GSM  ");
                // 99 signal strength with a BER of 99 or 0 is taken as no reading.
                if (gsmSignalStrength == 99 && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
                    sb.append("N/A");
                } else {
                    int dbm = dbmFromSignalStrengthI(gsmSignalStrength);
                    sb.append("dBm ").append(dbm).append(" BER ").append(gsmBitErrorRate);
                }
                break;

            case PHONE_TYPE_CDMA:
                sb.append("CDMA ");
                // Both values at or below their floors means no CDMA measurement is available.
                if (cdmaDbm <= -120 && cdmaEcio <= -160) {
                    sb.append("N/A");
                } else {
                    sb.append("dBm ");
                    // An extra space lines up two-digit values such as -85 with three-digit ones
                    // such as -105.
                    if (cdmaDbm > -100) {
                        sb.append(" ");
                    }
                    sb.append(cdmaDbm).append(" EcIo ");
                    // cdmaEcio is held in tenths of a dB. -75 prints as -7.5; when isInteger
                    // accepts the quotient, as for -70, it prints as -7 without a decimal part.
                    if (isInteger((double) cdmaEcio / 10)) {
                        sb.append((int) ((double) cdmaEcio / 10));
                    } else {
                        sb.append((double) cdmaEcio / 10);
                    }
                }
                break;

            case PHONE_TYPE_SIP:
                sb.append("SIP  ");
                break;

            default:
                sb.append("PhoneType ").append(mPhoneType);
                break;
        }
        sb.append(mSpinner[sCount++ & 0x03]);

        String text = sb.toString();
        txtMessage2.setText(text);
        // Saved so that showLine3 can log lines 2 and 3 together. showLine3 clears it, so
        // showLine2 has to run first for the pair to appear in the log.
        str2Saved = text;
    }


    private void showLine3( boolean bLogFlag ) {
        StringBuilder sb = new StringBuilder(64);

        // The first set channel wins: EARFCN, then UARFCN, then ARFCN with BSIC. -1 means unset.
        // Only when none is set is EvDo signal shown.
        if (mEarfcn >= 0) {
            sb.append("LTE EARFCN ").append(mEarfcn).append(" ");
        } else if (mUarfcn >= 0) {
            sb.append("WCDMA UARFCN ").append(mUarfcn).append(" ");
        } else if (mArfcn >= 0 && mBsic >= 0) {
            sb.append("GSM ARFCN ").append(mArfcn).append(" BSIC ").append(mBsic).append(" ");
        } else if (evdoDbm > -120 && evdoDbm != Integer.MAX_VALUE) {
            sb.append("EvDo dBm ");
            if (evdoDbm > -100) {
                sb.append(" ");
            }
            sb.append(evdoDbm).append(" ");
            if (evdoEcio != -1) {
                sb.append("EcIo ").append(evdoEcio).append(" ");
            }
            sb.append("SNR ");
            if (evdoSnr >= 0) {
                sb.append(" ");
            }
            sb.append(evdoSnr).append(" ");
        } else {
            sb.append("EVDo N/A --- ");
        }

        sb.append(decodeNetworkType(mNetworkType));

        if ( DBG ) {
            sb.append(" ").append(n1XRTT).append(b1XRTT);
            sb.append(" ").append(nEVDOA).append(bEVDOA);
            sb.append(" ").append(nEHRDP).append(bEHRDP);
            sb.append(" ").append(nLTE).append(bLTE);
        }

        sb.append(mSpinner[nCount++ & 0x03]);

        String text = sb.toString();
        txtMessage3.setText(text);
        if ( bLogFlag && DBG ) {
            Log.d("Line 2 & 3", str2Saved + " " + text);
        }
        str2Saved = "";

    }

    private void showLine4(boolean bLogFlag)
    {
        StringBuilder sb = new StringBuilder(64);

        // A network location type, when set, takes the place of the provider name.
        if (sNLT != null) {
            sb.append(sNLT.toUpperCase(Locale.US));
        } else {
            sb.append(mProvider.toUpperCase(Locale.US));
        }

        // Extra spaces after GPS or WiFi pad the shorter provider names so the coordinates start
        // in one column.
        if (bGpsFlag) {
            sb.append("  ");
        } else if ( bWiFiFlag ) {
            sb.append(" ");
        }

        sb.append(" ").append(mLatFormat.format(dLatitude));
        sb.append(" ").append(mLonFormat.format(dLongitude));

        // Altitude is shown only for GPS or fused fixes. The -1 initial value keeps it hidden
        // until a value is set.
        if ( (bGpsFlag || bFusedFlag ) && mAltitude >= 0)
        {
            sb.append(" h ").append(Math.round(mAltitude));
        }

        sb.append( mSpinner[gCount++ & 0x03] );

        String text = sb.toString();
        txtMessage4.setText(text);
        // str4Saved is only kept when it will be logged. showLine5 logs it together with line 5
        // and then clears it.
        if (bLogFlag && DBG) {
            str4Saved = text;
        }
    }

    private void showLine5(boolean bLogFlag) {
        StringBuilder sb = new StringBuilder(64);
        int iAccuracy, iBearing;

        if ( bLogFlag ) {
            // Accuracy and bearing are truncated to whole numbers. The padding keeps values under
            // 10 and under 100 right-aligned to three digits.
            iAccuracy = (int) mAccuracy;

            sb.append("acc ");
            if (iAccuracy < 10) {
                sb.append("  ");
            } else if (iAccuracy < 100) {
                sb.append(" ");
            }

            sb.append(iAccuracy);

            // Velocity and azimuth are shown only for GPS or fused providers.
            if ( bGpsFlag || bFusedFlag ) {
                sb.append(" vel ").append(mSpeedFormat.format(mSpeed));
                iBearing = (int) mBearing;

                sb.append(" azi ");
                if (iBearing < 10) {
                    sb.append("  ");
                } else if (iBearing < 100) {
                    sb.append(" ");
                }
                sb.append(iBearing);
            }
            str5Saved = sb.toString();
        } else {
            sb.append(str5Saved);
        }

        // The satellite count is only appended once line 5 has had real content saved, so it never
        // stands alone on an empty line.
        if ( (str5Saved.length() > 0) && (nSatellites > 0 || xSatellites > 0)) {
            sb.append(" Sat ").append(xSatellites).append("/").append(nSatellites);
        }

        sb.append(mSpinner[fCount++ & 0x03]);

        String text = sb.toString();
        txtMessage5.setText(text);
        if ( bLogFlag && DBG) {
            // The dR value is added only to the logged text, after the display has been set.
            text += " (dR " + (int) dShift + ")";
            Log.d("Line 4 & 5", str4Saved + " " + text);
        }
        str4Saved = "";

    }

}
