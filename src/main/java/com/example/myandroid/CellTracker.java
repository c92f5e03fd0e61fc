package com.example.myandroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import org.jetbrains.annotations.Contract;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT;
import static android.telephony.TelephonyManager.NETWORK_TYPE_CDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EDGE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A;
import static android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GPRS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_GSM;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP;
import static android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IDEN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_IWLAN;
import static android.telephony.TelephonyManager.NETWORK_TYPE_LTE;
import static android.telephony.TelephonyManager.NETWORK_TYPE_TD_SCDMA;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UMTS;
import static android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN;
import static android.telephony.TelephonyManager.PHONE_TYPE_CDMA;
import static android.telephony.TelephonyManager.PHONE_TYPE_GSM;
import static android.telephony.TelephonyManager.PHONE_TYPE_NONE;
import static android.telephony.TelephonyManager.PHONE_TYPE_SIP;

/**
 * An activity that displays a Google map with a marker (pin) to
 * indicate a cell base station and one, perhaps more,
 * circles to indicate a probability.
 * <p>
 * Map activity that follows location updates and asks for runtime permissions. It also installs a
 * process-wide crash handler that writes a crash file and then exits.
 * <p>
 * Activity that tracks cellular identities and signal readings together with GPS status. It fills
 * its fields from CellInfo lists, reflected SignalStrength accessors and GPS status events.
 * Activity that keeps the current serving cell's identity, channel and signal values in fields.
 * Each processCellInfo overload overwrites them from one CellInfo entry.
 * <p>
 * My Variable sectorDigit identifies sector with 1 2 or 3, else 0
 * -- For CDMA and LTE, (BID and CID resp) we have logic for guessing sectorDigit
 */
public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Network MNC recorded after the last operator refresh in the GSM branch of
     * onCellLocationChanged. Because it is stored after getRegisteredInfo runs, it holds the
     * refreshed value. -1 means no refresh has happened in that branch yet.
     */
    private int nMNCold = -1;
    /**
     * True when getPhoneType found a GSM phone. onSignalStrengthsChanged combines it with
     * SignalStrength.isGsm to label a reading GSM, LTE, CDMA or ???, and that label is used only
     * in logging.
     */
    private boolean bPhoneGsmFlag = false;
    /**
     * Result of the last SignalStrength.isGsm call, which is true for both GSM and LTE readings.
     */
    private boolean bIsGsmOrLte = false;
    private boolean bIsLteOld = false;
    // Old base station identity
    private int xSIDold = 0;
    private int xNIDold = 0;
    private int xBIDold = 0;
    private int sectorDigit;
    /**
     * Sector of the previous cell. It is compared with sectorDigit to get passingSense and then
     * updated at the end of each accepted location change.
     */
    private int sectorDigitOld;
    private int passingSense = 0;
    /**
     * Bits of the cell or base id that hold the sector, set next to each sector guess. Two ids
     * that differ only inside these bits are treated as the same site when passingSense is worked
     * out.
     */
    private int mMask;
    // Old serving cell id
    private int xLACold = 0;
    private int xCIDold = 0;

    // LTE properties
    private int mMCC = -1;
    /**
     * Last data connection state from onDataConnectionStateChanged. onDataActivity only includes
     * it in its log lines.
     */
    private int mConnectionState = 0;

    /**
     * Stays null until setupCellFile opens a file. A write failure in writeCellString and every
     * closeCellFile set it back to null, and every writer checks it before writing.
     */
    private FileOutputStream dataCellOut = null;  // Output file stream

    // Reflected methods used to read the LTE TAC and CI from a CDMA cell
    // location on older Android versions.
    // ********************************************************
    private Method mGetLteCellId = null;
    private Method mGetLteTac = null;
    // ********************************************************

    private SignalStrength oldSignalStrengths = null;
    /**
     * Works like oldSignalStrengths above, but for the legacy cell location. A new object that
     * equals the stored one is ignored, so a repeated notification neither redraws the lines nor
     * writes a row.
     */
    private CellLocation oldCellLocation = null;

    /**
     * Body of the mGetAllCellInfos runnable, which the signal callback, touches, onResume and the
     * dim task post with a delay. It polls getAllCellInfo and hands the list on as a full
     * snapshot. It then clears bWaitingCellInfos so the next trigger may post again; without that
     * reset no further poll would ever be scheduled.
     */
    private void insideGetAllCellInfos() {
        // Delayed request for all cell infos
        final String TAG = "mGetAllCellInfos";
        List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();

        if (DBG) {
            Log.w(TAG, "!!! getAllCellInfo");
        }
        // true marks the list as a complete poll. On N and later processCellInfos first clears the
        // stored ids, so cells that are no longer reported do not linger in the lines or the CSV
        // rows.
        processCellInfos(cellInfos, true);
        bWaitingCellInfos = false;
    }  // end insideGetAllCellInfos

    /**
     * Receives telephony events once startUpListeners registers it for data connection, cell
     * location, signal strength and cell info changes; shutDown removes it with LISTEN_NONE. Every
     * callback writes the activity's shared fields directly and then redraws lines or writes rows
     * from them.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

        @Override
        public void onCellLocationChanged(CellLocation cellLocation) {
            int xCID;
            String TAG = "onCellLocationChanged";
            int xLAC;
            int xPSC;
            int phoneType;

            super.onCellLocationChanged(cellLocation);
            if (cellLocation == null) {
                if (DBG) {
                    Log.w(TAG, "Null cellLocation?");
                } // end if (DBG)
                if (bDebugFlag) {writeCellString("// " + TAG + " Null cellLocations\n"); }
            } else {
                if (cellLocation.equals(oldCellLocation)) {
                    if (DBG) {Log.w(TAG, "Ignoring repeated cell location " + cellLocation); }
                } else {
                    // Cleared so that an MMAP position from the previous cell is neither drawn nor
                    // logged for this one before the new lookup answers.
                    dMmapLongitude = 0.0; dMmapLatitude = 0.0; mmapAccuracy = 0;  // MMap lat, lon
                    if (DBG) {
                        Log.v(TAG, "CellLocation:     " + cellLocation);
                    } // end if (DBG) ;
                    oldCellLocation = cellLocation;
                    // The cell time and the row time share one timestamp, so c_dt in the BASE row
                    // written below is 0.
                    cTime = mTime = System.currentTimeMillis();
                    // MAX_VALUE marks the raw base coordinates as unreported. Only the CDMA branch
                    // fills them, so a GSM location shows no base position.
                    bsLatRaw = bsLonRaw = Integer.MAX_VALUE;
                    bBaseCoordinateFlag = false;
                    bBaseCoordinateFixed = bBaseCoordinateOracle = false;
                    if (cellLocation instanceof GsmCellLocation) {
                        phoneType = TelephonyManager.PHONE_TYPE_GSM;
                        GsmCellLocation gsmCL = (GsmCellLocation) cellLocation;
                        if (DBG) {Log.v(TAG, "GsmCellLocation: " + gsmCL);}
                        if (bDebugFlag) {writeCellString("// (GSM) " + TAG + " " + gsmCL + "\n");}
                        xCID = gsmCL.getCid();
                        // Integer.MAX_VALUE is the platform's value for unknown. -1 is used
                        // instead, so the > 0 tests below reject it.
                        if (xCID == Integer.MAX_VALUE) {xCID = -1;}
                        xLAC = gsmCL.getLac();
                        if (xLAC == Integer.MAX_VALUE) {xLAC = -1;}
                        xPSC = gsmCL.getPsc();
                        if (xPSC == Integer.MAX_VALUE) {xPSC = -1;}
                        // phoneType 4 is the code this class uses for LTE ids elsewhere (makeID,
                        // requestMmapLocation, showOverlayD). Here a valid PSC is enough to select
                        // it, which routes the sector guess through guessSectorDigit_lte with the
                        // PSC in the PCI slot.
                        if (xPSC != -1) {phoneType = 4;}  // A valid PSC selects type 4
                        SID = NID = BID = 0;
                        if (phoneType == 4) {
                            // guessSectorDigit_lte does not set mMask, so the same-site test below
                            // uses the mask left by the previous GSM or CDMA guess.
                            sectorDigit = guessSectorDigit_lte(xCID, xPSC);
                        } else { sectorDigit = guessSectorDigit_gsm(xCID);
                        }  // end if (phoneType == 4)
                        // passingSense only compares sectors within one area. A new LAC means a
                        // different area, so the direction is cleared.
                        if (xLAC != xLACold) {passingSense = 0; }
                        else {
                            if (sectorDigit > 0) {
                                if (xCID != xCIDold) {
                                    // XOR keeps the bits that changed, and masking off the sector
                                    // bits leaves zero only when the two ids differ just in the
                                    // sector. Example with mMask 0xF: 0x1231 ^ 0x1232 = 0x3, and
                                    // 0x3 & ~0xF = 0, so the step counts. With mMask 0 any change
                                    // gives passingSense 0.
                                    if (((xCIDold ^ xCID) & ~mMask) == 0) {
                                        passingSense = sectorDigit - sectorDigitOld;
                                        // Folds the sector difference into -1..1, treating sectors
                                        // 1, 2 and 3 as a ring. Old 3 to new 1 gives -2 + 3 = 1;
                                        // old 1 to new 3 gives 2 - 3 = -1; old 1 to new 2 stays 1.
                                        if (passingSense < -1) {passingSense += 3;}
                                        else {
                                            if (passingSense > 1) {passingSense -= 3; }
                                        } // end if (passingSense < -1) else
                                    } else {passingSense = 0; }
                                }  // end if (xCID != xCIDold) and its inner if
                            } else {passingSense = 0;} // end if (sectorDigit > 0) else
                        } // end if (xLAC == xLACold) else
                        // MCC/MNC preference for the lookup: the cell-info pair (mMCC/mMNC) first,
                        // then the registered network (nMCC/nMNC), then the SIM (sMCC/sMNC).
                        if ((xLAC > 0) && (xCID > 0)) {
                            if ((mMCC > 0) && (mMNC > 0)) {
                                requestMmapLocation(mMCC, mMNC, xLAC, xCID, TelephonyManager.PHONE_TYPE_GSM);
                            } else { if ((nMCC > 0) && (nMNC > 0)) {
                                requestMmapLocation(nMCC, nMNC, xLAC, xCID, TelephonyManager.PHONE_TYPE_GSM);
                            } else { requestMmapLocation(sMCC, sMNC, xLAC, xCID, TelephonyManager.PHONE_TYPE_GSM);
                            }
                            }  // end if ((nMCC > 0) && (nMNC > 0)) else
                        } else {
                            // No usable GSM LAC and CID. The lookup falls back to the LTE TAC and
                            // CI left by the last cell info list, sent as type 4 with the same
                            // MCC/MNC preference.
                            if ((TAC > 0) && (CI > 0)) {
                                if (DBG) {
                                    Log.e(TAG, "Using LTE cell location " + TAC + ":" + CI + " instead of GSM");
                                } // end if (DBG)
                                if ((mMCC > 0) && (mMNC > 0)) {
                                    requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
                                } else {
                                    if ((nMCC > 0) && (nMNC > 0)) {
                                        requestMmapLocation(nMCC, nMNC, TAC, CI, 4);
                                    } else { requestMmapLocation(sMCC, sMNC, TAC, CI, 4); }
                                }  // end if ((nMCC > 0) && (nMNC > 0)) else
                            } // end if ((TAC > 0) && (CI > 0))
                        } // end if ((xLAC > 0) && (xCID > 0)) else
                        // Operator strings are re-read only when the MNC or LAC changes. The old
                        // values are stored after the call, so the next comparison uses the
                        // refreshed MNC.
                        if ((nMNC != nMNCold) || (xLAC != xLACold)) {
                            getRegisteredInfo();
                            nMNCold = nMNC;
                            xLACold = xLAC;
                        }
                        if (xCID != xCIDold) {xCIDold = xCID; }
                        if (sectorDigit != sectorDigitOld) {sectorDigitOld = sectorDigit;}
                        // Before N this legacy location is the source of LAC, CID and PSC. From N
                        // on this branch leaves them to the cell info handlers and only shows
                        // them.
                        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) &&
                                ((xLAC > 0) && (xCID > 0))) {
                            LAC = xLAC;
                            CID = xCID;
                            PSC = xPSC;
                        } // end if ((xLAC > 0) && (xCID > 0))
                        mCellConnectionType = TelephonyManager.PHONE_TYPE_GSM;
                    } else {
                        if (cellLocation instanceof CdmaCellLocation) {
                            phoneType = TelephonyManager.PHONE_TYPE_CDMA;
                            CdmaCellLocation cdmaCL = (CdmaCellLocation) cellLocation;
                            int xBID;
                            int xNID;
                            int xSID;
                            if (DBG) {Log.v(TAG, "CdmaCellLocation: " + cdmaCL);}
                            if (bDebugFlag) {writeCellString("// (CDMA) " + TAG + " " + cdmaCL + "\n"); }
                            xBID = cdmaCL.getBaseStationId();
                            xNID = cdmaCL.getNetworkId();
                            xSID = cdmaCL.getSystemId();
                            // Raw base coordinates in quarter seconds as the CDMA location reports
                            // them. convertLatLong at the end of this branch interprets, looks up
                            // or rebuilds them.
                            bsLatRaw = cdmaCL.getBaseStationLatitude();
                            bsLonRaw = cdmaCL.getBaseStationLongitude();
                            // ********************************************************
                            // Use the reflected methods to try to read LTE TAC and CI.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // A failing invoke is only logged. TAC and CI then keep the values
                                // from earlier updates.
                                try {
                                    if (mGetLteTac != null) {
                                        TAC = (int) mGetLteTac.invoke(cdmaCL);
                                    } // end if (mGetLteTac != null)
                                    if (mGetLteCellId != null) {
                                        CI = (int) mGetLteCellId.invoke(cdmaCL);
                                    } // end if (mGetLteCellId != null)
                                    if ((mGetLteTac != null) && (mGetLteCellId != null) && DBG) {
                                        Log.w(TAG, "TAC: " + TAC + " CI: " + CI);
                                    } // end if ((mGetLteTac != null) && (mGetLteCellId != null) && DBG)
                                } catch (Exception ex) {
                                    Log.e(TAG, "LTE methods TAC or CI", ex);
                                } // end try block
                            } // end if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                            // ********************************************************
                            LAC = 0;
                            CID = 0;
                            PSC = -1;
                            // Also sets mMask, chosen from the carrier guess, for the same-site
                            // test below.
                            sectorDigit = guessSectorDigit_cdma(xSID, xBID);
                            if ((xSID != xSIDold) || (xNID != xNIDold)) {passingSense = 0; }
                            else {
                                if (sectorDigit > 0) {
                                    if (xBID != xBIDold) {
                                        // Same site test as in the GSM branch, here on the BID,
                                        // with the mask from guessSectorDigit_cdma. For example,
                                        // with mask 0xF00 the ids 0x1203 and 0x1103 differ only in
                                        // the sector digit.
                                        if (((xBIDold ^ xBID) & ~mMask) == 0) {
                                            passingSense = sectorDigit - sectorDigitOld;
                                            if (passingSense < -1) {passingSense += 3; }
                                            else {
                                                if (passingSense > 1) {
                                                    passingSense -= 3;
                                                } // end if (passingSense > 1)
                                            } // end if (passingSense < -1) else
                                        } else {passingSense = 0; }
                                    } // end if (xBID != xBIDold) and its inner if
                                } else {passingSense = 0;} // end if (sectorDigit > 0) else
                            } // end if ((xSID == xSIDold) && (xNID == xNIDold)) else
                            // For CDMA the MNC slot of the lookup carries the SID and the LAC slot
                            // the NID, which matches makeIdentity's CDMA form SID:NID:BID.
                            if ((xSID > 0) && (xNID > 0) && (xBID > 0)) {
                                if (mMCC > 0) {requestMmapLocation(mMCC, xSID, xNID, xBID, TelephonyManager.PHONE_TYPE_CDMA); }
                                else {
                                    if (nMCC > 0) {requestMmapLocation(nMCC, xSID, xNID, xBID, TelephonyManager.PHONE_TYPE_CDMA); }
                                    else {requestMmapLocation(sMCC, xSID, xNID, xBID, TelephonyManager.PHONE_TYPE_CDMA); }
                                } // end if (mMCC > 0) ... if (nMCC > 0) ... else
                            } else {
                                // Same LTE fallback as in the GSM branch, used when the CDMA ids
                                // are not all positive.
                                if ((TAC > 0) && (CI > 0)) {
                                    if (DBG) {Log.e(TAG,
                                            "Using LTE cell location " + TAC + ":" + CI + " instead of CDMA");
                                    } // end if (DBG)
                                    if ((mMCC > 0) && (mMNC > 0)) {
                                        requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
                                    } else {
                                        if ((nMCC > 0) && (nMNC > 0)) {requestMmapLocation(nMCC, nMNC, TAC, CI, 4); }
                                        else {requestMmapLocation(sMCC, sMNC, TAC, CI, 4); }
                                    } // end if ((nMCC > 0) && (nMNC > 0)) ... else
                                } // end if ((TAC > 0) && (CI > 0))
                            } // end if ((xSID > 0) && (xNID > 0) && (xBID > 0)) else
                            // The operator info is refreshed only when the system or network
                            // changes. A new BID within the same SID and NID keeps the cached
                            // strings.
                            if ((xSID != xSIDold) || (xNID != xNIDold)) {
                                getRegisteredInfo();
                                xSIDold = xSID;
                                xNIDold = xNID;
                            }  // end if ((xSID != xSIDold) || (xNID != xNIDold))
                            if (xBID != xBIDold) {xBIDold = xBID;}
                            if (sectorDigit != sectorDigitOld) {sectorDigitOld = sectorDigit;}
                            mCellConnectionType = TelephonyManager.PHONE_TYPE_CDMA;
                            // The ids are copied only when SID and BID are positive, so an
                            // unreported value keeps the last good id for makeID and the table
                            // lookup.
                            if ((xSID > 0) && (xBID > 0) && (xBID > 0)) {
                                SID = xSID;
                                NID = xNID;
                                BID = xBID;
                            } // end if ((xSID > 0) && (xBID > 0) && (xBID > 0))
                            // After the ids are stored, so a base without coordinates is looked up
                            // in the table under its own SID, NID and BID.
                            convertLatLong(bsLatRaw, bsLonRaw);
                        } else {
                            // Neither known subclass: all ids are cleared and the method returns
                            // early, skipping the line redraws, the map and the CSV row.
                            Log.e(TAG, "not GSM or CDMA class " + cellLocation.getClass());
                            Log.e(TAG, "not an instance of CdmaCellLocation or GsmCellLocation " +
                                    cellLocation);
                            if (bDebugFlag) {writeCellString("// " + TAG + " " + cellLocation + "\n"); }
                            LAC = CID = 0;
                            PSC = -1;
                            SID = NID = BID = 0;
                            if (DBG) {Log.e(TAG, "CDMA reset: " + SID + ":" + NID + ":" + BID); }
                            mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;
                            if (DBG) {writeCellString("// ERROR: " + TAG + " " + cellLocation + "\n"); }
                            return;
                        } // end if (cellLocation instanceof CdmaCellLocation) else
                    } // end if (cellLocation instanceof GsmCellLocation) else ... else
                    showLine1(true, mCellConnectionType);
                    showLine6(TelephonyManager.PHONE_TYPE_CDMA);
                    String ID = null;
                    // A marker label is built only when a base position exists; showBaseOnMap
                    // removes the marker otherwise.
                    if (bBaseCoordinateFlag) {ID = makeID(phoneType); }
                    showBaseOnMap(bBaseCoordinateFlag, sectorDigit, ID);
                    if (bCellWriteFlag && (dataCellOut != null)) {writeCellRow(Reason.BASE); }
                } // end if (cellLocation.equals(oldCellLocation)) ... else
            } // end if (cellLocation == null) ... else
        }  // end public void onCellLocationChanged(CellLocation cellLocation)

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrengths) {
            boolean newIsLte;
            String sType;
            int gsmSS;
            String TAG = "onSigStrChanged";
            super.onSignalStrengthsChanged(signalStrengths);
            if (signalStrengths == null) {if (DBG) {Log.w(TAG, "signalStrenghts null"); } }
            else {
                // isGsm is true for GSM and LTE readings. Combined with bPhoneGsmFlag it gives the
                // label used only in logging.
                bIsGsmOrLte = signalStrengths.isGsm();
                if (bIsGsmOrLte) {
                    if (bPhoneGsmFlag) {sType = "GSM"; }
                    else {sType = "LTE"; } // end if (bPhoneGsmFlag) else
                } else {  // CDMA or EVDO
                    if (bPhoneGsmFlag) {sType = "???" ; }
                    else {sType = "CDMA"; } // end if (bPhoneGsmFlag) ... else
                } // end if (bIsGsmOrLte)...else
                // SignalStrength.equals compares the readings, so a repeated callback with the
                // same values is dropped before any timestamp or row changes.
                if (signalStrengths.equals(oldSignalStrengths))
                { if (DBG) { Log.w(TAG, "Ignoring repeated " + signalStrengths); } }
                else {
                    if (DBG) {Log.v(TAG, signalStrengths.toString() + " " + sType); }
                    oldSignalStrengths = signalStrengths;
                    if (bDebugFlag) {writeCellString("// " + TAG + " " + signalStrengths + "\n"); }
                    sTime = mTime = System.currentTimeMillis();
                    gsmSS = signalStrengths.getGsmSignalStrength();
                    // 99 is the unknown value for ASU strength and bit error rate. Negative and
                    // MAX_VALUE readings are mapped to it, so showLine2 and makeRow need to test
                    // only one value.
                    if ((gsmSS == Integer.MAX_VALUE) || (gsmSS < 0)) {gsmSS = 99; }
                    gsmSignalStrength = gsmSS;
                    gsmSS = signalStrengths.getGsmBitErrorRate();
                    if ((gsmSS == Integer.MAX_VALUE) || (gsmSS < 0)) {gsmSS = 99; }
                    gsmBitErrorRate = gsmSS;
                    cdmaDbm = signalStrengths.getCdmaDbm();
                    cdmaEcio = signalStrengths.getCdmaEcio();
                    evdoDbm = signalStrengths.getEvdoDbm();
                    evdoSnr = signalStrengths.getEvdoSnr();
                    if (evdoSnr == Integer.MAX_VALUE) {evdoSnr = -1; }
                    evdoEcio = signalStrengths.getEvdoEcio();
                    // Fills mSignalStrength, mRSRP, mRSRQ, mRSSNR and mCQI from the hidden
                    // SignalStrength getters resolved by getByReflection.
                    extractSignalStrengthLteSS(signalStrengths);
                    // bIsLte follows the last data network type from onDataConnectionStateChanged
                    // or getRegisteredInfo, not the contents of this signal object.
                    newIsLte = (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
                    if (newIsLte != bIsLte) {if (DBG) {
                        Log.w(TAG, "bIsLte " + bIsLte + " (NetworkType)");
                    }
                    } // end if (newIsLte != bIsLte)
                    bIsLte = newIsLte;
                    showLine1(false, mCellConnectionType);
                    showLine2(mCellConnectionType);
                    showLine3(true);
                    if (bIsLte) {
                        showLine10();
                        showLine11(false, false, false);
                    }
                    else if (bIsLteOld)
                    { showLine10();
                        showLine11(false, false, false);
                    } // End if (bIsLte) ...
                    if (bCellWriteFlag && (dataCellOut != null)) {
                        writeCellRow(Reason.SSI); }
                    bIsLteOld = bIsLte;
                    // Only one poll may be pending. bWaitingCellInfos is set here and cleared by
                    // insideGetAllCellInfos or onPause.
                    if ((bIsLte && bGetAllCellInfoFlag)) {
                        if (!bWaitingCellInfos) {mHandler.removeCallbacks(mGetAllCellInfos);
                            if (mSpeed > 2.0f) { }
                            int mInterval = 30;   // Interval in seconds
                            // Request cell info in 30 seconds = 1000*mInterval
                            mHandler.postDelayed(mGetAllCellInfos, 1000 * mInterval);
                            if (DBG) {
                                Log.i(TAG, "Posting call to mGetAllCellInfos from "
                                        + TAG + " " + mInterval + " sec");
                            }  // end if (DBG)
                            bWaitingCellInfos = true;
                        }  // end if (!bWaitingCellInfos)
                        if (bRequestUpdateFlag) {
                            // Asks the platform to deliver a fresh cell location to
                            // onCellLocationChanged.
                            CellLocation.requestLocationUpdate();
                        } // end if (bRequestUpdateFlag)
                    } // end if ((bIsLte && bGetAllCellInfoFlag))
                }  // end if (signalStrengths.equals(oldSignalStrengths)) ... else
            } // end if (signalStrengths == null) ... else
        } // end of public void onSignalStrengthsChanged(SignalStrength signalStrengths)

        // A pushed cell info list goes through the same path as a poll, but with
        // getAllCellInfoFlag false, so the stored ids are not cleared first.
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfos) {
            final String TAG = "onCellInfoChanged";
            if (cellInfos == null) {
                if (DBG) {Log.w(TAG, "Null cellInfos"); }  // end if (DBG)
                if (bDebugFlag) {writeCellString("// " + TAG + " Null cellInfos\n"); }
            } else {if (DBG) {Log.w(TAG, "Info for " + cellInfos.size() + " cells"); }
                processCellInfos(cellInfos, false);
            } // end if (cellInfos == null) ... else
        } // end of public void onCellInfoChanged(List<CellInfo> cellInfos) {

        // Picks a ToneGenerator tone for connect and disconnect events of four data network types.
        // It returns -1 when sound is off and 0 for any other state or type. makeToast plays a
        // tone only for values above 0, so both of those mean silence.
        @Contract(pure = true)
        private int notifyConnection(int state, int nType) {
            int nTone = 0;

            if (!bSoundFlag) {nTone = -1; }
            else {
                if (state == TelephonyManager.DATA_CONNECTED) {
                    switch (nType) {
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            nTone = 6;
                            break;
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                            nTone = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            nTone = 91;
                            break;
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                            nTone = 90;
                            break;
                    } // end switch (nType)
                } else {  // Not TelephonyManager.DATA_CONNECTED
                    if (state == TelephonyManager.DATA_DISCONNECTED) {
                        switch (nType) {
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                nTone = 4;
                                break;
                            case TelephonyManager.NETWORK_TYPE_1xRTT:
                                nTone = 1;
                                break;
                            case TelephonyManager.NETWORK_TYPE_LTE:
                                nTone = 86;
                                break;
                            case TelephonyManager.NETWORK_TYPE_EHRPD:
                                nTone = 94;
                                break;
                        } // end switch (nType)
                    }  // end if (state == TelephonyManager.DATA_DISCONNECTED)
                } // end if (state == TelephonyManager.DATA_CONNECTED) ... else
            } // end if (!bSoundFlag) ... else
            return (nTone);
        } // end private int notifyConnection(int state, int nType)

        // Only logs the traffic direction together with the current connection state; both
        // branches of each inner test log the same text.
        @Override
        public void onDataActivity(int direction) {
            final String TAG = "onDataActivity";

            switch (direction) {
                case TelephonyManager.DATA_ACTIVITY_IN: {
                    final String[] dd = {"DATA_ACTIVITY_IN ", "0"};
                    dd[1] = Integer.toString(mConnectionState);
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED)
                    {if (DBG) {Log.i(TAG, dd[0] + dd[1]); }
                    } else {if (DBG) { Log.i(TAG, dd[0] + dd[1]); } } // end if ()
                    break;
                } // end case TelephonyManager.DATA_ACTIVITY_IN

                case TelephonyManager.DATA_ACTIVITY_OUT: {
                    final String[] dd = {"DATA_ACTIVITY_OUT ", "0"};
                    dd[1] = Integer.toString(mConnectionState);
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED)
                    {if (DBG) {Log.i(TAG, dd[0] + dd[1]); }
                    } else {if (DBG) { Log.i(TAG, dd[0] + dd[1]); } } // end if ()
                    break;
                } // end case TelephonyManager.DATA_ACTIVITY_OUT
                case TelephonyManager.DATA_ACTIVITY_NONE: {
                    final String[] dd = {"DATA_ACTIVITY_NONE ", "0"};
                    dd[1] = Integer.toString(mConnectionState);
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED)
                    {if (DBG) {Log.i(TAG, dd[0] + dd[1]); }
                    } else {if (DBG) { Log.i(TAG, dd[0] + dd[1]); } } // end if ()
                    break;
                } // end case TelephonyManager.DATA_ACTIVITY_NONE
                case TelephonyManager.DATA_ACTIVITY_INOUT: {
                    final String[] dd = {"DATA_ACTIVITY_INOUT ", "0"};
                    dd[1] = Integer.toString(mConnectionState);
                    if (mConnectionState == TelephonyManager.DATA_CONNECTED)
                    {if (DBG) {Log.i(TAG, dd[0] + dd[1]); }
                    } else {if (DBG) { Log.i(TAG, dd[0] + dd[1]); } } // end if ()
                    break;
                } // end case TelephonyManager.DATA_ACTIVITY_INOUT

            }  // end switch () ...
        } // end public void onDataActivity(int direction)

        @Override
        public void onDataConnectionStateChanged(int state, int nType) {
            String TAG = "onDataConnectionState";
            int nTone = -1;
            super.onDataConnectionStateChanged(state, nType);
            // nTime feeds the n_dt column. mTime is the row time, so n_dt in the DATA row written
            // below is 0.
            nTime = mTime = System.currentTimeMillis();
            mNetworkType = nType;
            mConnectionState = state;

            String debugstr = "DATA " + decodeConnectionState(state) + " "
                    + decodeNetworkType(nType);
            if (bSoundFlag) {nTone = notifyConnection(state, nType); }
            makeToast(debugstr, Toast.LENGTH_LONG, nTone);
            if (DBG) {Log.i(TAG, debugstr); }
            if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {mSignalStrength = mRSRP = mRSRQ = mRSSNR = mCQI = -1; }
            else {bIsLte = true; } // end if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) else
            if (bCellWriteFlag && (dataCellOut != null)) {writeCellRow(Reason.DATA); }
            showLine3(true);
            showLine10();
            showLine11(true, false, false);
        }  // end of public void onDataConnectionStateChanged(int state, int nType)
    };  // end mPhoneStateListener


    /**
     * Debug switch. It is static, so it survives activity recreation in the same process.
     * onMenuVersion toggles it from the fourth click on, and onCreate turns bDebugFlag off
     * whenever it is false.
     */
    private static boolean DBG = false;
    /**
     * Cleared when the user denies a location permission.
     */
    private static boolean bUseLocationFlag = true;
    private static boolean bLogWriteFlag = true;
    /**
     * While false, READ_PHONE_STATE is neither requested nor marked granted.
     */
    private static boolean bReadPhoneStateFlag = false;
    private static boolean bCoarseLocationPermissionGranted = false;
    private static boolean bPhoneStatePermissionGranted = false;
    /**
     * Counts entries into the crash handler, so an exception raised inside the handler exits at
     * once instead of recursing.
     */
    private static int exceptionCount = 0;
    /**
     * When true, timing advance circles are kept in the markDarr ring of 256 instead of each one
     * replacing the last.
     */
    private static boolean bCircleTracks = true;

    /**
     * Name of the crash file last opened; the crash handler writes it into the cell log.
     */
    private String outCrashFilename;
    /**
     * Result of checkGooglePlayServices in onCreate. The marker overlays are drawn only while it
     * is true.
     */
    private boolean bGooglePlayFlag = false;
    /**
     * True when the last location came from the network provider.
     */
    private boolean bNetworkFlag = false;
    private double mAltitude = -1.0;

    private String mProvider = "none";
    /**
     * Last accepted GPS or fused position, used as the origin of the small-move filter in
     * analyzeLocation.
     */
    private double dLatitudeOld = 0.0;
    private double dLongitudeOld = 0.0;
    /**
     * Next slot in markDarr to fill; it wraps from 255 to 0.
     */
    int circleIndex = 0;

    // Writes the exception chain to a crash file, then exits; a second exception exits at once
    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler =
            (thread, ex) -> {

                String TAG = "Unhandled exception";
                // exceptionCount is static and only grows, so any second uncaught exception in the
                // process exits at once without writing another file.
                if (exceptionCount++ > 0) {
                    Runtime.getRuntime().exit(0);
                }
                try {
                    // setupCrashFile returns early without write permission or while a crash file
                    // is already open. writeCrashString still logs each piece in that case.
                    setupCrashFile("crash");
                    writeCrashString("CellTracker " + versionInfo() + "\n\n");
                    Throwable currentException = ex;
                    // Walks the cause chain. The first entry is labelled Exception and every later
                    // one Caused by, each followed by one line per stack frame in the form
                    // file:line>> method().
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

                // Notes the crash in the cell log; writeCellString does nothing when no file is
                // open.
                if (bCellWriteFlag && dataCellOut != null)
                    writeCellString("// Uncaught Exception " + ex +
                            " wrote to " + outCrashFilename + "\n");

                // exitApp writes an EXIT row, closes both logs, saves the preferences and, since
                // no message is passed, exits at once.
                exitApp(null, Reason.EXIT);
            };

    private View.OnLongClickListener mLongClickFirstListener = this::onLongClickFirst;

    private View.OnLongClickListener mLongClickLastListener = this::onLongClickLast;


    /**
     * Listener for the platform LocationManager, registered for the GPS and network providers only
     * while bNewLocationFlag is false. It reads the provider extras and then filters: a location
     * that is neither GPS nor fused is dropped while the last accepted one was GPS or fused and is
     * less than 200 s old.
     */
    private LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            boolean gpsFlag;
            boolean fusedFlag;

            // This local mProvider hides the field of the same name; analyzeLocation sets the
            // field later.
            String mProvider = location.getProvider();
            String TAG = "onLocationChanged";
            String LL = "(Location Listener)";

            // Cleared every time, so showLine4 and makeRow fall back to the provider name unless
            // these extras name a network location type.
            sNLT = null;
            Bundle extras = location.getExtras();
            if (extras != null) {
                int nExt = extras.size();
                if (nExt > 0) {
                    Log.i(TAG, "EXTRA BUNDLE for " + mProvider + " " + extras + " size " + nExt + " keySet " + extras.keySet());
                    String sTravel = extras.getString("travelState");
                    if (sTravel != null)
                        Log.i(TAG, "travelState " + sTravel + " " + LL);
                    // getInt returns 0 when the key is missing, so a location without a satellites
                    // extra resets the used-satellite count.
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
            gpsFlag = (mProvider.compareTo("gps") == 0);
            fusedFlag = (mProvider.compareTo("fused") == 0);

            // other providers are ignored for a while after a gps or fused update
            if ((gpsFlag || fusedFlag) || !(bGpsFlag || bFusedFlag) || mTime >= gTime + 200000) {
                // These flags are set before analyzeLocation, which recomputes them from the
                // provider name anyway. The window in the test above runs from gTime, the time of
                // the last analyzed location: a network location 150 s after a GPS one is skipped,
                // one 250 s after passes.
                bGpsFlag = gpsFlag;
                bFusedFlag = fusedFlag;
                analyzeLocation(TAG, location);
            } else {
                if (DBG) Log.v(TAG, "Ignoring location update soon after update");
            }
        }

        // Only logs. -1 satellites means the extras carried no entries.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            String TAG = "onStatusChanged";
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

        // Any provider turning off clears the shown position, the origin of the move filter and
        // all the location values, so the next location starts fresh. gTime 0 also makes the g_dt
        // column 0.
        @Override
        public void onProviderDisabled(String provider) {
            String TAG = "onProviderDisabled";
            if (DBG) Log.i(TAG, provider + " disabled");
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
    /**
     * Value placed in the MMAP request. writeMmapData overwrites it for each phone type before it
     * is written.
     */
    int mmap_n3 = 4;

    /**
     * Endpoint of the binary MMAP cell lookup performed by fetchMmapLocation.
     */
    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    /**
     * Builds the UI and wiring in an order the later steps rely on. Saved state is recovered
     * before the map is requested, so onMapReady uses the restored zoom and map type. mHandler
     * exists before anything posts to it, and permissions are requested before managers are used.
     * It installs the crash handler, resolves the hidden platform members and checks Play
     * services. Listeners and log files start later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        String TAG = "onCreate";
        if (DBG) Log.i(TAG, "******************************************** onCreate");
        if (DBG) Log.i(TAG, "in [onCreate()]... " + savedInstanceState);
        // Without DBG the raw debug lines in the cell file are forced off, matching the hidden
        // Debug menu item.
        if (!DBG) bDebugFlag = false;
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            recoverInstanceState(savedInstanceState);
        setContentView(R.layout.main);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later and sets gMap; until then gMap is null.
        mapFragment.getMapAsync(this);
        mPrefs = getPreferences(MODE_PRIVATE);
        mHandler = new Handler();
        if (DBG) Log.d(TAG, "PackageName " + getPackageName());
        getPermissions();
        initializetxt();
        setupManagers();
        getDeviceInfo();
        // Null when the theme provides no action bar.
        actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        findViewById(R.id.txt_message_1).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_2).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_3).setOnLongClickListener(mLongClickFirstListener);
        findViewById(R.id.txt_message_9).setOnLongClickListener(mLongClickLastListener);
        findViewById(R.id.txt_message_10).setOnLongClickListener(mLongClickLastListener);
        findViewById(R.id.txt_message_11).setOnLongClickListener(mLongClickLastListener);

        // Keeps the screen on; the brightness is then managed by setupScreenBright and the dim
        // task rather than the system timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView();
        // Fused location needs both the client and the request; onStart connects the client.
        if (bNewLocationFlag) {
            createGoogleApiClient();
            createLocationRequest();
        }
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
        // false asks for the lookups without verbose logging.
        getByReflection(false);
        bGooglePlayFlag = checkGooglePlayServices();
        if (!bGooglePlayFlag) {
        }
        // Allocated once per activity instance; markDarr is an instance field, so a recreated
        // activity allocates its own ring.
        if (bCircleTracks && markDarr == null) {
            markDarr = new Circle[256];
            for (int k = 0; k < 256; k++)
                markDarr[k] = null;
            circleIndex = 0;
        }
    }

    /**
     * Returns true only when Play services report SUCCESS. Otherwise it logs the error and, when
     * the user can resolve it, shows the platform's resolution dialog. The version lookup in the
     * success branch is for logging only.
     */
    private boolean checkGooglePlayServices() {
        String TAG = "GooglePlayServices";
        boolean bAvailable = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int status = apiAvailability.isGooglePlayServicesAvailable(getBaseContext());
        if (DBG) Log.v(TAG, "status " + status);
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
                int version = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
                if (DBG) Log.v(TAG, "version " + version);
            } catch (Exception ex) {
                Log.e(TAG, "Exception " + ex);
            }
            bAvailable = true;
        }
        return bAvailable;
    }

    /**
     * Maps the two view flags to a map type: satellite with terrain gives MAP_TYPE_SATELLITE,
     * satellite alone MAP_TYPE_HYBRID, terrain alone MAP_TYPE_TERRAIN and neither MAP_TYPE_NORMAL.
     */
    @Contract(pure = true)
    private int googleMapCode(boolean bSatellite, boolean bTerrain) {
        if (bSatellite)
            return bTerrain ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_HYBRID;
        return bTerrain ? GoogleMap.MAP_TYPE_TERRAIN : GoogleMap.MAP_TYPE_NORMAL;
    }

    /**
     * Goes through ContextCompat, so the same check works on releases before M.
     */
    private int checkMyPermission(String str) {
        return ContextCompat.checkSelfPermission(this, str);
    }

    /**
     * Stores the map and applies the UI settings, the saved map type and the zoom, then centres on
     * the last known position; recenterPoint skips 0,0. The location layer needs fine location,
     * and when that is granted later onRequestPermissionsResult enables it.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        String TAG = "onMapReady";
        gMap = googleMap;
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
        // The app's own handler toasts the position and recentres on it; returning true consumes
        // the click.
        gMap.setOnMyLocationButtonClickListener(this::myLocationButtonListener);
        // mZoom comes from the preferences or the saved bundle, both read before the map was
        // requested.
        gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
        recenterPoint(TAG, dLatitude, dLongitude);
        // Circle tags carry the label and coordinates set in showOverlayBC and showOverlayD.
        // Removed circles get a null tag.
        gMap.setOnCircleClickListener(circle -> makeToast((String) circle.getTag(), Toast.LENGTH_LONG, -1));
    }

    /**
     * Collects the permissions not yet granted for the enabled features and asks for all of them
     * in one request with code 0. Permissions already granted set their static flag at once.
     * Before M all permissions come from the manifest at install, so the flags are set directly.
     */
    private void getPermissions() {
        String TAG = "getPermissions";
        if (DBG) Log.v(TAG, "in getPermissions()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Room for five names, though at most four checks run; the array is trimmed before the
            // request.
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
                // copyOf drops the unused trailing slots, so only the needed names are requested.
                if (nPermissions < sPermissions.length)
                    sPermissions = Arrays.copyOf(sPermissions, nPermissions);
                if (DBG) {
                    for (String sPermission : sPermissions)
                        Log.w(TAG, sPermission);
                }
                requestPermissions(sPermissions, 0);
            }
        } else {
            if (bUseLocationFlag) bFineLocationPermissionGranted = true;
            if (bUseLocationFlag) bCoarseLocationPermissionGranted = true;
            if (bLogWriteFlag) bWritePermissionGranted = true;
            if (bReadPhoneStateFlag) bPhoneStatePermissionGranted = true;
        }
    }

    /**
     * Handles the answer to getPermissions, request code 0, entry by entry. A grant sets the
     * matching flag and starts what depended on it: fine location builds the managers and the
     * fused client and enables the map's location layer, and storage opens the log files. A denial
     * turns the feature flag off and toasts the reason.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        String TAG = "onRequestPermitResult";
        if (DBG) Log.w(TAG, "in onRequestPermissionsResult(...) (" + requestCode + ")");
        if (requestCode != 0) {
            Log.e(TAG, "Unexpected requestCode " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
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
                    bUseLocationFlag = false;
                    str = "You must grant ACCESS_COARSE_LOCATION permission to get coarse location";
                    Log.e(TAG, str);
                    makeToast(str, Toast.LENGTH_LONG, -1);
                    break;
                case "android.permission.ACCESS_FINE_LOCATION":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "ACCESS_FINE_LOCATION Permission granted (" + i + ")");
                        bFineLocationPermissionGranted = true;
                        // onCreate may already have built the managers; setupManagers only creates
                        // the missing ones.
                        setupManagers();
                        if (bNewLocationFlag) {
                            createGoogleApiClient();
                            createLocationRequest();
                            // Called directly instead of waiting for the client to connect, so
                            // location updates are requested right after the grant.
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
                    makeToast(str, Toast.LENGTH_LONG, -1);
                    break;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (DBG) Log.w(TAG, "WRITE_EXTERNAL_STORAGE permission granted (" + i + ")");
                        bWritePermissionGranted = true;
                        setupLogFiles();
                        break;
                    }
                    bLogWriteFlag = false;
                    str = "You should grant WRITE_EXTERNAL_STORAGE permission to write log files";
                    Log.e(TAG, str);
                    makeToast(str, Toast.LENGTH_LONG, -1);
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
                    makeToast(str, Toast.LENGTH_LONG, -1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Enables the delayed getAllCellInfo polls scheduled on touch, resume, screen dimming and LTE
     * signal updates.
     */
    private static boolean bGetAllCellInfoFlag = true;

    /**
     * Reseeded on every makeRandomColor call, so the same id always yields the same colour.
     */
    private Random mRandom = new Random();
    /**
     * Time of the last long-click dimming. setupScreenBright leaves the screen dark for 1 s after
     * it, and the dim task resets it to 0.
     */
    private long mLongClickTime = 0;
    /**
     * Last distance computed by analyzeLocation or showOverlayD, in metres; debug logs show it as
     * dR.
     */
    private double dShift;

    private ActionBar actionBar;
    /**
     * Hidden or newer platform members resolved once by getByReflection. A null entry means the
     * lookup failed, and every caller skips it.
     */
    private Method mTimeStampTypeToString = null;

    private Method mGetNetworkTypeName = null;
    private Method mGetNetworkClass = null;

    private Method mGetLteSS = null;
    private Method mGetLteRsrp = null;
    private Method mGetLteRsrq = null;
    private Method mGetLteRssnr = null;
    private Method mGetLteCqi = null;

    private Method mGetArfcn = null;
    private Method mGetBsic = null;

    private Method mGetEarfcn = null;

    /**
     * Private fields of the CellSignalStrength classes read by the extractSignalStrength
     * overloads; getByReflection makes them accessible.
     */
    private Field fSignalStrength = null;
    private Field fRsrp = null;
    private Field fRsrq = null;
    private Field fRssnr = null;
    private Field fCqi = null;
    private Field fLteTimingAdvance = null;

    private Field fGsmSignalStrength = null;
    private Field fGsmBitErrorRate = null;
    private Field fGsmTimingAdvance = null;

    private Field fWcdmaSignalStrength = null;
    private Field fWcdmaBitErrorRate = null;

    /**
     * Looks up hidden or newer platform methods and fields by name and stores them in fields that
     * stay null when not found. Each group sits in its own try, so a missing name skips only the
     * rest of that group. For example, if getLteRsrq is absent, the RSSNR, CQI and TD-SCDMA
     * getters stay null while the LTE field group still resolves.
     */
    private void getByReflection(boolean bVerboseMark){
        final String TAG = "getByReflection";

        if(!DBG) bVerboseMark=false;

        try {
            mGetLteSS = SignalStrength.class.getDeclaredMethod("getLteSignalStrength");
            if(bVerboseMark) Log.v(TAG, mGetLteSS.toString());
            mGetLteRsrp = SignalStrength.class.getDeclaredMethod("getLteRsrp");
            if(bVerboseMark) Log.v(TAG, mGetLteRsrp.toString());
            mGetLteRsrq = SignalStrength.class.getDeclaredMethod("getLteRsrq");
            if(bVerboseMark) Log.v(TAG, mGetLteRsrq.toString());
            mGetLteRssnr = SignalStrength.class.getDeclaredMethod("getLteRssnr");
            if(bVerboseMark) Log.v(TAG, mGetLteRssnr.toString());
            mGetLteCqi = SignalStrength.class.getDeclaredMethod("getLteCqi");
            if(bVerboseMark) Log.v(TAG, mGetLteCqi.toString());
            mGetTdScdmaDbm = SignalStrength.class.getDeclaredMethod("getTdScdmaDbm");
            if(bVerboseMark) Log.v(TAG, mGetTdScdmaDbm.toString());

        } catch (Exception e) {
            Log.e(TAG, "Exception SignalStrength class", e );
        }

        try {
            // setAccessible is needed before Field.get can read these private fields.
            fSignalStrength = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            fSignalStrength.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fSignalStrength.toString());
            fRsrp = CellSignalStrengthLte.class.getDeclaredField("mRsrp");
            fRsrp.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fRsrp.toString());
            fRsrq = CellSignalStrengthLte.class.getDeclaredField("mRsrq");
            fRsrq.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fRsrq.toString());
            fRssnr = CellSignalStrengthLte.class.getDeclaredField("mRssnr");
            fRssnr.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fRssnr.toString());
            fCqi = CellSignalStrengthLte.class.getDeclaredField("mCqi");
            fCqi.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fCqi.toString());
            fLteTimingAdvance = CellSignalStrengthLte.class.getDeclaredField("mTimingAdvance");
            fLteTimingAdvance.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fLteTimingAdvance.toString());


        } catch (Exception e) {
            Log.e(TAG, "Exception CellSignalStrengthLte class", e );
        }

        try {
            fGsmSignalStrength = CellSignalStrengthGsm.class.getDeclaredField("mSignalStrength");
            fGsmSignalStrength.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fGsmSignalStrength.toString());
            fGsmBitErrorRate = CellSignalStrengthGsm.class.getDeclaredField("mBitErrorRate");
            fGsmBitErrorRate.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, fGsmBitErrorRate.toString());
            //API 24
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fGsmTimingAdvance = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                fGsmTimingAdvance.setAccessible(true);
                if(bVerboseMark) Log.v(TAG, fGsmTimingAdvance.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception CellSignalStrengthGsm class", e );
        }

        // API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                fWcdmaSignalStrength = CellSignalStrengthWcdma.class.getDeclaredField("mSignalStrength");
                fWcdmaSignalStrength.setAccessible(true);
                if(bVerboseMark) Log.v(TAG, fWcdmaSignalStrength.toString());
                fWcdmaBitErrorRate = CellSignalStrengthWcdma.class.getDeclaredField("mBitErrorRate");
                fWcdmaBitErrorRate.setAccessible(true);
                if(bVerboseMark) Log.v(TAG, fWcdmaBitErrorRate.toString());

            } catch (Exception e) {
                Log.e(TAG, "Exception CellSignalStrengthWcdma class", e );
            }
        }

        // Only before LOLLIPOP; onCellLocationChanged uses these two to read the LTE TAC and CI
        // from a CDMA location.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            try {
                mGetLteCellId = CdmaCellLocation.class.getDeclaredMethod("getLteCellId");
                if(bVerboseMark) Log.v(TAG, mGetLteCellId.toString());
            } catch (Exception e) {
                Log.e(TAG, "Exception CdmaCellLocation class", e);
            }
            try {
                mGetLteTac = CdmaCellLocation.class.getDeclaredMethod("getLteTac");
                if(bVerboseMark) Log.v(TAG, mGetLteTac.toString());
            } catch (Exception e) {
                Log.e(TAG, "Exception CdmaCellLocation class", e);
            }
        }

        try {
            mGetNetworkClass = TelephonyManager.class.getDeclaredMethod( "getNetworkClass", int.class );
            if(bVerboseMark) Log.v(TAG, mGetNetworkClass.toString());
            mGetNetworkTypeName = TelephonyManager.class.getDeclaredMethod( "getNetworkTypeName", int.class );
            if(bVerboseMark) Log.v(TAG, mGetNetworkTypeName.toString());
            mGetCurrentPhoneType = TelephonyManager.class.getDeclaredMethod( "getCurrentPhoneType"
            );
            if(bVerboseMark) Log.v(TAG, mGetCurrentPhoneType.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception TelephonyManager class", e );
        }

        try {
            mGetTimeStampType = CellInfo.class.getDeclaredMethod( "getTimeStampType" );
            if(bVerboseMark) Log.v(TAG, mGetTimeStampType.toString());

            // timeStampTypeToString is not public, so it is made accessible before it is invoked.
            mTimeStampTypeToString = CellInfo.class.getDeclaredMethod( "timeStampTypeToString", int.class );
            mTimeStampTypeToString.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, mTimeStampTypeToString.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception CellInfo class", e );
        }

        // From N on, processCellInfo calls getArfcn, getBsic, getEarfcn and getUarfcn directly, so
        // these handles serve M. Whether any of them exists also decides whether makeRow fills the
        // ARFCN and BSIC columns.
        try {
            //API 23

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mGetArfcn = CellIdentityGsm.class.getDeclaredMethod("getArfcn");
                if(bVerboseMark) Log.v(TAG, mGetArfcn.toString());

                mGetBsic = CellIdentityGsm.class.getDeclaredMethod("getBsic");
                if(bVerboseMark) Log.v(TAG, mGetBsic.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception CellIdentityGsm class", e );
        }

        try {
            //API 23

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mGetEarfcn = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if(bVerboseMark) Log.v(TAG, mGetEarfcn.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception CellIdentityLte class", e );
        }

        try {
            //API 23

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mGetUarfcn = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if(bVerboseMark) Log.v(TAG, mGetUarfcn.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception CellIdentityWcdma class", e );
        }


    }

    /**
     * Reusable option objects; each show method updates one of them and adds a new marker or
     * circle from it.
     */
    MarkerOptions markerA = new MarkerOptions();
    MarkerOptions markerB = new MarkerOptions();
    /**
     * Markers and circles currently on the map; null when not shown.
     */
    Marker  markB = null;
    CircleOptions markerC = new CircleOptions();    // Standard accuracy circles
    Circle markC = null;
    CircleOptions markerD = new CircleOptions();    // CID circles
    Circle markD = null;

    /**
     * Ring of up to 256 timing circles, filled at circleIndex.
     */
    Circle[] markDarr = null;

    /**
     * Position, cell and timing advance of the last drawn timing circle. showOverlayD skips a new
     * circle for the same cell and TA until the phone has moved 20 m. removeOverlayD and
     * removeAllCircles reset these values.
     */
    double oldLat = 0;
    double oldLng = 0;

    int oldCid = -1;
    int oldTimingAdvance = -1;

    /**
     * Quarter seconds to degrees. One degree is 3600 * 4 = 14400 quarter seconds, and 14400 * 625
     * / 9 = 1000000, which divided by 1e6 gives 1.0. The integer division drops the remainder
     * first, so 1 gives 625 / 9 = 69, that is 0.000069 degrees. At the range limit 2592000 * 625 =
     * 1620000000 still fits in an int.
     */
    private double quartSecToDecDegrees( int quartSec ) {
        return  (quartSec*625/9)/1000000.0;
    }

    /**
     * Inverse conversion, rounded to the nearest quarter second: 1.5 degrees * 4 * 3600 = 21600.
     */
    private int decDegreesToQuartSec( double decDegrees ) {
        return (int)Math.round((decDegrees * 4) * 3600);
    }

    /**
     * Replaces the base station marker at the given position. Direction 1, 2 or 3 selects a
     * rotated icon, and any other value the plain one. The title is the cell label from makeID,
     * and the snippet shows the coordinates.
     */
    private void showOverlayA(double latitude, double longitude, String label, int direction) {
        final String TAG = "showOverlayA";

        if (bGooglePlayFlag) {

            String sLatLong = "(" + makeStringFromLatLong(latitude, longitude) + ")";
            LatLng currentLatLng = new LatLng(latitude, longitude);

            // Only one base marker exists at a time.
            if (markA != null) removeOverlayA();

            markerA.position(currentLatLng);
            // center at a point
            markerA.anchor(0.5f, 0.5f);
            markerA.title(label);
            markerA.snippet(sLatLong);

            switch(direction) {
                case 1:
                    markerA.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_030));
                    break;
                case 2:
                    markerA.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_150));
                    break;
                case 3:
                    markerA.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small_270));
                    break;
                default:
                    markerA.icon(BitmapDescriptorFactory.fromResource(R.drawable.circlered_small));
            }
            markA = gMap.addMarker(markerA);

            if (DBG)
                Log.i(TAG, label + " " + latitude + " " + longitude + " direction " + direction);
        }
    }

    /**
     * Draws the MMAP result as a marker plus a clickable circle whose radius is the reported
     * accuracy in metres; both replace the previous pair. The fill colour comes from the cell id
     * with alpha 0x40, so a given cell keeps its colour across lookups.
     */
    private void showOverlayBC(double latitude, double longitude, String label, int direction, int accuracy, int CID) {
        final String TAG = "showOverlayBC";

        int aColor;

        if (bGooglePlayFlag) {

            String sLatLong = "(" + makeStringFromLatLong(latitude,longitude) + ")";
            LatLng currentLatLng = new LatLng(latitude, longitude);

            if ((markB != null) || (markC != null)) removeOverlayBC();

            markerB.position(currentLatLng);
            // correct center at a point
            markerB.anchor(0.5f,0.5f);
            markerB.title(label);
            markerB.snippet(sLatLong);

            switch(direction) {
                case 1:
                    markerB.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_030));
                    break;
                case 2:
                    markerB.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_150));
                    break;
                case 3:
                    markerB.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_270));
                    break;
                default:
                    markerB.icon(BitmapDescriptorFactory.fromResource(R.drawable.cat_favicon_transparent));
            }
            markB = gMap.addMarker(markerB);


            if (DBG)
                Log.i(TAG, label + " " + latitude + " " + longitude
                        + " direction " + direction + " accuracy " + accuracy);

            aColor = makeRandomColor(CID,0x40);

            markerC.center(currentLatLng);
            markerC.radius(accuracy);
            // Stroke colour 0 is fully transparent, leaving only the fill.
            markerC.strokeColor(0x0);
            markerC.fillColor(aColor);
            markerC.clickable(true);

            markC = gMap.addCircle(markerC);
            // The tag is the text the circle click listener in onMapReady toasts.
            markC.setTag(label + "\n" + sLatLong);

        }
    }

    /**
     * Seeds the shared Random with the id and draws a 24-bit RGB value below 0x1000000, then puts
     * the opacity into the top byte: opacity 0x40 gives 0x40RRGGBB. The same id and opacity always
     * give the same colour.
     */
    int makeRandomColor(long ID, int opacity) {
        mRandom.setSeed(ID);
        int aColor = mRandom.nextInt(0x1000000);
        aColor = aColor | (opacity << 24);
        return aColor;
    }

    /**
     * Draws a ring around the phone whose radius estimates the distance to the serving cell from
     * the timing advance. Nothing is drawn when the location accuracy is worse than 25 m, or when
     * the cell and TA match the last circle and the phone moved less than 20 m. In tracking mode
     * circles are kept in a ring of 256; otherwise each circle replaces the previous one.
     */
    private void showOverlayD(double latitude, double longitude, int timingAdvance
            , String label, int CID, int type) {

        // Distance per timing advance step, in metres, for each technology.
        final float GsmTimingStep = 554;     // m
        final float LteTimingStep = 78;      // m
        final float WcdmaTimingStep = 117f;  // m

        float timingStep = LteTimingStep;
        float radius;
        int aColor = 0x80808080;   // semi-transparent grey
        int opacity = 0x80;
        LatLng currentLatLng = new LatLng(latitude,longitude);

        // An unknown accuracy of -1 is below 25 and passes.
        if (mAccuracy > 25) return;

        // same cell and timing advance: skip until moved at least 20 m
        if((timingAdvance == oldTimingAdvance) && (CID == oldCid)) {
            dShift = earthDistance(oldLat,oldLng,latitude,longitude);
            if(dShift < 20) return;
        }

        if (!bCircleTracks) {
            if (markD != null) removeOverlayD();
        }

        // Any other type keeps the LTE step and the grey colour. Colours use CID/0x10, so ids that
        // differ only in their last hex digit share a colour.
        switch(type) {
            case TelephonyManager.PHONE_TYPE_GSM:
                timingStep = GsmTimingStep;
                aColor =  makeRandomColor(CID/0x10,opacity);
                break;
            case 4:
                timingStep = LteTimingStep;
                aColor =  makeRandomColor(CID/0x10,opacity);
                break;
            case 5:
                timingStep = WcdmaTimingStep;
                aColor =  makeRandomColor(CID/0x10,opacity);
                break;
        }

        // TA 0 still gets one step. Otherwise the radius is TA * 2 * step; LTE TA 5, for example,
        // gives 5 * 2 * 78 = 780 m.
        if (timingAdvance == 0) {
            radius = timingStep;
        } else {
            radius = timingAdvance*2*timingStep;
        }

        markerD.center(currentLatLng);
        markerD.radius(radius);
        markerD.strokeColor(aColor);
        markerD.clickable(true);
        // A larger TA is drawn lower, so inner rings stay on top of outer ones.
        markerD.zIndex(128-timingAdvance);

        markD = gMap.addCircle(markerD);

        markD.setTag(label + "\nTA " + timingAdvance + ": " + (int) radius + " m");

        if (bCircleTracks && markDarr!=null) {
            // Reusing a slot removes the circle it held, so at most 256 stay on the map.
            if (markDarr[circleIndex] != null) {
                markDarr[circleIndex].setTag(null);
                markDarr[circleIndex].remove();
            }

            markDarr[circleIndex] = markD;

            circleIndex += 1;
            if (circleIndex >= 256) circleIndex = 0;
        }

        oldLat = latitude;
        oldLng = longitude;
        oldCid = CID;
        oldTimingAdvance = timingAdvance;
    }

    /**
     * Removes every timing circle (the ring in tracking mode, otherwise the single circle) and
     * resets the last-circle state, so the duplicate test in showOverlayD does not suppress the
     * next circle.
     */
    public void removeAllCircles() {
        if (bCircleTracks && markDarr != null) {
            for (int k = 0; k < 256; k++) {
                if (markDarr[k] != null) {
                    markDarr[k].setTag(null);
                    markDarr[k].remove();
                    markDarr[k] = null;
                }
            }
        } else if (markD != null)
            markD.remove();

        circleIndex = 0;
        markD = null;
        oldLng = 0;
        oldLat = 0;
        oldCid = -1;
        oldTimingAdvance = -1;

    }

    // Dim screen after timeout
    private void insideScreenDimTask() {

        // Body of screenDimTask, which runs 60 s after setupScreenBright. It drops the brightness
        // to the minimum while keeping the screen on, clears the long-click time, and schedules a
        // 30 s cell info poll when none is pending.
        final String TAG = "screenDimTaskRun";
        int mInterval = 30;

        final WindowManager.LayoutParams lp =  getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // BRIGHTNESS_OVERRIDE_OFF puts the window at its darkest level, and FLAG_KEEP_SCREEN_ON
        // stays set, so the display dims but does not turn off.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        getWindow().setAttributes(lp);

        // reset long click
        mLongClickTime = 0;

        if (DBG) Log.i(TAG, "Screen dimmed");

        if(bGetAllCellInfoFlag) {
            if(!bWaitingCellInfos) {
                mHandler.removeCallbacks(this.mGetAllCellInfos);
                if(mSpeed > 2) {
                    mInterval = 30;
                }
                mHandler.postDelayed(this.mGetAllCellInfos, 1000 * mInterval);
                if (DBG) Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " "
                        + mInterval + " sec");
                bWaitingCellInfos = true;
            }
            if (bRequestUpdateFlag) {
                CellLocation.requestLocationUpdate();
            }
        }
    }

    /**
     * Restores the user's brightness and restarts the 60 s dim timer. It does nothing within 1 s
     * of a long-click dimming, so the touch events of that same long click do not undo it.
     */
    private void setupScreenBright() {
        final String TAG = "setupScreenBright";
        final int mInterval = 60;
        // Example: a long click at time T sets mLongClickTime to T; a touch at T + 400 ms is
        // ignored here, while one at T + 1200 ms brightens the screen.
        if ((mLongClickTime <= 0) || (System.currentTimeMillis() >= mLongClickTime + 1000)) {

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);

            // Removing the task first keeps only one dim task pending.
            mHandler.removeCallbacks(screenDimTask);
            mHandler.postDelayed(screenDimTask, 1000 * mInterval);

            if (DBG)
                Log.i(TAG, "Screen dimmer timer set for " + mInterval + " sec");
        }

    }

    /**
     * getMyLocation is null until the map's location layer has a position; in that case only an
     * error is logged and the camera stays put.
     */
    public boolean myLocationButtonListener() {
        String TAG = "myLocationButton";
        final Location location = gMap.getMyLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String sLatLong = "(" + makeStringFromLatLong(latitude, longitude) + ")";
            makeToast(sLatLong, Toast.LENGTH_LONG, 0);
            if (DBG) Log.w(TAG, sLatLong);
            recenterPoint(TAG,latitude,longitude);
        } else {
            Log.e(TAG, "Location is null");
        }

        return true;
    }

    /**
     * Toggles the action bar; returning true consumes the long click.
     */
    final boolean onLongClickFirst(View v) {
        final String TAG = "LongClickFirstListener";

        if (DBG) Log.i(TAG, "actionBar.isShowing " + actionBar.isShowing());
        if (actionBar.isShowing()) {
            actionBar.hide();
        }
        else {
            actionBar.show();
        }

        return true;
    }

    /**
     * Dims the screen to brightness 0 and cancels the pending dim task, so it stays dark until a
     * later touch calls setupScreenBright. Recording mLongClickTime makes that touch wait at least
     * 1 s.
     */
    final boolean onLongClickLast(View v) {
        final String TAG = "mLongClickLastListener";

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0;
        getWindow().setAttributes(lp);

        mHandler.removeCallbacks(screenDimTask);

        mLongClickTime = System.currentTimeMillis();

        if (DBG) Log.i(TAG, "Screen Dimmed");

        return true;
    }

  /**
   * Set when WRITE_EXTERNAL_STORAGE is granted; every setup*File method returns false without it.
   */
  private static boolean	       bWritePermissionGranted = false;
  /**
   * When true, every accepted touch (at most one per second) sends a HEAD request through doPing.
   */
  private static boolean	       bPingOnTouchFlag = true;

  /**
   * Cached storage root and app folders, filled on first use by makeAppDir and makeSubDir.
   */
  public static File		       fExternalStorage;
  public static File		       fAppDir;
  public static File		       fCrashDir;

  private static final String[]	compass = {"  ", "SW", "NW", "E "};

  private TelephonyManager	mTelephonyManager = null;

  private String		mNetworkCountryCode = "";

  /**
   * SIM MCC from parseOperator; -1 until the SIM operator has been parsed.
   */
  private int			sMCC = -1;
  
  /**
   * Event time of the last touch event of any kind, used for the one-second touch debounce.
   */
  private long			mTouchTime = 0;

  private ConnectivityManager	mConnectivityManager = null;
  
  /**
   * Last data network type; NETWORK_TYPE_UNKNOWN until a data connection event or operator refresh
   * reports one.
   */
  private int			mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

  /**
   * Rows in the current cell file. setupCellFile resets it, and it drives the 3333-row rollover.
   */
  private int			cell_row_count = 0;

  private String		outCellFilename;

  private File			cellFile;
  private File			gpsFile;
  private File			crashFile;

  /**
   * Hidden getCurrentPhoneType, preferred by getPhoneType when it was found.
   */
  private Method		mGetCurrentPhoneType = null;

  /**
   * Base station marker; null while hidden.
   */
  Marker			markA = null;


  /**
   * Sees every touch before the views do. When at least 1 s has passed since the previous touch
   * event, it writes a TOUCH row, optionally pings, brightens the screen and schedules a cell info
   * poll in 2 s. The event is always passed on to the views.
   */
  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    final String TAG = "dispatchTouchEvent";
    float x = ev.getX();
    float y = ev.getY();
    long mTime = ev.getEventTime();
    // mTouchTime is updated on every event, moves included, so a continuous drag triggers the work
    // only at its start: events 300 ms apart never leave a 1 s gap.
    if ((mTouchTime == 0) || (mTime > mTouchTime + 1000)) {
      if (DBG) Log.v(TAG, "touch at x "+x+" y "+y+" t "+mTime);
      if ((bCellWriteFlag) && (dataCellOut != null)) {
	writeCellRow(Reason.TOUCH);
      }
      if (bPingOnTouchFlag) doPing();
      
      setupScreenBright();
      
      if (bGetAllCellInfoFlag) {
	if (!bWaitingCellInfos) {
	  mHandler.removeCallbacks(mGetAllCellInfos);
	  mHandler.postDelayed(mGetAllCellInfos, 2000);
	  if (DBG) Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG+ " 2 sec");
	  bWaitingCellInfos = true;
	}
	if (bRequestUpdateFlag){
	  CellLocation.requestLocationUpdate();
	}
      }
    }
    mTouchTime = mTime;
    return super.dispatchTouchEvent(ev);
  };
 
  /**
   * Sends a HEAD request on an AsyncTask; only the response code is logged.
   */
  private void doPing() {
    final String pingURL = "http://www.google.com/";
    UrlPinger mPinger = new UrlPinger();
    mPinger.execute(pingURL);
  }
   
  /**
   * Timestamp for file names in yyyyMMdd_kkmmss form. kk counts hours 1 to 24, so the midnight
   * hour reads 24.
   */
  private String makeStringFromTime() {
    long mTime = System.currentTimeMillis();
    final String fStrng = "yyyyMMdd_kkmmss";
    SimpleDateFormat formatter = new SimpleDateFormat(fStrng, Locale.getDefault());
    String fileTimeString = formatter.format(mTime);
    return fileTimeString;
  }

  /**
   * Timestamp with milliseconds in the default locale, used in the GPS log lines.
   */
  private String makeStringFromTime(long mTime) {
    final String fStrng = "yyyy-MM-dd kk:mm:ss.SSS";
    SimpleDateFormat formatter = new SimpleDateFormat(fStrng, Locale.getDefault());
    String currentTimeString = formatter.format(mTime);
    return currentTimeString;
  }
              
  /**
   * Returns the CellTracker folder under external storage, creating it if needed, or null when it
   * still is not a directory. The storage root is cached in fExternalStorage.
   */
  public static File makeAppDir() {
    final String TAG = "makeAppDir";
    if (fExternalStorage == null) {
      fExternalStorage = Environment.getExternalStorageDirectory();
    }
    if (DBG) Log.v(TAG, "ExternalStorage "+fExternalStorage);
    
    String dirPath = fExternalStorage.getAbsolutePath();
    if (DBG) Log.v(TAG, "dirPath "+dirPath);

    String dirName = dirPath + File.separator + "CellTracker";
    if (DBG) Log.v(TAG, "dirName "+dirName);
    
    File fDir = new File(dirName);
    
    if (fDir.exists()) {
      if (DBG) Log.v(TAG, "OK, folder exists "+fDir);
    } else {
      if (fDir.mkdirs()) {
	Log.i(TAG, "Made new directory "+dirName);
      } else {
        Log.e(TAG, "Failed to make directory "+dirName);
      }
    }
    if (!fDir.isDirectory()) {
      Log.e(TAG, dirName+" is not a directory");
      fDir = null;
    }
    return fDir;
  }
                   
  /**
   * Returns CellTracker/<subDirName>, creating it if needed, or null when the app folder or the
   * sub folder cannot be made. The crash, cell and gps folders are named after their file
   * prefixes.
   */
  private static File makeSubDir(String subDirName) {
    final String TAG = "makeSubDir";
    if (fAppDir == null) {
      fAppDir = makeAppDir();
    }

    if (fAppDir == null) {
      return null;
    }

    String dirName = fExternalStorage.getAbsolutePath() + File.separator + "CellTracker" + File.separator + subDirName;
    File fDir = new File(dirName);
    
    if (fDir.exists()) {
      if (DBG) Log.v(TAG, "OK, folder exists "+fDir);
    } else {
      if (fDir.mkdirs()) {
	Log.i(TAG, "Made new directory "+dirName);
      } else {
        Log.e(TAG, "Failed to make directory "+dirName);
      }
    }

    if (!fDir.isDirectory()) {
      Log.e(TAG, dirName+" is not a directory");
      fDir = null;
    }
    return fDir;                  
  }
                                                       
  /**
   * Opens a new crash file named <prefix>_<time>.txt in the folder of the same name. It returns
   * false without write permission, while a crash file is already open, or when the folder or file
   * cannot be made; writeCrashString then only logs.
   */
  private boolean setupCrashFile(String sCrashFilename) {
    final String TAG = "setupCrashFile";
    boolean bStatus = false;
    if (!bWritePermissionGranted) return bStatus;

    if (dataCrashOut != null) return bStatus;
    
    outCrashFilename = sCrashFilename+"_" + makeStringFromTime()+".txt";
    if (DBG) Log.w(TAG, "Will write to " + outCrashFilename);
    if (fCrashDir == null) {
      fCrashDir = makeSubDir(sCrashFilename);
    }
    if (fCrashDir == null) return bStatus;
    
    crashFile = new File(fCrashDir, outCrashFilename);
    try {
      dataCrashOut = new FileOutputStream(crashFile);
      bStatus = true;
    } catch (IOException ex) {
      dataCrashOut = null;
      Log.e(TAG, "Unable to open " + outCrashFilename, ex);
    }
    return bStatus;
  }
                                                                             
  /**
   * Opens a new cell CSV file, resets the row count and writes the header from makeCellHeadline.
   * It returns false when not permitted, already open or on failure, and a failed header write
   * closes the file again.
   */
  private boolean setupCellFile(String sCellFilename) {
    final String TAG = "setupCellFile";
    boolean bStatus = false;
    if (!bWritePermissionGranted) return bStatus;
    
    if (dataCellOut != null) return bStatus;

    if (DBG) Log.d(TAG, "in [setupCellFile()]...");
    
    outCellFilename = sCellFilename+"_"+ makeStringFromTime() + ".csv";
    if (fCellDir == null) {
      fCellDir = makeSubDir(sCellFilename);
    }
    if (fCellDir == null) return bStatus;

    cellFile = new File(fCellDir, outCellFilename);
    try {
      dataCellOut = new FileOutputStream(cellFile);
      if (DBG) Log.d(TAG, "Opened: " + fCellDir + File.separator + outCellFilename);
    } catch (IOException ex) {
      dataCellOut = null;
      Log.e(TAG, "Unable to open " + sCellFilename, ex);
      return bStatus;
    }
    	
    cell_row_count = 0;
    if (bCellWriteFlag && (dataCellOut != null)) {
      String str = makeCellHeadline();
      if (!writeCellString(str)) {
	closeCellFile();
	return bStatus;
      }
    }
    return true;
      
  }
  
  /**
   * Opens a new GPS text log and resets its row count, with the same guards as setupCellFile but
   * no header line.
   */
  private boolean setupGpsFile(String sGpsFilename) {
    final String TAG = "setupGpsFile";
    boolean bStatus = false;
    if (!bWritePermissionGranted) return bStatus;

    if (dataGpsOut != null) return bStatus;
    if (DBG) Log.d(TAG, "in [setupGpsFile()]...");
    outGpsFilename = sGpsFilename+"_"+makeStringFromTime() + ".txt";
    if (fGpsDir == null) {
      fGpsDir = makeSubDir(sGpsFilename);
    }
    if (fGpsDir == null) return bStatus;
    
    gpsFile = new File(fGpsDir,outGpsFilename);
    try {
      dataGpsOut = new FileOutputStream(gpsFile);
      if (DBG) Log.d(TAG, "Opened: " + fGpsDir + File.separator + outGpsFilename);
    } catch (IOException ex) {
      dataGpsOut = null;
      Log.e(TAG, "Unable to open " + sGpsFilename, ex);
      return bStatus;
    }
	
    gps_row_count = 0;
    return true;
  }
              
  /**
   * Closes the cell file and asks the media scanner to index it. The stream is set to null in both
   * outcomes so writers stop; it returns true only when the close succeeds.
   */
  private boolean closeCellFile() {
    final String TAG = "closeCellFile";
    boolean bStatus = false;
    if (dataCellOut != null) {
      try {
	dataCellOut.close();
	if (DBG) Log.d(TAG, "Closed: " + fCellDir + File.separator + outCellFilename + " with " + cell_row_count + " rows");
      } catch (IOException ex) {
	Log.e(TAG, "Cell data file close failed", ex);
	dataCellOut = null;
	return bStatus;
      }
      dataCellOut = null;
      makeFileDiscoverable(cellFile);
      bStatus = true;
    }
    return bStatus;
  }
    
  /**
   * Same as closeCellFile for the GPS log.
   */
  private boolean closeGpsFile() {
    final String TAG = "closeGpsFile";
    boolean bStatus = false;
    if (dataGpsOut != null) {
      try {
	dataGpsOut.close();
	if (DBG) Log.d(TAG, "Closed: " + fGpsDir + File.separator +  outGpsFilename + " with " + gps_row_count + " rows");
      } catch (IOException ex) {
	Log.e(TAG, "GPS file close failed", ex);
	dataGpsOut = null;
	return bStatus;
      }
      dataGpsOut = null;
      makeFileDiscoverable(gpsFile);
      bStatus = true;
    }
    return bStatus;
 }

  /**
   * Same as closeCellFile for the crash file.
   */
  private boolean closeCrashFile() {
    final String TAG = "closeCrashFile";
    boolean bStatus = false;
    if (dataCrashOut != null) {
      try {
	dataCrashOut.close();
	if (DBG) Log.d(TAG, "Closed: " + fCrashDir + File.separator +  outCrashFilename);
      } catch (IOException ex) {
	Log.e(TAG, "Crash data file close failed", ex);
	dataCrashOut = null;
	return bStatus;
      }
      dataCrashOut = null;
      makeFileDiscoverable(crashFile);
      bStatus = true;
    }
    return bStatus;
 }

 
 /**
  * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE for the file, so apps and connected computers that
  * browse media storage see it.
  */
 public void makeFileDiscoverable(File file) {
    final String TAG = "makeFileDiscoverable";
    Uri contentUri = Uri.fromFile(file);
    if (DBG) Log.i(TAG, "contentUri "+contentUri);
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(contentUri);
    this.sendBroadcast(mediaScanIntent);
  }  
  
  /**
   * Fetches the telephony, connectivity and location services once each; a repeat call keeps the
   * existing managers.
   */
  private void setupManagers() {

    if (mTelephonyManager == null) {
      mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }
    
    if (mConnectivityManager == null) {
      mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    
    if (mLocationManager == null) {
      mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }
    
  }
  
  // distance in meters between two lat/lon points
  public float earthDistance(double startLat, double startLng, double endLat, double endLng) {
    float dist[] = new float [1];
    // distanceBetween writes the distance in metres into results[0].
    Location.distanceBetween(startLat, startLng, endLat, endLng, dist);
    return dist[0];
  }
                    
  // compass point of the initial bearing from start to end
  public String earthDirection(double startLat, double startLng, double endLat, double endLng) {
    // Nine entries, so that an azimuth just below 360 maps to N: (350 + 22.5) / 45 = 8.28 gives
    // index 8. Likewise 100 degrees gives 122.5 / 45 = 2.72, index 2, E.
    final String compass[] = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
    float dist[] = new float [2];
    Location.distanceBetween(startLat, startLng, endLat, endLng, dist);
    float azimuth = dist[1];
    // With a two-element array distanceBetween also returns the initial bearing in results[1], in
    // the range -180..180; adding 360 moves it into 0..360.
    if (azimuth < 0) azimuth += 360;
    int indx = (int)((azimuth + 22.5)/45.0);  
    return compass[indx];                
  }

  /**
   * Shows the base marker at bsLatitude/bsLongitude when the position is known, and removes it
   * otherwise.
   */
  private void showBaseOnMap(boolean known, int direction, String ID) {
    if (known) {
      showOverlayA(bsLatitude, bsLongitude, ID, direction);
    } else {
      removeOverlayA();
    }
  }

  /**
   * Shows the MMAP marker and circle at the last lookup result, or removes them when the lookup
   * failed.
   */
  private void showMmapOnMap(boolean known, int direction, String StrID, int CID) {
    if (known) {
      showOverlayBC(dMmapLatitude, dMmapLongitude, StrID, direction, mmapAccuracy, CID);
    } else {
      removeOverlayBC();
    }
  }

  /**
   * A missing TA removes the circle only when circles are not tracked, so a recorded track stays
   * on the map.
   */
  private void showTimingCircleOnMap(boolean known, int timingAdvance, String title, int CID, int type) {
    if (known) {
      showOverlayD(dLatitude, dLongitude, timingAdvance, title, CID, type);
    } else if (!bCircleTracks) {
      removeOverlayD();
    }
  }

  /**
   * Builds the label of the current cell from the stored ids, for markers and circles. GSM reads
   * MCC:MNC  LAC:CID, CDMA SID:NID:BID, and LTE (type 4) MCC:MNC  TAC:CI. The MCC/MNC part is
   * omitted when neither the cell-info pair nor the network pair is positive. All-zero ids and any
   * other type give null.
   */
  private String makeID(int phoneType) {
    final String TAG = "makeID";
    String id = null;
    switch(phoneType) {
    case TelephonyManager.PHONE_TYPE_GSM: 
      if ((LAC == 0) && (CID == 0) ) {
	if (DBG) Log.e(TAG, "GSM: "+LAC+":"+CID);
	break;
      }
      if ((mMCC > 0) && (mMNC > 0)) {
	id = "GSM: "+mMCC+":"+mMNC+"  "+LAC+":"+CID;
      } else if ((nMCC > 0) && (nMNC > 0)) {
	id = "GSM: "+nMCC+":"+nMNC+"  "+LAC+":"+CID;
      } else {
	id = "GSM: "+LAC+":"+CID;
      }
      break;
    case TelephonyManager.PHONE_TYPE_CDMA:
      if ((SID == 0) && (NID == 0) && (BID == 0)) {
	if (DBG) Log.e(TAG, "CDMA: "+SID+":"+NID+":"+BID);
	break;
      }
      id = "CDMA: "+SID+":"+NID+":"+BID;
      break;
    case 4: // LTE
      if ((TAC == 0) && (CI == 0)) {
	if (DBG) Log.e(TAG, "LTE: "+TAC+":"+CI);
	break;
      }
      if ((mMCC > 0) && (mMNC > 0)) {
	id = "LTE: "+mMCC+":"+mMNC+"  "+TAC+":"+CI;
      } else if ((nMCC > 0) && (nMNC > 0)) {
	id = "LTE: "+nMCC+":"+nMNC+"  "+TAC+":"+CI;
      } else {
	id = "LTE: "+TAC+":"+CI;
      }
      break;
    default:
      break;
    }
    return id;
  }

  private void removeOverlayA() {
    if (markA != null) markA.remove();
    markA = null;
  }

  private void removeOverlayBC() {
    if (markB != null) markB.remove();
    markB = null;
    if (markC != null) markC.remove();
    markC = null;
  }
                  
  /**
   * Besides removing the circle, it resets the last-circle state so the next timing circle is not
   * suppressed as a duplicate.
   */
  private void removeOverlayD() {
    if (markD != null) {
      markD.setTag(null);
      markD.remove();
    }
    markD = null;
    oldLng = 0.0;
    oldLat = 0.0;
    oldCid = -1;
    oldTimingAdvance = -1;
  }
                  
  /**
   * Logs build and screen data. The diagonal comes from pixels over dpi: 1080/400 = 2.7 and
   * 1920/400 = 4.8 inches give sqrt(2.7^2 + 4.8^2) = 5.5 inches. Nothing is stored.
   */
  private void getDeviceInfo() {
    final String TAG = "getDeviceInfo";
    
    if (DBG) {
      Log.i(TAG, "API: " + Build.VERSION.SDK_INT + " Android: " + Build.VERSION.RELEASE);
      Log.i(TAG, "Model: " + Build.MODEL + " Build: " + Build.DISPLAY);
      Log.i(TAG, "Device: " + Build.DEVICE + " Product:" + Build.PRODUCT + " Board: " + Build.BOARD + " Brand: " + Build.BRAND);
      Log.i(TAG, "Fingerprint: " + Build.FINGERPRINT);
      Log.i(TAG, "Host: " + Build.HOST);
    }
    DisplayMetrics mDisplayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
    int screenWidth = mDisplayMetrics.widthPixels;
    int screenHeight = mDisplayMetrics.heightPixels;
    float screenXdpi = mDisplayMetrics.xdpi;
    float screenYdpi = mDisplayMetrics.ydpi;
    float screenX = (float) screenWidth/screenXdpi;  
    float screenY = (float) screenHeight/screenYdpi;  
    float screenSize = (float)Math.sqrt(screenX*screenX + screenY*screenY);
    if (DBG) Log.i(TAG, "Screen  "+screenWidth+" x "+screenHeight+" ("+screenXdpi+" x "+screenYdpi+" dpi)"+" ("+screenX+"\" x "+screenY+"\" diag "+screenSize + "\")");
  }
                                               
  private void getPhoneType() {
    final String TAG = "getPhoneType";
    if (mTelephonyManager == null) return;
    mPhoneType = mTelephonyManager.getPhoneType();
    if (mGetCurrentPhoneType != null) {                 
      try {
	mPhoneType = (Integer)mGetCurrentPhoneType.invoke(mTelephonyManager);
	if (DBG) Log.i(TAG, "CurrentPhoneType "+decodePhoneType(mPhoneType));
      } catch (Exception ex) {
	if (DBG) Log.e(TAG, "CurrentPhoneType", ex);
      }
    }
    bPhoneGsmFlag = (mPhoneType == TelephonyManager.PHONE_TYPE_GSM);
    mCellConnectionType = mPhoneType;
  }

  private void getPhoneInfo() {
    final String TAG = "getPhoneInfo";
    if (mTelephonyManager == null) return;
    
    String mSimCountryCode = mTelephonyManager.getSimCountryIso();
    String mSimOperator = mTelephonyManager.getSimOperator();
    String mSimOperatorName = mTelephonyManager.getSimOperatorName();            
    if (DBG) Log.d(TAG, "SimOperator: \""+mSimOperator + 
		   "\" SimOperatorName: \""+ mSimOperatorName + 
		   "\" SimCountryCode: \""+mSimCountryCode + "\"");             
    parseOperator(mSimOperator, true);
    if (DBG) Log.d(TAG, "SIM PhoneType: "+decodePhoneType(mPhoneType) +" MCC:MNC "+sMCC+":"+sMNC);
  }
              
  private void getRegisteredInfo() {
    final String TAG = "getRegisteredInfo";

    mNetworkCountryCode = mTelephonyManager.getNetworkCountryIso();
    mNetworkOperator = mTelephonyManager.getNetworkOperator();
    mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();            
    
    // This exact operator name is toasted, with tone 2 when sound is on.
    if (mNetworkOperatorName.equals("Searching for Service")) {
      makeToast(mNetworkOperatorName,  Toast.LENGTH_LONG, 2);
    }

    if (DBG) Log.d(TAG, "NetworkOperator: \""+mNetworkOperator+ "\" NetworkOperatorName: \""+mNetworkOperatorName+ "\" NetworkCountryCode: \""+mNetworkCountryCode + "\"");
    parseOperator(mNetworkOperator, false);

    if (DBG) Log.d(TAG, "Network PhoneType: "+decodePhoneType(mPhoneType) +" MCC:MNC "+nMCC+":"+nMNC);

    mNetworkType = mTelephonyManager.getNetworkType();            
    if (DBG) Log.d(TAG, "Network Data: " + decodeNetworkType(mNetworkType) + " (" + mNetworkType +")");
    if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
      mCQI = -1;
      mRSSNR = -1;
      mRSRQ = -1;
      mRSRP = -1;
      mSignalStrength = -1;
      showLine10();
      showLine11(true, false, false);
    } else {
      bIsLte = true;
    }
 
  }
              
  /**
   * Splits an operator string into MCC (the first three characters) and MNC (the rest): "310260"
   * gives 310 and 260, and "31026" gives 310 and 26. Three characters leave MNC at -1, and an
   * empty string changes nothing and returns false. A parse error keeps the values parsed so far,
   * -1 for the rest, and still stores them.
   */
  private boolean parseOperator(String operator, boolean simFlag) {
    final String TAG = "parseOperator";
    boolean status = false;

    int MCC = -1;
    int MNC = -1;
    int n = operator.length();
    
    if (n == 0) {
      if (DBG) Log.e(TAG, "operator "+operator+" string "+n+" length");
    } else {
      try {
	if (n >= 3) {
	  MCC = Integer.parseInt(operator.substring(0,3));
	}
	if (n >= 4) {
	  MNC = Integer.parseInt(operator.substring(3));
	}
      } catch (NumberFormatException ex) {
	Log.e(TAG, "NumberFormatException", ex);
      } catch (StringIndexOutOfBoundsException ex) {
	Log.e(TAG, "SubString", ex);
      }
    
      if (DBG) Log.v(TAG, "MCC "+ MCC + " MNC "+ MNC + " ("+operator+") "+ (simFlag ? "SIM" : "NET"));
    
      if (simFlag) {
	sMCC = MCC;
	sMNC = MNC;
      } else {
	nMCC = MCC;
	nMNC = MNC;
      }
      status = true;
    }
    return status;
  }



    /**
     * Table file that BaseStation.BaseStations loads in onResume; convertLatLong uses it for CDMA
     * bases reported without coordinates.
     */
    static private String   baseFileName                = "base_station_coordinates.csv";  // local base station file
    /**
     * Cleared by onConnectionFailed and onConnectionSuspended. Because it is static, the switch to
     * the LocationManager listener holds for later activity instances in the same process.
     */
    static private boolean  bNewLocationFlag            = true;               // use newer LocationServices if true
    static private boolean  bFineLocationPermissionGranted
                                                        = false;              // we have permission to read locations
    static private boolean  bRequestUpdateFlag          = true;               // if true then enable location update request
    static private boolean  bSoundFlag                  = false;              // if true then generate click sound
    /**
     * Toggled by the Timing Advance menu item, which also clears all circles.
     */
    static private boolean  bShowTimingAdvance          = false;              // if true then show timing advance

    // Parameter controlling the type of service the app provides
    private boolean         bCenterView                 = true;               // if true then center location on screen

    // Variables for maps interface
    private GoogleMap       gMap                        = null;               // map object, if any

    /**
     * Set when a poll is posted and cleared when it runs or the activity pauses, so polls never
     * stack up.
     */
    private boolean         bWaitingCellInfos           = false;              // we're waiting for cell info callbacks
    private boolean         broadcastReceiverRegistered = false;              // listeners registered flag

    private SharedPreferences mPrefs                    = null;               // shared preferences manager
    private boolean         bTelephonyListenerEnabled   = false;              // tracks state of PhoneStateListener

    /**
     * -1 means the table has not been loaded; onResume loads it once.
     */
    private int             nBaseStations               = -1;                 // number of locations in local base station file
    private boolean         bLocationManagerEnabled     = false;              // location manager init
    private boolean         bNewLocationManagerEnabled  = false;              // location settings check succeeded


    private float           mZoom                       = 11.0f;              // desired zoom level if using maps
    private boolean         bSatellite                  = false;              // desired view if using maps
    private boolean         bTerrain                    = false;              // desired view if using maps
    private boolean         bLargeStep                  = false;              // if true use 100 m step else use 20 m
    private boolean         bLongTime                   = false;              // if true use 20 sec resolution else 5 sec

    // File writing variables
    private boolean         bGpsListening               = false;              // if true then we are listening to GPS


    private ToneGenerator   toneG                       = null;               // object to create sound clicks


    private GoogleApiClient mGoogleApiClient            = null;               // object to handle callbacks

    private LocationRequest mLocationRequest            = null;               // location request parameters


    /**
     * Method references are built once, so removeCallbacks matches the same Runnable instance that
     * was posted.
     */
    private Runnable        mGetAllCellInfos            = this::insideGetAllCellInfos;
    private Runnable        screenDimTask               = this::insideScreenDimTask;
    private ResultCallback<LocationSettingsResult>
                            mSetupLocationCallback      = this::onSetupLocationResult;
    private GpsStatus.Listener
                            mGpsStatusListener          = this::handleGpsStatusEvent;
    /**
     * Built on first need in startUpListeners, on N and later, by setupGnssCallback.
     */
    private GnssStatus.Callback
                            mGnssStatusCallback         = null;             // callback for GPS info for Nougat and above


//
// Log information on the available networks
//


    private void getNetworkingInfo() {
        // Logs every network ConnectivityManager reports: all networks on LOLLIPOP and later; the
        // mobile, Wi-Fi and active ones before. Nothing runs unless DBG is set.
        String      msg;
        final String TAG   = "getNetworkingInfo";

        if (mConnectivityManager != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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

    /**
     * Builds a one-line summary of a NetworkInfo; verbose adds the extra info, reason and detailed
     * state when present. A null info yields "no connection".
     */
    private String extractNetType(NetworkInfo netInfo, boolean bVerboseFlag) {
        String      msg;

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
        // The client exists only if onCreate or a permission grant built it; a connected client is
        // left as it is.
        final String TAG = "onStart";

        if (DBG) Log.d(TAG, "in [onStart()]...");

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
        // Restarts everything onPause stopped: preferences, tone generator, log files, brightness
        // timer, listeners (with fine location) and broadcast receivers. It also loads the base
        // table on first run, refreshes phone, operator, network and IP info, and polls cell info
        // 2 s later.
        final String TAG = "onResume";

        if (DBG) Log.d(TAG, "in [onResume()]...");
        super.onResume();

        // Restored before log files and listeners start, so the saved CellWrite, GpsWrite and
        // Sound choices apply to them.
        restoreState();

        // Starts two threads that only log a check of four fixed arguments.
        testLambda();

        if (bSoundFlag && toneG == null) {
            toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
        }

        if (bWritePermissionGranted) {
            setupLogFiles();
        }

        setupScreenBright();

        if (bFineLocationPermissionGranted) {
            startUpListeners();
        }

        // Paired with the single unregisterReceiver in onPause through this flag.
        if (!broadcastReceiverRegistered) {
            registerBroadcastReceiver();
        }else{
            Log.e(TAG, "broadcastReceiver already registered!");
        }

        broadcastReceiverRegistered = true;

        // Read the local file of base station coordinates if this hasn't been done before

        if (nBaseStations < 0) {
            // The BaseStations constructor reads the table file. Its length becomes nBaseStations,
            // which convertLatLong checks before any lookup.
            baseStations = new BaseStation.BaseStations(baseFileName);
            nBaseStations = baseStations.length();

            if (DBG) {
                Log.i(TAG, "nBaseStations " + nBaseStations);
            }
        }

        // The phone type comes first, since the following calls log it and the lines drawn later
        // use mCellConnectionType.
        getPhoneType();
        getPhoneInfo();
        getNetworkingInfo();
        getRegisteredInfo();
        getIpInfo();

        // Call getAllCellInfo directly if requested
        if (bGetAllCellInfoFlag) {
            // Polls cell info 2 s after resuming unless a poll is already pending.
            if (!bWaitingCellInfos) {
                mHandler.removeCallbacks(mGetAllCellInfos);
                mHandler.postDelayed(mGetAllCellInfos, 2000);
                if (DBG) Log.i(TAG, "Posting call to mGetAllCellInfos from " + TAG + " 2 sec");
                bWaitingCellInfos = true;
            }

            // Also request an immediate update on cell ID location
            if (bRequestUpdateFlag) {
                CellLocation.requestLocationUpdate();
            }
        }
    }

//
// When resuming from a suspend, we need to reopen the log files
//


    private void setupLogFiles() {
        // Opens whichever enabled logs are closed, then writes a RESUME row, so each resumed
        // session starts with a marker row.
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
        // Registers the phone listener once, the legacy GPS and network updates only when fused
        // location is off, and GNSS or GPS status callbacks when GPS logging is on. The enabled
        // flags make repeat calls do nothing and tell shutDown what to undo.
        final String TAG = "startUpListeners";

        int     eventFlags;

        eventFlags = PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                     PhoneStateListener.LISTEN_CELL_LOCATION |
                     PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                     PhoneStateListener.LISTEN_CELL_INFO;

        if (mTelephonyManager != null && !bTelephonyListenerEnabled) {
            mTelephonyManager.listen(mPhoneStateListener, eventFlags);
            bTelephonyListenerEnabled = true;
        }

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

            // Updates arrive at most every 5 or 20 s and after 20 or 100 m of movement, depending
            // on bLongTime and bLargeStep.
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

        if (mLocationManager != null && bGpsWriteFlag && !bGpsListening) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // Nougat and above use GnssStatus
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


    // Battery changes go to line 9; every other registered action is shown by its short name.
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // The level is scaled to percent: level 90 with scale 200 gives 45. A missing
                // scale keeps the raw level.
                mPercentage = (scale > 0) ? (100 * level) / scale : level;
                fVoltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0f;      // mV to V
                fTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f; // tenths of C
                iPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                sTechnology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
                showLine9(true);
            } else if (action != null) {
                // Other actions are toasted by the text after their last period:
                // android.intent.action.BATTERY_LOW shows BATTERY_LOW.
                makeToast(actionString(action), Toast.LENGTH_SHORT, -1);
            }
        }
    };

    private void registerBroadcastReceiver() {
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_LOW));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_CONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_POWER_DISCONNECTED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(mBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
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
        // Also refreshes mZoom from the camera, so the summary shows the live zoom.
        String msg;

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
        // Writes the view and logging choices and the last position to the activity's private
        // preferences with commit, so they are on disk before onPause or exit continue. The keys
        // must match restoreState. Latitude and longitude are stored as float, which keeps about
        // seven significant digits.
        final String TAG = "saveState";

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

        ed.commit();

        if (DBG) Log.w(TAG, stateSummary());
    }


//
// Restore map zoom (if active), user view parameters, etc.
//


    private void restoreState() {
        // Reads the same keys, using the current values as defaults, and applies the zoom to the
        // map when it exists. An error is logged, and the fields not yet read keep their values.
        final String TAG = "restoreState";

        if (mPrefs == null) {
            mPrefs = getPreferences(MODE_PRIVATE);
        }

        try {
            // Reload some previous parameters
            mZoom = mPrefs.getFloat("Zoom", mZoom);

            if (gMap != null) {
                gMap.moveCamera(CameraUpdateFactory.zoomTo(mZoom));
            }
            bSatellite = mPrefs.getBoolean("Satellite", bSatellite);
            bTerrain = mPrefs.getBoolean("Terrain", bTerrain);
            bCenterView = mPrefs.getBoolean("Centering", bCenterView);
            bCellWriteFlag = mPrefs.getBoolean("CellWrite", bCellWriteFlag);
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
        // Saves the same values as saveState into the bundle that recoverInstanceState reads in
        // onCreate or onRestoreInstanceState.
        final String TAG = "onSaveInstanceState";

        super.onSaveInstanceState(bundle);

        if (gMap != null) {
            mZoom = gMap.getCameraPosition().zoom;
        }
        bundle.putFloat("Zoom", mZoom);

        bundle.putBoolean("Satellite", bSatellite);
        bundle.putBoolean("Terrain", bTerrain);
        bundle.putBoolean("Centering", bCenterView);
        bundle.putBoolean("CellWrite", bCellWriteFlag);
        bundle.putBoolean("GpsWrite", bGpsWriteFlag);
        bundle.putBoolean("Sound", bSoundFlag);
        bundle.putBoolean("ShowTimingAdvance", bShowTimingAdvance);
        bundle.putFloat("Latitude", (float) dLatitude);
        bundle.putFloat("Longitude", (float) dLongitude);

        if (DBG) Log.w(TAG, stateSummary());
    }


//
// Restore Bundle of saved parameters back into our UI and other state info
//


    private void recoverInstanceState(Bundle bundle) {

        // Bundle counterpart of restoreState. When called from onCreate the map does not exist
        // yet, so the zoom takes effect in onMapReady.
        final String TAG = "recoverInstanceState";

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
        // Writes a PAUSE row, stops the listeners, unregisters the receivers, cancels the pending
        // poll and the dim task, then saves state. Clearing bWaitingCellInfos lets onResume post a
        // new poll.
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
        // Writes a final DESTROY row and closes both files, which also starts their media scan,
        // then stops the listeners and saves state.
        final String TAG = "onDestroy";

        if (DBG) Log.d(TAG, "in [onDestroy()]...");

        // If we're doing periodic data dump to file, get this done before shutdown
        if (bCellWriteFlag && dataCellOut != null) {
            writeCellRow(Reason.DESTROY);
        }

        if (dataCellOut != null) {
            closeCellFile();
        }

        if (dataGpsOut  != null) {
           closeGpsFile();
        }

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
        // Builds the client once with this activity as the connection and failure callback;
        // onStart connects it.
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
        // Builds a high-accuracy request every 5 or 20 s, never faster than every 5 s, and checks
        // the device location settings against it; onSetupLocationResult records the answer.
        mLocationRequest = new LocationRequest();

        int nInterval = bLongTime ? 20000 : 5000;
        mLocationRequest.setInterval(nInterval);                     // 20 or 5 sec
        mLocationRequest.setFastestInterval(5000);                   // 5000 ms when updating with other app's requests
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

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

        // startNewLocationUpdates later sets this to true again once updates are requested.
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
        // Seeds dLatitude and dLongitude from the last known fused position and starts updates;
        // without fine location neither happens. It is also called directly after the permission
        // grant, with a null hint.
        final String   TAG = "onConnected (gApi)";

        Location        mLastLocation = null;

        if (checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            // Start up automatic requests for location updates
            startNewLocationUpdates();
        }else{
            Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
        }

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

    /**
     * SID tables for guessCarrier_cdma. It searches the one-entry table first, then the nine-entry
     * one, then the twelve-entry one, and the first match ends the search.
     */
    private static final int[] USCellularSIDs = {271, 427, 445, 1313, 1315, 1317, 1320, 1484, 1485, 4352, 5010, 6482};
    private static final int[] VerizonSIDs = {2, 28, 60, 119, 300, 428, 1746, 1748, 2020};
    private static final int[] SprintSIDs = {4106};

    private double bsLatitude;	// base station coordinates
    private boolean mSprintFlag = false;
    private boolean mUSCellularFlag = false;
    /**
     * Provider flags of the previous accepted location; the small-move filter applies only when it
     * was GPS or fused.
     */
    private boolean bGpsOldFlag = false;
    private boolean bFusedOldFlag = false;
    /**
     * Count of consecutive small moves skipped; capped at eight.
     */
    private int mLocationIgnored = 0;

    /**
     * Time of the latest event. It also serves as the row time from which makeRow derives the *_dt
     * columns.
     */
    private long mTime = 0;

    /**
     * Fused location listener. Every update goes straight to analyzeLocation, without the provider
     * window of the legacy listener.
     */
    private com.google.android.gms.location.LocationListener mNewLocationListener = location -> {
        String TAG = "onNewLocationChanged";
        mTime = System.currentTimeMillis();
        analyzeLocation(TAG, location);
    };

    protected void startNewLocationUpdates() {
        if (checkMyPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, mNewLocationListener);
            bNewLocationManagerEnabled = true;
        } else {
            Log.e("CellTracker", "ACCESS_FINE_LOCATION permission not granted");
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
        // Any provider that is not gps, fused or network is counted as Wi-Fi, so exactly one of
        // the four flags is set.
        bWiFiFlag = !bGpsFlag && !bFusedFlag && !bNetworkFlag;
        gTime = location.getTime();
        dLatitude = location.getLatitude();
        dLongitude = location.getLongitude();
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
            dShift = 0.;
            // dShift stays 0 for an identical position, skipping distanceBetween.
            if (!(dLatitude == dLatitudeOld && dLongitude == dLongitudeOld))
                dShift = earthDistance(dLatitudeOld, dLongitudeOld, dLatitude, dLongitude);
            // Skip shifts below a tenth of the accuracy, at most 8 times in a row
            if (dShift < mAccuracy / 10.f && mLocationIgnored++ < 8 && (bGpsOldFlag || bFusedOldFlag)) {
                // Example: accuracy 30 m skips moves under 3 m. The post-increment lets counts 0
                // to 7 pass the test, so at most eight locations in a row are skipped; the ninth
                // is accepted and resets the count.
                if (DBG)
                    Log.w(TAG, "Ignoring location update " + Math.round(dShift * 100.) / 100. + " < " + mAccuracy
                            + "/10 " + mLocationIgnored + " (" + Math.round((dLatitude - dLatitudeOld) * 1.E7) + ", "
                            + Math.round((dLongitude - dLongitudeOld) * 1.E7) + ") * 1E-7 degrees");
                // leaving bGpsOldFlag or bFusedOldFlag unchanged
                return;
            } else {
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
                sb.append(makeStringFromLatLong(dLatitude, dLongitude));
                sb.append(" alt ");
                // Whole numbers are written without a fraction, so 12.0 appears as 12.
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
            // Other providers are only logged. deltaT is the location's time minus the time the
            // listener received it, in ms.
            providerType += " " + makeStringFromLatLong(dLatitude, dLongitude) + " acc "
                    + mAccuracy + " deltaT " + (gTime - mTime);
            if (DBG) Log.v(TAG, providerType + " " + LL);
        }
        // Stored after the filter, so a skipped location returns before this point and leaves the
        // previous flags in place.
        bGpsOldFlag = bGpsFlag;
        bFusedOldFlag = bFusedFlag;
        showLine1(false, mCellConnectionType);
        if (bBaseCoordinateFlag)
            showLine6(TelephonyManager.PHONE_TYPE_CDMA);

        if (bCellWriteFlag && dataCellOut != null) {
            // Exactly one provider flag is set, so the row reason names the provider.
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
            recenterPoint(TAG, dLatitude, dLongitude);
    }

    /**
     * Turns fused location off for the process, so the next onResume starts the LocationManager
     * listener instead.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (DBG)
            Log.e("CellTracker", "Connection failed " + connectionResult);
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    @Override
    public void onConnectionSuspended(int arg) {
        if (DBG) Log.e("CellTracker", "Connection suspended " + arg);
        bNewLocationFlag = false;
        bNewLocationManagerEnabled = false;
    }

    /**
     * Undoes startUpListeners step by step, checking the same flags, so only what was registered
     * is removed.
     */
    private void shutDown() {
        String TAG = "shutDown";
        if (mTelephonyManager != null && bTelephonyListenerEnabled) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            bTelephonyListenerEnabled = false;
        }
        if (!bNewLocationFlag && mLocationManager != null && bLocationManagerEnabled) {
            if (checkMyPermission(ACCESS_FINE_LOCATION) == PERMISSION_GRANTED) {
                mLocationManager.removeUpdates(mLocationListener);
                bLocationManagerEnabled = false;
            } else {
                Log.e(TAG, "ACCESS_FINE_LOCATION permission not granted");
            }
        }

        if (mLocationManager != null && bGpsWriteFlag && bGpsListening) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                mLocationManager.unregisterGnssStatusCallback(mGnssStatusCallback);
            else
                mLocationManager.removeGpsStatusListener(mGpsStatusListener);
            bGpsListening = false;
        }
    }

    /**
     * Plays a ToneGenerator tone for nTime ms when sound is on and the generator exists.
     */
    private void notifySound(int nTone, int nTime) {
        if (bSoundFlag) {
            if (toneG == null)
                return;
            toneG.startTone(nTone, nTime);
        }
    }

    /**
     * Rebuilds full base coordinates when only the low 16 bits of each are known. The low half of
     * bsLatRaw holds the latitude bits and the high half the longitude bits. The phone position,
     * in quarter seconds, supplies the high bits, and tweak picks the nearest candidate. It
     * returns (0, 0) when there is nothing to work from.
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
            // >>> 16 moves the high half down without sign extension: 0xABCD1234 gives 0xABCD for
            // longitude and 0x1234 for latitude.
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
     * Combines the high bits of iAng with bsAngLow, also tries the neighbouring 65536-wide block,
     * and keeps whichever is closer to iAng. Example: iAng 0x1FFF0 (131056) with low part 0x0010:
     * 0x10010 (65552) is 65504 away, but 0x20010 (131088) only 32, so 131088 is returned.
     */
    private int tweak(int iAng, int bsAngLow) {
        int bsAng;
        int bsAngAlt;
        int dAng, dAngAlt;
        int x;
        // The mask keeps the high bits; for a negative angle these are two's-complement bits, so
        // the result stays negative.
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
     * Sets one of three carrier flags, first from the network operator name, then from the SID
     * tables. The name checks can set several flags. A SID match sets its flag and returns, so
     * later tables are not searched, but flags already set from the name stay set.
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
        // Returns 0 when SID or BID is 0, leaving sectorDigit and mMask untouched. Otherwise the
        // carrier guess decides where the sector digit sits in the BID: for two carriers it is the
        // third hex digit (mask 0xF00), so BID 0x1203 gives 2; for the third carrier it is the
        // last hex digit (mask 0xF); for any other carrier it is 0 with mask 0. A digit above 3
        // becomes 0 after logging, while mMask keeps its value.
        int i = 0;
        String TAG = "guessSectorDigit_CDMA";
        guessCarrier_cdma(SID);
        if (SID != 0 && BID != 0) {
            if (mVerizonFlag || mSprintFlag) {
                sectorDigit = (BID >>> 8) & 0xF;
                mMask = 0xF00;     // masks sector digit
            } else if (mUSCellularFlag) {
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
            if (sectorDigit > 3)
                sectorDigit = 0;
            i = sectorDigit;
        }
        return i;
    }

    /**
     * Guesses the sector from the size of the CID. A negative CID gives 0. Below 65535 it is the
     * last decimal digit with mask 0 (12342 gives 2). Below 16777215 it is the last hex digit with
     * mask 0xF (0x1234A3 gives 3). Larger ids use the last byte with mask 0xFF (0x1234502 gives
     * 2). Digits above 3 become 0.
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
     * Takes the sector from the last hex digit of CI when the digit before it is 0. Digits 1 to 9
     * map to 1, 2, 3, 1, 2, 3, ..., so CI ending 0x05 gives ((5 - 1) % 3) + 1 = 2. A last digit of
     * 0 or A to F, or a non-zero second digit, gives 0. The PCI guess (PCI % 3) + 1 is only
     * compared in the log, and mMask is left unchanged.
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
        if (xSID == Integer.MAX_VALUE)
            xSID = 0;
        if (xNID == Integer.MAX_VALUE)
            xNID = 0;
        if (xBID == Integer.MAX_VALUE)
            xBID = 0;
        // Coordinates beyond 90 degrees of latitude (90 * 14400 = 1296000 quarter seconds) or 180
        // degrees of longitude (2592000) are treated as unreported.
        if (bsLatRaw > 1296000 || bsLatRaw < -1296000)
            bsLatRaw = Integer.MAX_VALUE;
        if (bsLonRaw > 2592000 || bsLonRaw < -2592000)
            bsLonRaw = Integer.MAX_VALUE;

        // A registered entry with a zero id is only logged; its ids, lookup and base position are
        // skipped.
        if (bRegistered && (xBID == 0 || xNID == 0 || xSID == 0)) {
            if (DBG) Log.e(TAG, "CDMA:  " + xSID + ":" + xNID + ":" + xBID);
        } else {
            if (bRegistered || cellInfoFirst) {

                BID = xBID;
                NID = xNID;
                SID = xSID;

                if (SID == 0 && NID == 0 && BID == 0)
                    Log.e(TAG, "CDMA: " + SID + ":" + NID + ":" + BID);
                mUarfcn = -1;
                mBsic = -1;
                mArfcn = -1;

                CID = 0;
                LAC = 0;
                PSC = -1;

                mCellConnectionType = TelephonyManager.PHONE_TYPE_CDMA;   // 2
                showLine1(true, mCellConnectionType);
                if (bCellWriteFlag)
                    if (dataCellOut != null)
                        writeCellRow(Reason.CELLINFO);
            }
            // CDMA entries carry no MCC, so the lookup uses the network MCC.
            if (cellInfoFirst)
                requestMmapLocation(nMCC, SID, NID, BID, TelephonyManager.PHONE_TYPE_CDMA);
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
            // -120 dBm and below counts as no signal, the same floor showLine2 and makeRow use.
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
                if (mArfcn < 0 && mUarfcn < 0 && mEarfcn < 0)
                    showLine3(true);
            }
            // CDMA provides no timing advance here; -1 leaves the TA column empty.
            timingAdvance = -1;
        }
    }
    /**
     * Last GSM timing advance read through reflection, kept between entries.
     */
    private int gsmTimingAdvance = 0;

    private void processCellInfo(CellInfoGsm cellInfoGsm, int cellIndex, boolean bGetAllCellFlag) {
        String TAG = "processCellInfo Gsm";
        CellIdentityGsm cellIdentityGsm;
        CellSignalStrengthGsm cellSignalStrengthGsm;

        final boolean cellInfoFirst = (cellIndex == 0);
        final boolean bRegistered = cellInfoGsm.isRegistered();
        cellIdentityGsm = cellInfoGsm.getCellIdentity();
        if (DBG) Log.i(TAG, "GSM  " + cellIndex + (bRegistered ? " (reg " : " (not reg) ") + cellIdentityGsm);
        if (bDebugFlag)
            writeCellString("// " + TAG + " GSM  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellIdentityGsm + "\n");

        //only the registered or the first cell updates the tracked cell state
        int xMCC = cellIdentityGsm.getMcc();
        int xMNC = cellIdentityGsm.getMnc();
        int xCID = cellIdentityGsm.getCid();
        int xLAC = cellIdentityGsm.getLac();
        int xPSC;

        xPSC = -1;
        if (bRegistered || cellInfoFirst) {
            BID = 0;
            NID = 0;
            SID = 0;
            mBsic = -1;
            mArfcn = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mArfcn = cellIdentityGsm.getArfcn();
                mBsic = cellIdentityGsm.getBsic();
            } else if (mGetArfcn != null) {
                try {
                    mArfcn = (Integer) mGetArfcn.invoke(cellIdentityGsm);
                    mBsic = (Integer) mGetBsic.invoke(cellIdentityGsm);
                } catch (Exception ex) {
                    Log.e(TAG, "getArfcn or getBsic failed " + cellIdentityGsm, ex);
                }
            }
        }

        // MAX_VALUE, and for MCC also 0, mean unknown and become -1.
        if ((xMCC == Integer.MAX_VALUE) || (xMCC == 0)) xMCC = -1;
        if (xMNC == Integer.MAX_VALUE) xMNC = -1;
        if (xLAC == Integer.MAX_VALUE) xLAC = -1;
        if (xCID == Integer.MAX_VALUE) xCID = -1;
        // A registered entry must have a LAC and CID of at most 65535; otherwise it is only logged
        // and the stored ids keep their values. An unregistered entry needs just both ids present.
        if ((bRegistered && ((xCID == -1) || (xLAC == -1) || (xCID > 65535) || (xLAC > 65535)))) {
            if (DBG) Log.w(TAG, "BAD GSM MCC " + xMCC + " MNC " + xMNC + " LAC " + xLAC + " CID " + xCID);
        } else if ((xCID != -1) && (xLAC != -1)) {
            if (DBG)
                Log.i(TAG, "GSM  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + "MCC " + xMCC + " MNC " + xMNC + " LAC " + xLAC + " CID " + xCID);
            if (bRegistered || cellInfoFirst) {
                CID = xCID;
                mMCC = xMCC;
                mMNC = xMNC;
                LAC = xLAC;
                CID = xCID;
                PSC = xPSC;
                mCellConnectionType = TelephonyManager.PHONE_TYPE_GSM;
                showLine1(true, mCellConnectionType);
                showLine6(TelephonyManager.PHONE_TYPE_GSM);
                if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
            }
            if (cellInfoFirst) requestMmapLocation(mMCC, mMNC, LAC, CID, TelephonyManager.PHONE_TYPE_GSM);
        }

        cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
        if (DBG)
            Log.i(TAG, "GSM  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthGsm);
        if (bDebugFlag)
            writeCellString("// " + TAG + " GSM  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthGsm + "\n");
        // The timing advance is read only from the registered or first entry, and only where the
        // hidden field exists (N and later, as getByReflection resolves it).
        if ((bRegistered || cellInfoFirst) && (fGsmTimingAdvance != null)) {
            String ID = makeID(TelephonyManager.PHONE_TYPE_GSM);
            try {
                gsmTimingAdvance = (Integer) fGsmTimingAdvance.get(cellSignalStrengthGsm);
                // MAX_VALUE means no TA: the circle is removed unless circles are tracked, and
                // timingAdvance becomes -1.
                if (gsmTimingAdvance != (Integer.MAX_VALUE)) {
                    if (bShowTimingAdvance) showTimingCircleOnMap(true, gsmTimingAdvance, ID, CID, TelephonyManager.PHONE_TYPE_GSM);
                    Log.e(TAG, "GSM TimingAdvance " + gsmTimingAdvance);
                    timingAdvance = gsmTimingAdvance;
                } else {
                    showTimingCircleOnMap(false, gsmTimingAdvance, ID, CID, TelephonyManager.PHONE_TYPE_GSM);
                    timingAdvance = -1;
                }
            } catch (Exception e) {
                Log.e(TAG, "mGsmTimingAdvance failed");
            }
        }

        extractSignalStrength(cellSignalStrengthGsm);
        if ((gsmSignalStrength == Integer.MAX_VALUE) || (gsmSignalStrength < 0))
            gsmSignalStrength = 99;
        if ((gsmBitErrorRate == Integer.MAX_VALUE) || (gsmBitErrorRate < 0))
            gsmBitErrorRate = 99;
        if ((bRegistered || cellInfoFirst)
                && ((gsmSignalStrength != 99) || ((gsmBitErrorRate != 99) && (gsmBitErrorRate != 0)))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
        }
    }

    private void processCellInfo(CellInfoLte cellInfoLte, int cellIndex, boolean bGetAllCellFlag) {
        String TAG = "processCellInfo Lte";
        CellIdentityLte cellIdentityLte;
        CellSignalStrengthLte cellSignalStrengthLte;
        boolean cellInfoFirst = (cellIndex == 0);

        final boolean bRegistered = cellInfoLte.isRegistered();
        boolean bJustLte = (cellIndex == 0);
        cellIdentityLte = cellInfoLte.getCellIdentity();
        if (DBG) Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellIdentityLte);
        if (bDebugFlag)
            writeCellString("// " + TAG + " LTE   " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellIdentityLte + "\n");
        int xMCC = cellIdentityLte.getMcc();
        int xMNC = cellIdentityLte.getMnc();
        int xTAC = cellIdentityLte.getTac();
        int xCI = cellIdentityLte.getCi();
        int xPCI = cellIdentityLte.getPci();
        if (bRegistered || cellInfoFirst) {
            mEarfcn = -1;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mEarfcn = cellIdentityLte.getEarfcn();
            } else if (mGetEarfcn != null) {
                try {
                    mEarfcn = (Integer) mGetEarfcn.invoke(cellIdentityLte);
                } catch (Exception ex) {
                    Log.e(TAG, "getEarfcn failed " + cellIdentityLte, ex);
                }
            }
        }

        if ((xMCC == Integer.MAX_VALUE) || (xMCC == 0)) xMCC = -1;
        if (xMNC == Integer.MAX_VALUE) xMNC = -1;
        if (xTAC == Integer.MAX_VALUE) xTAC = -1;
        if (xCI == Integer.MAX_VALUE) xCI = -1;
        if (xPCI == Integer.MAX_VALUE) xPCI = -1;
        // A registered entry needs a PCI from 0 to 503, the LTE physical cell id range.
        if ((bRegistered && ((xMCC == -1) || (xMNC == -1) || (xTAC == -1) || (xCI == -1) || (xPCI < 0) || (xPCI > 503)))) {
            if (DBG) Log.w(TAG, "BAD LTE ID MCC " + xMCC + " MNC " + xMNC + " TAC " + xTAC + " CI " + xCI + " PCI " + xPCI + " EARFCN " + mEarfcn);
        } else if ((xMCC != -1) && (xMNC != -1) && (xTAC != -1) && (xCI != -1)) {
            if (DBG)
                Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + "MCC " + xMCC + " MNC " + xMNC + " TAC " + xTAC + " CI " + xCI + " PCI " + xPCI + " EARFCN " + mEarfcn);
            if (bRegistered || cellInfoFirst) {
                mMCC = xMCC;
                mMNC = xMNC;
                TAC = xTAC;
                CI = xCI;
                PCI = xPCI;
                if (!bBaseCoordinateFlag) showLine6(TelephonyManager.PHONE_TYPE_GSM);
            }
            if (cellInfoFirst) requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
        }
        cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        if (DBG)
            Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthLte);
        if (bDebugFlag)
            writeCellString("// " + TAG + " LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthLte + "\n");
        int mDbm = cellSignalStrengthLte.getDbm();
        if (mDbm == Integer.MAX_VALUE) mDbm = -1;
        // Writes mSignalStrength, mRSRP, mRSRQ, mRSSNR, mCQI and mLteTimingAdvance from this
        // entry, whether or not it is the serving cell.
        extractSignalStrength(cellSignalStrengthLte);
        if (mCQI != -1) Log.w(TAG, "CQI: " + mCQI);
        if (bRegistered || cellInfoFirst) {
            String ID = makeID(4);
            // -1 is what extractSignalStrength stores for an unreported TA.
            if (mLteTimingAdvance != -1) {
                if (bShowTimingAdvance)
                    showTimingCircleOnMap(true, mLteTimingAdvance, ID, CI, 4);
                timingAdvance = mLteTimingAdvance;
            } else {
                showTimingCircleOnMap(false, mLteTimingAdvance, ID, CI, 4);
                timingAdvance = -1;
            }
        }
        if (mRSRP != mDbm) Log.w(TAG, "RSRP " + mRSRP + " Dbm " + mDbm);
        if (bRegistered && ((mSignalStrength == -1) || (mRSRP == -1) || (mRSRQ == -1))) {
            if (DBG)
                Log.w(TAG, "BAD LTE " + cellIndex + " (reg)  SS " + mSignalStrength + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR + " TA " + mLteTimingAdvance);
        } else {
            if (DBG)
                Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + "SS " + mSignalStrength + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR + " TA " + mLteTimingAdvance);
        }
        if (((cellIndex == 0) || ((cellIndex == 1) && !bJustLte))
                && (mSignalStrength > 0)
                && (xTAC > 0)
                && (xCI > 0)) {
            showLine10();
            showLine11(true, true, bGetAllCellFlag);
            if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void processCellInfo(CellInfoWcdma cellInfoWcdma, int cellIndex, boolean bGetAllCellFlag) {
        String TAG = "processCellInfo Wcdma";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            CellIdentityWcdma cellIdentityWcdma;
            CellSignalStrengthWcdma cellSignalStrengthWcdma;
            boolean cellInfoFirst = (cellIndex == 0);
            //only the registered or the first cell updates the tracked cell state
            final boolean bRegistered = cellInfoWcdma.isRegistered();
            cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
            if (DBG) Log.i(TAG, "WCDMA " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellIdentityWcdma);
            if (bDebugFlag)
                writeCellString("// " + TAG + " WCDMA " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellIdentityWcdma + "\n");
            int xMCC = cellIdentityWcdma.getMcc();
            int xMNC = cellIdentityWcdma.getMnc();
            int xCID = cellIdentityWcdma.getCid();
            int xLAC = cellIdentityWcdma.getLac();
            int xPSC = cellIdentityWcdma.getPsc();

            if (bRegistered || cellInfoFirst) {
                mUarfcn = -1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mUarfcn = cellIdentityWcdma.getUarfcn();
                } else if (mGetUarfcn != null) {
                    try {
                        mUarfcn = (Integer) mGetUarfcn.invoke(cellIdentityWcdma);
                    } catch (Exception ex) {
                        Log.e(TAG, "getUarfcn failed " + cellIdentityWcdma, ex);
                    }
                }
            }

            if ((xMCC == Integer.MAX_VALUE) || (xMCC == 0)) xMCC = -1;
            if (xMNC == Integer.MAX_VALUE) xMNC = -1;
            if (xLAC == Integer.MAX_VALUE) xLAC = -1;
            if (xCID == Integer.MAX_VALUE) xCID = -1;
            if (xPSC == Integer.MAX_VALUE) xPSC = -1;
            // A registered entry needs a PSC from 0 to 511.
            if (bRegistered && ((xCID == -1) || (xLAC == -1) || (xPSC < 0) || (xPSC > 511))) {
                if (DBG) Log.w(TAG, "BAD WCDMA  LAC " + xLAC + " CID " + xCID + " PSC " + xPSC);
            } else if ((xCID != -1) && (xLAC != -1) && (xPSC != -1)) {
                if (DBG)
                    Log.i(TAG, "WCDMA " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + " LAC " + xLAC + " CID " + xCID + " PSC " + xPSC);
                if (bRegistered || cellInfoFirst) {
                    CID = xCID;
                    mMCC = xMCC;
                    mMNC = xMNC;
                    LAC = xLAC;
                    CID = xCID;
                    PSC = xPSC;
                    mCellConnectionType = TelephonyManager.PHONE_TYPE_GSM;
                    BID = 0;
                    NID = 0;
                    SID = 0;

                    showLine1(true, mCellConnectionType);
                    showLine6(TelephonyManager.PHONE_TYPE_GSM);
                    if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
                }
                if (cellInfoFirst) requestMmapLocation(mMCC, mMNC, LAC, CID, TelephonyManager.PHONE_TYPE_GSM);
            }
            cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
            if (DBG)
                Log.i(TAG, "WCDMA " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthWcdma);
            if (bDebugFlag)
                writeCellString("// " + TAG + " WCDMA " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthWcdma + "\n");
            extractSignalStrength(cellSignalStrengthWcdma);

            //default, if there was no signal strength given
            if ((gsmSignalStrength == Integer.MAX_VALUE) || (gsmSignalStrength < 0))
                gsmSignalStrength = 99;
            if ((gsmBitErrorRate == Integer.MAX_VALUE) || (gsmBitErrorRate < 0))
                gsmBitErrorRate = 99;

            if (bRegistered || cellInfoFirst) {
                if ((gsmSignalStrength != 99) || ((gsmBitErrorRate != 99) && (gsmBitErrorRate != 0))) {
                    showLine2(mCellConnectionType);
                    if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
                }
                mLteTimingAdvance = -1; //invalid timing advance (Wcdma)
            }
        }
    }

    /**
     * GPS log switch, toggled by the Gps menu item and saved in the preferences.
     */
    private static boolean bGpsWriteFlag = true;

    /**
     * When true, every satellite gets its own line in the GPS log.
     */
    private static boolean bWriteSatellites = false;

    private boolean bBaseCoordinateFlag;  // True if base station coordinate calculated

    // Base station database for coordinates
    private BaseStation.BaseStations baseStations = null;

    /**
     * Static, like dLongitude, so the last position survives activity recreation within the
     * process.
     */
    private static double dLatitude = 0.0;

    // Cellular technology and ServiceState:

    private int mCellConnectionType = 0;

    // LTE
    private int TAC = 0;   // LTE Tracking Area Code
    /**
     * LTE signal strength in ASU from reflection; -1 when not on LTE and 99 when unknown.
     */
    private int mSignalStrength = -1;

    /**
     * GPS log stream; null while closed or after a write error.
     */
    private FileOutputStream dataGpsOut = null;
    /**
     * Five decimals of a degree, about one metre of latitude.
     */
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    // Methods and Fields used by reflection to get more measurements
    private Method mGetTimeStampType = null;

    private Method mGetTdScdmaDbm = null;

    /**
     * Dispatches each non-null entry to the matching processCellInfo overload with its position k
     * among the non-null entries, so k == 0 is the first reported cell. For a full poll on N and
     * later it clears all stored ids first, so only cells in this list remain. Each entry's
     * timestamp becomes sTime and cTime. A null or empty list returns without touching anything.
     */
    private void processCellInfos(List<CellInfo> cellInfos, boolean getAllCellInfoFlag) {
        int k = 0;
        final String TAG = "processCellInfos";
        if (cellInfos == null) {
            if (DBG) {
                Log.w(TAG, "cellInfos is null (no connection?)");
            }
            return;
        }
        int nCells = cellInfos.size();
        if (nCells == 0) {
            if (DBG) {
                Log.w(TAG, "cellInfos has zero elements (no connection?)");
            }
            return;
        }
        if (DBG) {
            Log.i(TAG, "cellInfos for " + nCells + " cells " + (getAllCellInfoFlag ? " (all)" : " (single)") + ":");
        }
        if (bDebugFlag) {
            writeCellString("// " + TAG + " cellInfos for " + nCells + " cells " +
                    (getAllCellInfoFlag ? " (all)" : " (single)") + ":\n");
        }
        int numRegisteredCells = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getAllCellInfoFlag) {
            CID = 0;
            LAC = 0;
            PSC = -1;
            BID = 0;
            NID = 0;
            SID = 0;
            CI = 0;
            TAC = 0;
        }
        for (CellInfo cellInfo : cellInfos) {
            if (cellInfo == null) {
                continue;
            }
            boolean bRegistered = cellInfo.isRegistered();
            if (bRegistered) {
                numRegisteredCells++;
            }
            long timeStamp = cellInfo.getTimeStamp();
            sTime = timeStamp;
            cTime = timeStamp;
            if (mGetTimeStampType != null && mTimeStampTypeToString != null) {
                getTimeStampType(cellInfo);
            }
            if (cellInfo instanceof CellInfoCdma) {
                processCellInfo((CellInfoCdma) cellInfo, k, getAllCellInfoFlag);
            } else if (cellInfo instanceof CellInfoLte) {
                processCellInfo((CellInfoLte) cellInfo, k, getAllCellInfoFlag);
            } else if (cellInfo instanceof CellInfoGsm) {
                processCellInfo((CellInfoGsm) cellInfo, k, getAllCellInfoFlag);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (cellInfo instanceof CellInfoWcdma) {
                    processCellInfo((CellInfoWcdma) cellInfo, k, getAllCellInfoFlag);
                }
            } else {
                // Unknown cell type: reset identities
                mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;
                Log.e(TAG, "CellInfo is class " + cellInfo.getClass());
                Log.e(TAG, "CellInfo " + k + (bRegistered ? " (reg) " : " (not reg) ") + cellInfo);
                CID = 0;
                LAC = 0;
                PSC = -1;
                BID = 0;
                NID = 0;
                SID = 0;
                if (DBG) {
                    Log.e(TAG, "CDMA reset: " + SID + ":" + NID + ":" + BID);
                }
                if (DBG) {
                    writeCellString("// ERROR: " + TAG + " " + cellInfo + "\n");
                }
            }
            k++;
        }
        if (DBG) {
            if (numRegisteredCells == 0) {
                Log.i(TAG, "No registered cells");
            }
            if (numRegisteredCells > 2) {
                Log.e(TAG, "More than two registered cells " + numRegisteredCells + " ?");
            } else if (numRegisteredCells > 1) {
                Log.i(TAG, "Two registered cells");
            }
        }
    }

    /**
     * Returns the hidden timestamp type of an entry as text, or null when either reflective call
     * fails.
     */
    private String getTimeStampType(CellInfo cellInfo) {
        final String TAG = "getTimeStampType";
        String s;
        try {
            int timeStampType = (Integer) mGetTimeStampType.invoke(cellInfo);
            s = (String) mTimeStampTypeToString.invoke(cellInfo, timeStampType);
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
            s = null;
        }
        return s;
    }

    void convertLatLong(int bsLatRaw, int bsLonRaw) {
        final String TAG = "convertLatLong";
        bBaseCoordinateFixed = false;
        bBaseCoordinateOracle = false;
        bBaseCoordinateFlag = false;
        if (bsLatRaw >= -1296000 && bsLatRaw <= 1296000 &&
                bsLonRaw >= -2592000 && bsLonRaw <= 2592000) {
            // Base station coordinates given in Base Station ID
            bsLatitude = quartSecToDecDegrees(bsLatRaw);
            bsLongitude = quartSecToDecDegrees(bsLonRaw);
            bBaseCoordinateFlag = true;
        } else if (bsLatRaw == 0 || bsLatRaw == Integer.MAX_VALUE) {

            if (nBaseStations > 0 && SID > 0 && NID > 0 && BID > 0) {
                Pair<Double, Double> bsCoords = baseStations.findCoordinates(SID, NID, BID);
                bsLatitude = bsCoords.first;
                bsLongitude = bsCoords.second;
                // A 0.0 from the table means the base was not found; the flags then stay false.
                if (bsLatitude == 0.0 || bsLongitude == 0.0) {
                    // Not found. Nothing else to do.
                } else {
                    bBaseCoordinateOracle = true;
                    bBaseCoordinateFlag = true;
                }
            }

        } else {
            // Base station coordinates out of range: fix them using the current location
            if (dLatitude != 0.0 && dLongitude != 0.0) {
                Pair<Integer, Integer> bsLocation = sgxLocationFix(bsLatRaw, dLatitude, dLongitude);
                int bsLat = bsLocation.first;
                int bsLon = bsLocation.second;
                bsLatitude = quartSecToDecDegrees(bsLat);
                bsLongitude = quartSecToDecDegrees(bsLon);
                bBaseCoordinateFixed = true;
                bBaseCoordinateFlag = true;
                if (DBG) {
                    Log.w(TAG, "bsLat/bsLon Adjusted " + bsLat + " " + bsLon + " => " + bsLatitude + " " + bsLongitude);
                }
            }
        }
    }

    /**
     * Reads the LTE values through the hidden SignalStrength getters, logs out-of-range values in
     * debug mode, and maps unknowns: an SS of MAX_VALUE or 0 becomes 99, and any other value of
     * MAX_VALUE becomes -1. If a getter throws, the ones after it keep their previous values.
     */
    void extractSignalStrengthLteSS(SignalStrength signalStrength) {
        final String TAG = "extractSigStrLteSS";
        try {
            if (mGetLteSS != null) {
                mSignalStrength = (Integer) mGetLteSS.invoke(signalStrength);
            }
            if (mGetLteRsrp != null) {
                mRSRP = (Integer) mGetLteRsrp.invoke(signalStrength);
            }
            if (mGetLteRsrq != null) {
                mRSRQ = (Integer) mGetLteRsrq.invoke(signalStrength);
            }
            if (mGetLteRssnr != null) {
                mRSSNR = (Integer) mGetLteRssnr.invoke(signalStrength);
            }
            if (mGetLteCqi != null) {
                mCQI = (Integer) mGetLteCqi.invoke(signalStrength);
            }
            if (mGetTdScdmaDbm != null) {
                int tdScdmaDbm =  (Integer) mGetTdScdmaDbm.invoke(signalStrength);
                if (tdScdmaDbm != Integer.MAX_VALUE && DBG) {
                    Log.w(TAG, "TD-SCDMA Dbm " + tdScdmaDbm);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

        // Debug-only range checks: SS 0 to 31 ASU, RSRP -140 to -44 dBm, RSRQ -20 to -3 dB, RSSNR
        // -200 to 300 in tenths of a dB, CQI 0 to 15.
        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE && DBG) { // Check SignalStrength values
            if (mSignalStrength < 0 || mSignalStrength > 31) {
                Log.e(TAG, "SS " + mSignalStrength);
            }
            if (mRSRP < -140 || mRSRP > -44) {
                Log.e(TAG, "RSRP " + mRSRP);
            }
            if (mRSRQ < -20  || mRSRQ > -3) {
                Log.e(TAG, "RSRQ " + mRSRQ);
            }
            if (mRSSNR < -200 || mRSSNR > 300) {
                Log.e(TAG, "RSSNR " + mRSSNR);
            }
            if (mCQI < 0 || mCQI > 15) {
                Log.e(TAG, "CQI " + mCQI);
            }
        }

        if (DBG && (mGetLteSS == null || mGetLteRsrp == null|| mGetLteRsrq == null ||
                mGetLteRssnr == null || mGetLteCqi == null)) {
            Log.w(TAG, "missing methods");
        }

        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE &&
                mRSRP != Integer.MAX_VALUE && mRSRQ != Integer.MAX_VALUE) {
            if (DBG) {
                Log.i(TAG, "SS: " + mSignalStrength + " RSRP: " + mRSRP + " RSRQ: " + mRSRQ +
                        " RSSNR: " + mRSSNR + " CQI: " + mCQI);
            }
        }

        if (mSignalStrength == Integer.MAX_VALUE || mSignalStrength == 0) {
            mSignalStrength = 99;
        }

        if (mRSRP == Integer.MAX_VALUE)   mRSRP = -1;
        if (mRSRQ == Integer.MAX_VALUE)   mRSRQ = -1;
        if (mRSSNR == Integer.MAX_VALUE)  mRSSNR = -1;
        if (mCQI == Integer.MAX_VALUE)    mCQI = -1;
    }

    /**
     * Field counterpart of the getter version. It reads the private CellSignalStrengthLte fields,
     * the timing advance included, and maps unknowns the same way.
     */
    void extractSignalStrength(CellSignalStrengthLte cellSignalStrengthLte) {
        final String TAG = "extractSigStrLte";

        try {
            if (fSignalStrength != null) {
                mSignalStrength = (Integer) fSignalStrength.get(cellSignalStrengthLte);
            }
            if (fRsrp != null) {
                mRSRP = (Integer) fRsrp.get(cellSignalStrengthLte);
            }
            if (fRsrq != null) {
                mRSRQ = (Integer)  fRsrq.get(cellSignalStrengthLte);
            }
            if (fRssnr != null) {
                mRSSNR = (Integer) fRssnr.get(cellSignalStrengthLte);
            }
            if (fCqi != null) {
                mCQI = (Integer) fCqi.get(cellSignalStrengthLte);
            }
            if (fLteTimingAdvance != null) {
                mLteTimingAdvance = (Integer) fLteTimingAdvance.get(cellSignalStrengthLte);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fields LTE", ex);
        }

        if (mSignalStrength != 99 && mSignalStrength != Integer.MAX_VALUE) { // Check SignalStrength values
            if (mSignalStrength < 0 || mSignalStrength > 31) {
                if (DBG) {
                    Log.e(TAG, "SS " + mSignalStrength);
                }
            }
            if (mRSRP < -140 || mRSRP > -44) {
                if (DBG) {
                    Log.e(TAG, "RSRP " + mRSRP);
                }
            }
            if (mRSRQ < -20  || mRSRQ > -3) {
                if (DBG) {
                    Log.e(TAG, "RSRQ " + mRSRQ);
                }
            }
            if (mRSSNR < -200 || mRSSNR > 300) {
                if (DBG) {
                    Log.e(TAG, "RSSNR " + mRSSNR);
                }
            }
            if (mCQI < 0 || mCQI > 15) {
                if (DBG) {
                    Log.e(TAG, "CQI " + mCQI);
                }
            }
        }

        if (mSignalStrength == Integer.MAX_VALUE || mSignalStrength == 0) {
            mSignalStrength = 99;
        }

        if (mRSRP == Integer.MAX_VALUE)   mRSRP = -1;
        if (mRSRQ == Integer.MAX_VALUE)   mRSRQ = -1;
        if (mRSSNR == Integer.MAX_VALUE)  mRSSNR = -1;
        if (mCQI == Integer.MAX_VALUE)    mCQI = -1;
        if (mLteTimingAdvance == Integer.MAX_VALUE) mLteTimingAdvance = -1;
    }

    /**
     * Reads the private strength, error rate and, where present, TA fields; the caller normalizes
     * the values to 99.
     */
    void extractSignalStrength(CellSignalStrengthGsm cellSignalStrengthGsm) {
        final String TAG = "extractSigStrGsm";

        try {
            if (fGsmSignalStrength != null) {
                gsmSignalStrength = (Integer) fGsmSignalStrength.get(cellSignalStrengthGsm);
            }
            if (fGsmBitErrorRate != null) {
                gsmBitErrorRate = (Integer) fGsmBitErrorRate.get(cellSignalStrengthGsm);
            }
            if (fGsmTimingAdvance != null) {
                gsmTimingAdvance = (Integer) fGsmTimingAdvance.get(cellSignalStrengthGsm);
                if (gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e(TAG, "Gsm Timing Advance " + gsmTimingAdvance);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fields GSM", ex);
        }
    }

    void extractSignalStrength(CellSignalStrengthWcdma cellSignalStrengthWcdma) {
        final String TAG = "extractSigStrWcdma";

        try {
            if (fWcdmaSignalStrength != null) {
                gsmSignalStrength = (Integer) fWcdmaSignalStrength.get(cellSignalStrengthWcdma);
            }
            if (fWcdmaBitErrorRate != null) {
                gsmBitErrorRate = (Integer) fWcdmaBitErrorRate.get(cellSignalStrengthWcdma);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fields WCDMA", ex);
        }
    }

    /**
     * Formats both coordinates with five decimals, separated by a space.
     */
    private String makeStringFromLatLong(double dLatitude, double dLongitude) {
        String sLoc = mLatFormat.format(dLatitude) + " " + mLonFormat.format(dLongitude);
        return sLoc;
    }

    final void handleGpsStatusEvent(int event) {
        final String TAG = "onGpsStatusChanged";
        String SL = "(Status Listener)";
        String PR = "";
        String str;
        int nSat = 0, nUsedInFix = 0;
        long mTime = System.currentTimeMillis();
        // Last known GPS location, used for the coordinates in the log line; null without
        // permission or without a location.
        Location location = getGpsLocation();

        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                xSatellites = nSatellites = 0;
                str = "GPS SL "+ makeStringFromTime(mTime) + " STARTED";
                if (DBG) {
                    Log.v(TAG, str + " " + SL);
                }
                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                xSatellites = nSatellites = 0;
                str = "GPS SL "+ makeStringFromTime(mTime) + " STOPPED";
                if (DBG) Log.v(TAG, str + " " + SL);
                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // getGpsStatus needs the fine location permission
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") != PERMISSION_GRANTED) {
                    return;
                }
                GpsStatus gpsStatus;
                try {
                    gpsStatus = mLocationManager.getGpsStatus(null);
                } catch (SecurityException e) {
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission needed");
                    break;
                }

                int iFirstFixTime = gpsStatus.getTimeToFirstFix();
                str = "GPS SL "+ makeStringFromTime(mTime) + " ";
                if (location != null) {
                    str += location.getLatitude() + ", " + location.getLongitude() + " ";
                }
                // Milliseconds to seconds: 12345 becomes 12.345 sec.
                str += "TimetoFirstFix " + (iFirstFixTime / 1000.0) + " sec";
                if (DBG) {
                    Log.v(TAG, str + " " + SL);
                }
                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // getGpsStatus needs the fine location permission
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") != PERMISSION_GRANTED) {
                    return;
                }

                try {
                    gpsStatus = mLocationManager.getGpsStatus(null);
                } catch (SecurityException e) {
                    Log.e(TAG, "ACCESS_FINE_LOCATION permission needed");
                    break;
                }

                int nHasAlmanac = 0, nHasephemeris = 0;
                for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                    if (satellite.usedInFix())  ++nUsedInFix;
                    if (satellite.hasAlmanac()) ++nHasAlmanac;
                    if (satellite.hasEphemeris()) ++nHasephemeris;
                    ++nSat;
                }
                nSatellites = nSat; xSatellites = nUsedInFix;
                str = "GPS SL "+ makeStringFromTime(mTime) + " ";
                if (location != null) {
                    str += location.getLatitude() + ", " + location.getLongitude() + " ";
                }
                str += "List of " + nSatellites + " satellites ("
                        + nUsedInFix + " used in fix):";
                Log.v(TAG, str + " " + SL);
                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                if (bWriteSatellites && dataGpsOut != null) {
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                        StringBuilder sb = new StringBuilder(128);
                        boolean bUsedInFix;
                        int prn = satellite.getPrn(); float snr = satellite.getSnr();
                        float azimuth = satellite.getAzimuth(); float elevation = satellite.getElevation();
                        bUsedInFix = satellite.usedInFix();
                        boolean bHasAlmanac = satellite.hasAlmanac(); boolean bHasephemeris = satellite.hasEphemeris();
                        sb.append("GPS PR ");
                        // One-digit values get a leading space so the columns line up.
                        if (prn < 10) sb.append(" ");
                        sb.append(prn);
                        sb.append((bHasAlmanac)     ? " A=Y " : " A=N ");
                        sb.append((bHasephemeris)   ? " E=Y " : " E=N ");
                        sb.append((bUsedInFix)      ? " U=Y " : " U=N ");
                        sb.append(" SNR ");
                        if (snr < 10) sb.append(" ");
                        sb.append(snr);
                        sb.append(" azi ");
                        if (azimuth < 10)  sb.append("  ");
                        else if (azimuth < 100) sb.append(" ");
                        sb.append(azimuth);
                        sb.append(" ele ");
                        if (elevation < 10) sb.append(" ");
                        sb.append(elevation);
                        str = sb.toString();
                        Log.v(TAG, str + " " + PR);
                        if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                    }
                }

                if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld) {
                    showLine5(false);
                    nSatellitesOld = nSatellites; xSatellitesOld = xSatellites;
                }
                break;

            default:
                break;

        }

    }
    /**
     * Debug switch for per-satellite logging in the GNSS callback.
     */
    private static boolean bLogSatellites = false;

    private static int b1XRTT = 0;
    private static int bEVDOA = 0;
    private static int bEHRDP = 0;
    private static int bLTE = 0;

    private static int n1XRTT = 0;
    private static int nEVDOA = 0;
    private static int nEHRDP = 0;
    private static int nLTE = 0;
    /**
     * Line-1 label for passingSense -1, 0 and 1, at index passingSense + 1.
     */
    private static final String[] passing = { "R", " ", "L" };

    private TextView txtMessage1 = null;

    /**
     * Phone type and the registered network's MCC/MNC; -1 means not parsed yet.
     */
    private int mPhoneType = PHONE_TYPE_NONE, nMCC = -1, nMNC = -1;
    /**
     * CDMA system, network and base ids; 0 means unknown.
     */
    private int SID = 0, NID = 0, BID = 0;
    /**
     * A PSC of -1 means none; makeRow writes only positive ids.
     */
    private int cdmaDbm = 0, cdmaEcio = 0, LAC = 0, CID = 0, PSC = -1;
    private int gsmSignalStrength = 0, gsmBitErrorRate = 0;
    private int evdoDbm = 0, evdoEcio = 0, evdoSnr = 0;
    /**
     * Channel numbers and BSIC, -1 when unknown. showLine3 and makeRow prefer EARFCN, then UARFCN,
     * then ARFCN.
     */
    private int mArfcn = -1, mBsic = -1, mUarfcn = -1, mEarfcn = -1;
    private boolean bGpsFlag = false, bFusedFlag = false, bWiFiFlag = false;

    // LastKnownLocation section
    private LocationManager mLocationManager = null;
    /**
     * Location values; -1 means the location did not include them.
     */
    private float mAccuracy = -1, mSpeed = -1, mBearing = -1;
    /**
     * Spinner counters, one per line, advanced on each redraw.
     */
    private int cCount = 0, sCount = 0, nCount = 0, gCount = 0, fCount = 0;

    private int xSatellites = 0, nSatellites = 0;
    private int xSatellitesOld = 0, nSatellitesOld = 0;

    private String str1Saved = "", str2Saved = "", str4Saved = "", str5Saved = "";
    DecimalFormat mSpeedFormat = new DecimalFormat("#0.00");

    // Constellation names indexed by GnssStatus constellation type
    private final String[] sType = {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

    /**
     * Builds the GnssStatus callback used from N on. It mirrors handleGpsStatusEvent, but takes
     * the counts and per-satellite data from the GnssStatus argument instead of querying
     * LocationManager.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private void setupGnssCallback() {
        mGnssStatusCallback = new GnssStatus.Callback() {

            String TAG = "onGnssStatusChanged";
            String SL = "(Callback)";
            String PR = "";
            String text;

            @Override
            public void onStarted() {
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
                    // Clamped so that sType, with seven entries, is never indexed out of range.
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

                // Tracked is the reported satellite count; used is the number with usedInFix.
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

                if ( bWriteSatellites && dataGpsOut != null ) {
                    // Cycle through each satellite seen
                    for (x = 0; x < svCount; x++) {

                        StringBuilder sb = new StringBuilder(128);

                        float azimuthDegrees = status.getAzimuthDegrees(x);
                        float elevationDegrees = status.getElevationDegrees(x);
                        float cn0DbHz = status.getCn0DbHz(x);
                        int iConstellation = status.getConstellationType(x);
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
                        // The two tests pad azimuths below 10 with two spaces and those below 100
                        // with one.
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
        // Returns the GPS provider's last known location when fine location is granted, otherwise
        // null.
        Location mCurrentLocation = null;

        if ( checkMyPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
            mCurrentLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } else {
            Log.e("CellTracker","ACCESS_FINE_LOCATION permission not granted");
        }

        return mCurrentLocation;
    }


    /**
     * Draws the serving cell line. With bLogFlag it rebuilds the text: type, MCC:MNC when known,
     * the ids, a hex form of the CID or BID, the sector label and the passing arrow. Without it
     * the saved text is reused. The row count and the spinner are always appended.
     */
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
                        // Short BIDs get a trailing space so the text after them stays aligned.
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
                // Hex shorter than four digits gets one leading 0: 1A3 becomes 0x01A3 and A3
                // becomes 0x0A3.
                hexSSID = Integer.toHexString(SSID).toUpperCase(Locale.US);
                if ( hexSSID.length() < 4 ) {
                    hexSSID = "0x0" + hexSSID;
                } else {
                    hexSSID = "0x" + hexSSID;
                }
                sb.append(" (").append(hexSSID).append(") ");
                if ( sectorDigit >= 0 && sectorDigit <= 3 ) {
                    sb.append(compass[sectorDigit]);
                } else {
                    sb.append("  ");
                }
                sb.append(" ");
                if ( passingSense >= -1 && passingSense <= 1 ) {
                    sb.append(passing[passingSense + 1]);
                } else {
                    sb.append(" ");
                }

            }
            str1Saved = sb.toString();
        } else {
            sb.append(str1Saved);
        }
        // & 0x03 cycles the spinner index through 0 to 3, and it stays in range even after the
        // counter wraps negative.
        sb.append(" (").append(cell_row_count).append(")").append(mSpinner[cCount++ & 0x03]);

        String text = sb.toString();
        txtMessage1.setText(text);
        if ( bLogFlag && DBG ) {
            Log.d("Line 1", text);
        }
    }

    /**
     * Converts GSM ASU to dBm as 2 * ASU - 113, so ASU 20 gives -73 dBm. 99, the unknown value, is
     * shown as -120.
     */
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

    /**
     * Draws the signal line for the connection type: GSM shows dBm converted from ASU plus the bit
     * error rate, and CDMA shows dBm and Ec/Io. N/A when nothing is known.
     */
    private void showLine2( int mCellConnectionType ) {
        StringBuilder sb = new StringBuilder(64);

        switch (mCellConnectionType) {
            case PHONE_TYPE_NONE:
                sb.append("NONE - no radio?");
                break;

            case PHONE_TYPE_GSM:
                sb.append("GSM  ");
                if (gsmSignalStrength == 99 && (gsmBitErrorRate == 99 || gsmBitErrorRate == 0)) {
                    sb.append("N/A");
                } else {
                    int dbm = dbmFromSignalStrengthI(gsmSignalStrength);
                    sb.append("dBm ").append(dbm).append(" BER ").append(gsmBitErrorRate);
                }
                break;

            case PHONE_TYPE_CDMA:
                sb.append("CDMA ");
                // Both readings at or below their floors (-120 dBm, -160) mean no reading.
                if (cdmaDbm <= -120 && cdmaEcio <= -160) {
                    sb.append("N/A");
                } else {
                    sb.append("dBm ");
                    if (cdmaDbm > -100) {
                        sb.append(" ");
                    }
                    sb.append(cdmaDbm).append(" EcIo ");
                    // cdmaEcio is in tenths of a dB: -75 prints as -7.5 and -80 as -8.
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
        str2Saved = text;
    }


    private void showLine3( boolean bLogFlag ) {
        StringBuilder sb = new StringBuilder(64);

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

    /**
     * Draws the provider and the position. A network location type from the extras, when given,
     * replaces the provider name, and altitude is added only for GPS or fused locations that have
     * one.
     */
    private void showLine4(boolean bLogFlag)
    {
        StringBuilder sb = new StringBuilder(64);

        if (sNLT != null) {
            sb.append(sNLT.toUpperCase(Locale.US));
        } else {
            sb.append(mProvider.toUpperCase(Locale.US));
        }

        // Padding after short provider names keeps the coordinates in a similar column.
        if (bGpsFlag) {
            sb.append("  ");
        } else if ( bWiFiFlag ) {
            sb.append(" ");
        }

        sb.append(" ").append(mLatFormat.format(dLatitude));
        sb.append(" ").append(mLonFormat.format(dLongitude));

        if ( (bGpsFlag || bFusedFlag ) && mAltitude >= 0)
        {
            sb.append(" h ").append(Math.round(mAltitude));
        }

        sb.append( mSpinner[gCount++ & 0x03] );

        String text = sb.toString();
        txtMessage4.setText(text);
        if (bLogFlag && DBG) {
            str4Saved = text;
        }
    }

    /**
     * Draws the accuracy and, for GPS or fused locations, speed and bearing. false reuses the
     * saved text, so satellite updates change only the Sat used/tracked part, which is added once
     * the line has text and a count is positive.
     */
    private void showLine5(boolean bLogFlag) {
        StringBuilder sb = new StringBuilder(64);
        int iAccuracy, iBearing;

        if ( bLogFlag ) {
            iAccuracy = (int) mAccuracy;

            sb.append("acc ");
            if (iAccuracy < 10) {
                sb.append("  ");
            } else if (iAccuracy < 100) {
                sb.append(" ");
            }

            sb.append(iAccuracy);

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

        if ( (str5Saved.length() > 0) && (nSatellites > 0 || xSatellites > 0)) {
            sb.append(" Sat ").append(xSatellites).append("/").append(nSatellites);
        }

        sb.append(mSpinner[fCount++ & 0x03]);

        String text = sb.toString();
        txtMessage5.setText(text);
        if ( bLogFlag && DBG) {
            text += " (dR " + (int) dShift + ")";
            Log.d("Line 4 & 5", str4Saved + " " + text);
        }
        str4Saved = "";

    }


    /**
     * Four-frame spinner appended to each line, so a redraw is visible even when the text is
     * unchanged.
     */
    private final static String[] mSpinner = { " |", " /", " -", " \\" };
    /**
     * When false, the MMAP columns of each row are left empty.
     */
    private static boolean bShowMmapInfo = true;

    /**
     * Text for mmapCode 0 to 9; any other code prints as a number.
     */
    private static final String[] mmapErrorCode = {
            "OK", "NOT FOUND", "ERROR", "SEARCHING", "TIMEOUT", "MALFORMED",
            "PROTOCOL", "EOF", "I/O EXP", "IDLE"
    };

    private TextView txtMessage6 = null;

    private TextView txtMessage7 = null;

    private TextView txtMessage8 = null;

    private TextView txtMessage9 = null;

    private TextView txtMessage10 = null;

    private TextView txtMessage11 = null;

    /**
     * Registered operator string, MCC followed by MNC, and its display name, both from
     * getRegisteredInfo.
     */
    private String mNetworkOperator = "";

    private String mNetworkOperatorName = "";

    /**
     * SIM MNC; -1 until parsed.
     */
    private int sMNC = -1;

    private boolean mVerizonFlag = false;

    /**
     * True while the data network is LTE; it decides whether a row carries the LTE columns.
     */
    private boolean bIsLte = false;

    /**
     * Raw base coordinates in quarter seconds as reported; MAX_VALUE when none.
     */
    private int bsLatRaw = Integer.MAX_VALUE;

    private int bsLonRaw = Integer.MAX_VALUE;

    /**
     * Timing advance written to the TA column; -1 when unknown.
     */
    private int timingAdvance = -1;

    /**
     * Records how the base position was found: from the local table, or rebuilt from the phone
     * position.
     */
    private boolean bBaseCoordinateOracle;

    private boolean bBaseCoordinateFixed;

    /**
     * MCC/MNC from the last cell info entry, preferred over the network and SIM values for lookups
     * and labels.
     */
    private int mMNC = -1;

    private int CI = 0;

    private int PCI = 0;

    private int mRSRP = -1;

    private int mRSRQ = -1;

    private int mRSSNR = -1;

    private int mCQI = -1;

    private int mLteTimingAdvance = -1;

    private String sNLT = null;

    /**
     * Times of the last cell, signal, data and location events. Each is subtracted from mTime for
     * its *_dt column, and 0 leaves the column at 0.
     */
    private long cTime = 0;

    private long sTime = 0;

    private long nTime = 0;

    private long gTime = 0;

    /**
     * Running row id across files; unlike cell_row_count it is not reset when a new file starts.
     */
    private int cell_row_id = 0;

    private int bCount = 0;

    private int lCount = 0;

    private int mCount = 0;

    private int xCount = 0;

    private int yCount = 0;

    private int zCount = 0;

    private float fTemperature;

    private int iPlugged;

    private float fVoltage;

    private int mPercentage;

    private String sTechnology;

    /**
     * MMAP accuracy in metres, used as the radius of the MMAP circle.
     */
    int mmapAccuracy;

    private double bsLongitude;

    private String str10Saved = "";

    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");

    /**
     * Reflective getUarfcn for M; null otherwise.
     */
    private Method mGetUarfcn = null;

    /**
     * Draws operator or base information. The GSM form shows MCC:MNC when both are known and the
     * operator string is longer than three characters, otherwise the raw operator string, followed
     * by the operator name. The CDMA form (types 2 and 3) shows the base position with distance
     * and compass direction, then FXD or TBL; the raw values in hex when coordinates exist but
     * were not used; or BASE N/A.
     */
    private void showLine6(int infoType) {
        StringBuilder sb = new StringBuilder(64);
        switch(infoType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                if (nMCC<0||nMNC<0) {
                    sb.append("NetworkOperator ");
                    sb.append(mNetworkOperator);
                }
                else if (mNetworkOperator.length() > 3) {
                    sb.append("MCC:MNC ");
                    sb.append(nMCC); sb.append(":"); sb.append(nMNC);
                }
                else {
                    sb.append("NetworkOperator ");
                    sb.append(mNetworkOperator);
                }
                sb.append(" "); sb.append(mNetworkOperatorName);
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
            case 3:
                if (bBaseCoordinateFlag) {
                    sb.append("BASE ");
                    sb.append(mLatFormat.format(bsLatitude)); sb.append(" "); sb.append(mLonFormat.format(bsLongitude));
                    // Distance and direction need a real GPS or fused position, not 0,0.
                    if (dLatitude != 0 && dLongitude != 0 && (bGpsFlag || bFusedFlag)) {
                        int dr = (int) earthDistance(dLatitude, dLongitude, bsLatitude, bsLongitude);
                        String cmp = earthDirection(dLatitude, dLongitude, bsLatitude, bsLongitude);
                        sb.append(" d ");
                        sb.append(dr);
                        sb.append(" ");
                        sb.append(cmp);
                    }
                    if (bBaseCoordinateFixed)
                        sb.append(" (FXD)");
                    if (bBaseCoordinateOracle)
                        sb.append(" (TBL)");
                    break;
                }
                if ((bsLatRaw != 0 && bsLatRaw != Integer.MAX_VALUE) ||
                        (bsLonRaw != 0 &&  bsLonRaw != Integer.MAX_VALUE)) {
                    sb.append("BAD ");
                    sb.append("(LAT ");
                    sb.append(Integer.toHexString(bsLatRaw).toUpperCase(Locale.US));
                    sb.append(" LONG ");
                    sb.append(Integer.toHexString(bsLonRaw).toUpperCase(Locale.US));
                    sb.append(")");
                    break;
                }
                sb.append("BASE ");
                sb.append("N/A");
                break;
            default:
                break;
        }
        sb.append(mSpinner[lCount++ & 3]);
        String str = sb.toString();
        txtMessage6.setText(str);
        if (DBG) {
            if (infoType == TelephonyManager.PHONE_TYPE_CDMA)
                str += (" (Lat/Lon Raw "+bsLatRaw+" "+bsLonRaw+")");
            Log.d("Line 6", str);
        }
    }

    /**
     * Draws the MMAP result: the position and accuracy on success, otherwise the code's name and
     * the ids it was for. A success with a 0,0 position leaves the line unchanged.
     */
    private void showLine7(int mmapCode, int phoneType) {
        StringBuilder sb = new StringBuilder("MMAP ");
        if (mmapCode == 0) {
            if (dMmapLatitude == 0. && dMmapLongitude == 0.)
                return;
            sb.append(mLatFormat.format(dMmapLatitude));
            sb.append(" ");
            sb.append(mLonFormat.format(dMmapLongitude));
            sb.append(" s ");
            sb.append(mmapAccuracy);
        }
        else {
            if (mmapCode>=0 && mmapCode<=9)
                sb.append(mmapErrorCode[mmapCode]);
            else {
                sb.append(mmapCode);
                sb.append(" (");
                sb.append(mmapCode);
                sb.append(")");
            }
            sb.append(" for ");
            switch (phoneType) {
                case 4:
                    sb.append("LTE ");
                    if (mMCC>0&&mMNC>0) {
                        sb.append(nMCC); sb.append(":"); sb.append(nMNC); sb.append(" ");
                    }
                    sb.append(TAC); sb.append(":"); sb.append(CI);
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    sb.append("CDMA ");
                    sb.append(SID); sb.append(":"); sb.append(NID); sb.append(":"); sb.append(BID);
                    break;
                case TelephonyManager.PHONE_TYPE_GSM:
                    sb.append("GSM ");
                    if (mMCC>0&&mMNC>0) {
                        sb.append(nMCC); sb.append(":"); sb.append(nMNC); sb.append(" ");
                    }
                    sb.append(LAC); sb.append(":"); sb.append(CID);
                    break;
                default:
                    break;
            }
        }
        sb.append(mSpinner[mCount++ & 3]);
        String str = sb.toString();
        txtMessage7.setText(str);
        if (DBG) {
            if(mmapCode == 0) {
                switch (phoneType) {
                    case 4:
                        str += " LTE: " + nMCC + ":" + nMNC + " " + TAC + ":" + CI;
                        break;
                    case TelephonyManager.PHONE_TYPE_CDMA:
                        str += " CDMA: " + SID + ":" + NID + ":" + BID;
                        break;
                    case TelephonyManager.PHONE_TYPE_GSM:
                        if (LAC != 0 && CID != 0) {
                            str += " GSM: " + nMCC + ":" + nMNC + " " +  LAC + ":" + CID;
                            break;
                        }
                        str += " LTE: " + nMCC + ":" + nMNC + " " + TAC + ":" + CI;
                        break;
                    default:
                        break;
                }
            }
            else {
                str += "mmapCode " + mmapCode;
            }
            Log.d("Line 7", str);
        }
    }

    private void showLine8() {
        StringBuilder sb= new StringBuilder("IP ");
        if (localIP != null) {
            sb.append(localIP);
        }
        if (externalIP != null && externalIP.length() < 16) {
            sb.append(" ");
            sb.append(externalIP);
            int n = sb.length();
            // A trailing newline from the reply is removed.
            if (sb.charAt(n-1) == '\n')
                sb.deleteCharAt(n-1);
        }
        else {
            sb.append(" MCC:MNC ");
            sb.append(nMCC);
            sb.append(":");
            sb.append(nMNC);
            if (sMCC != nMCC || sMNC != nMNC) {
                sb.append(" ");
                sb.append(sMCC);
                sb.append(":");
                sb.append(sMNC);
                sb.append(" (SIM)");
            }
        }
        sb.append(mSpinner[zCount++ & 3]);
        String str = sb.toString();
        txtMessage8.setText(str);
    }

    /**
     * Draws the power source, charge percent, voltage, temperature and battery technology.
     */
    private void showLine9(boolean bLogFlag) {
        StringBuilder sb = new StringBuilder(64);
        switch (iPlugged) {
            case BatteryManager.BATTERY_PLUGGED_AC:
                sb.append("PWR ");
                break;
            case BatteryManager.BATTERY_PLUGGED_USB:
                sb.append("USB ");
                break;
            case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                sb.append("WiF ");
                break;
            case 0:
                sb.append("BAT ");
                break;
            default:
                sb.append("??? ");
        }

        sb.append(mPercentage);
        sb.append("% ");
        sb.append(fVoltage);
        sb.append(" V ");
        if (isInteger(fTemperature))
            sb.append((int)fTemperature);
        else
            sb.append(fTemperature);
        sb.append(" C ");
        sb.append(sTechnology);
        sb.append(mSpinner[bCount++ & 3]);
        String str = sb.toString();
        txtMessage9.setText(str);
        if (bLogFlag && DBG)
            Log.d("Line 9", str);
    }

    /**
     * On LTE with a known cell and signal, shows MCC:MNC, TAC:CI with CI in hex, the PCI and, for
     * one carrier, a BID made from CI by makeupBID. Otherwise it shows the network generation and
     * MCC:MNC from cell info, or from the SIM.
     */
    private void showLine10() {
        StringBuilder sb = new StringBuilder(64);
         if (TAC>0&&CI>0&&mSignalStrength>0) {
             sb.append("LTE ");
             sb.append(mMCC);
             sb.append(":");
             sb.append(mMNC);
             sb.append(" ");
             sb.append(TAC);
             sb.append(":");
             sb.append(CI);
             sb.append(" (0x");
             sb.append(Integer.toHexString(CI).toUpperCase(Locale.US));
             sb.append(") ");
             sb.append(PCI);
             // Re-runs the carrier guess from the stored SID and operator name, which also resets
             // the carrier flags.
             guessCarrier_cdma(SID);
             if (mVerizonFlag) {
                 int lBID = makeupBID(CI);

                 if (lBID>0) {
                     sb.append(" (");
                     sb.append(lBID);
                     sb.append(")");
                 }
             }
         }
         else {
             // decodeNetworkClass supplies the digit before G, for example 3 in 3G.
             sb.append(decodeNetworkClass(mNetworkType));
             sb.append("G ");
             if (mMCC>0&&mMNC>0) {
                 sb.append(mMCC); sb.append(":"); sb.append(mMNC);
             }
             else {
                 sb.append(sMCC); sb.append(":"); sb.append(sMNC); sb.append(" (SIM)");
             }
         }
         sb.append(mSpinner[xCount++ & 3]);
         String str = sb.toString();
         txtMessage10.setText(str);
         str10Saved = str;
     }

    /**
     * Shows LTE SS, RSRP, RSRQ, RSSNR, CQI and TA, tagged (S) from a signal update, (A) from a
     * poll or (C) from a pushed list. Otherwise it shows the generation and the network type name.
     */
    private void showLine11(boolean bLogFlag, boolean bFromCellInfo, boolean bAllCellFlag) {
        final String TAG = "showLine11";
        StringBuilder sb = new StringBuilder(64);
        if (TAC>0&&CI>0&&mSignalStrength>0) {
            sb.append("LTE SS ");
            if (mSignalStrength >= 0 && mSignalStrength < 10)
                sb.append(" ");
            sb.append(mSignalStrength);
            if (mRSRP > -100)
                sb.append(" ");
            sb.append(" RP ");
            sb.append(mRSRP);
            if (mRSRQ > -10)
                sb.append(" ");
            sb.append(" RQ "); sb.append(mRSRQ);
            sb.append(" SN ");
            if (mRSSNR>=100)
                sb.append(" ");
            else if (mRSSNR >= 0)
                sb.append("  ");
            else if (mRSSNR > -100)
                sb.append(" ");
            // RSSNR is in tenths of a dB: 125 prints as 12.5.
            sb.append(((float) mRSSNR)/10);
            sb.append(" CQ ");
            if (mCQI>=0 && mCQI!=Integer.MAX_VALUE)
                sb.append(mCQI);
            else
                sb.append("*");
            if (mLteTimingAdvance>=0&&mLteTimingAdvance!=Integer.MAX_VALUE) {
                sb.append(" TA ");
                if (mLteTimingAdvance>=0 && mLteTimingAdvance!=Integer.MAX_VALUE)
                    sb.append(mLteTimingAdvance);
                else
                    sb.append("*");
            }
            if (bFromCellInfo) {
                if (bAllCellFlag)
                    sb.append(" (A) ");
                else
                    sb.append(" (C) ");
            }
            else
                sb.append(" (S) ");
        }
        else { //not LTE
            if (DBG) {
                Log.w(TAG, " TAC " + TAC + " CI " + CI + " SS " + mSignalStrength +
                        " RP " + mRSRP + " RQ " + mRSRQ + " RSSNR "  + mRSSNR);
            }
            sb.append(decodeNetworkClass(mNetworkType));
            sb.append("G ");
            sb.append(decodeNetworkType(mNetworkType));
        }
        sb.append(mSpinner[yCount++ & 3]);
        String str = sb.toString();
        txtMessage11.setText(str);
        if (bLogFlag && DBG) {
            Log.d("Line 10 & 11", str10Saved+" "+str);
        }
    }

    /**
     * CSV header. Its columns must stay in step with makeRow, which writes them in the same order.
     */
    private String makeCellHeadline() {
        return "id,source,mUTC,connection,c_dt,MCC,MNC,LAC,CID,PSC,SID,NID,BID," +
                "s_dt,gsmSS,gsmBER,Cdma_Lat,Cdma_Lon,CDMA_dBm,CDMA_Ecio,EvDo_dBm,EvDo_Ecio,EvDo_Snr," +
                "TAC,CI,PCI,lteSS,lteRsrp,lteRsrq,lteRssnr,lteCqi," +
                "n_dt,NetworkType,g_dt,Provider,Phone_Lat,Phone_Lon,Phone_Alt,Accuracy,Speed,Bearing," +
                "UsedSats,TrackedSats,mmap_Lat,mmap_Lon,mmap_Accuracy," +
                "ARFCN,BSIC,TA,2.3.491\n";
    }

    /**
     * Builds one CSV row from the shared fields in header order. Unknown values are left empty:
     * ids must be positive, GSM values not 99, CDMA and EVDO values above their floors. Each *_dt
     * is mTime minus that event's time in ms, so a signal update 1500 ms before the row gives s_dt
     * 1500.
     */
    private String makeRow(Reason reason) {
        int c_dt = 0;
        int s_dt = 0;
        int n_dt = 0;
        int g_dt = 0;
        if (cTime != 0)
            c_dt = (int) (mTime - cTime);
        if (sTime != 0)
            s_dt = (int) (mTime - sTime);
        if (nTime != 0)
            n_dt = (int) (mTime - nTime);
        if (gTime != 0)
            g_dt = (int) (mTime - gTime);
        StringBuilder sb = new StringBuilder(300);
        sb.append(cell_row_id);
        sb.append(",");
        sb.append(reason.toString());
        sb.append(",");
        sb.append(mTime);
        sb.append(",");
        sb.append(decodePhoneType(mCellConnectionType));
        sb.append(",");
        sb.append(c_dt);
        sb.append(",");
        if (mMCC>0)
            sb.append(mMCC);

        sb.append(",");
        if (mMNC>0)
            sb.append(mMNC);

        sb.append(",");
        if (LAC>0)
            sb.append(LAC);

        sb.append(",");
        if (CID>0)
            sb.append(CID);

        sb.append(",");
        if (PSC>0)
            sb.append(PSC);

        sb.append(",");
        if (SID>0)
            sb.append(SID);

        sb.append(",");
        if (NID>0)
            sb.append(NID);

        sb.append(",");
        if (BID>0)
            sb.append(BID);

        sb.append(",");
        sb.append(s_dt);

        sb.append(",");
        if (gsmSignalStrength!=99) sb.append(gsmSignalStrength);
        sb.append(",");
        if (gsmBitErrorRate!=99&&gsmBitErrorRate!=0) sb.append(gsmBitErrorRate);

        sb.append(",");
        // With a computed base position, degrees go into the Cdma_Lat and Cdma_Lon columns;
        // otherwise the raw quarter-second values do.
        if (bBaseCoordinateFlag) {
            if (bsLatRaw != Integer.MAX_VALUE)
                sb.append(bsLatitude);
            sb.append(",");
            if (bsLonRaw != Integer.MAX_VALUE)
                sb.append(bsLongitude);
        }
        else {
            if (bsLatRaw != Integer.MAX_VALUE)
                sb.append(bsLatRaw);

            sb.append(",");
            if (bsLonRaw != Integer.MAX_VALUE)
                sb.append(bsLonRaw);
        }

        sb.append(",");
        if (cdmaDbm>-120 && cdmaDbm != Integer.MAX_VALUE)
            sb.append(cdmaDbm);

        sb.append(",");
        if (cdmaEcio>-160 && cdmaEcio != Integer.MAX_VALUE)
            sb.append(cdmaEcio);

        sb.append(",");
        if (evdoDbm>-120 && evdoDbm != Integer.MAX_VALUE)
            sb.append(evdoDbm);

        sb.append(",");
        if (evdoEcio>-160 && evdoEcio != Integer.MAX_VALUE)
            sb.append(evdoEcio);

        sb.append(",");
        if (evdoSnr>0 && evdoSnr != Integer.MAX_VALUE)
            sb.append(evdoSnr);

        sb.append(",");
        if (TAC>0&&TAC != Integer.MAX_VALUE)
            sb.append(TAC);

        sb.append(",");
        if (CI>0&&CI != Integer.MAX_VALUE)
            sb.append(CI);

        sb.append(",");
        if (PCI>0&&PCI != Integer.MAX_VALUE)
            sb.append(PCI);

        sb.append(",");
        // Non-LTE rows get four commas here plus the one after, leaving the five LTE columns
        // empty.
        if (bIsLte) {
            sb.append(mSignalStrength);
            sb.append(",");
            sb.append(mRSRP);
            sb.append(",");
            sb.append(mRSRQ);
            sb.append(",");
            sb.append(mRSSNR);
            sb.append(",");
            if (mCQI>=0 && mCQI!=Integer.MAX_VALUE)
                sb.append(mCQI);
        }
        else
            sb.append(",,,,");

        sb.append(",");
        sb.append(n_dt);
        sb.append(",");
        sb.append(decodeNetworkType(mNetworkType));
        sb.append(",");
        sb.append(g_dt);
        sb.append(",");
        if (sNLT != null) {
            sb.append(sNLT);
        } else {
            sb.append(mProvider);
        }
        sb.append(",");
        sb.append(dLatitude);
        sb.append(",");
        sb.append(dLongitude);
        sb.append(",");
        if (mAltitude>=0) {
            if (isInteger(mAltitude))
                sb.append((int) mAltitude);
            else
                sb.append(mAltitude);
        }

        sb.append(",");
        if (mAccuracy>=0) {
            if (isInteger(mAccuracy))
                sb.append((int) mAccuracy);
            else
                sb.append(mAccuracy);
        }

        sb.append(",");
        if (mSpeed>=0)
            sb.append(mSpeed);

        sb.append(",");
        if (mBearing>=0)
            sb.append(mBearing);

        sb.append(",");
        if (xSatellites>0)
            sb.append(xSatellites);

        sb.append(",");
        if (nSatellites>0)
            sb.append(nSatellites);

        sb.append(",");
        // Both branches end with the comma before the ARFCN column.
        if (bShowMmapInfo && dMmapLatitude!=0. && dMmapLongitude!=0.) {
            sb.append(dMmapLatitude);
            sb.append(",");
            sb.append(dMmapLongitude);
            sb.append(",");
            sb.append(mmapAccuracy);
            sb.append(",");
        }
        else {
            sb.append(",,,");
        }
        // ARFCN,BSIC,TA
        if (mGetArfcn == null && mGetUarfcn == null && mGetEarfcn == null) {
            sb.append(",,");
        } else {
            if (mEarfcn >= 0)
                sb.append(mEarfcn);
            else if(mUarfcn >= 0)
                sb.append(mUarfcn);
            else if(mArfcn >= 0)
                sb.append(mArfcn);

            sb.append(",");

            if (mBsic >= 0)
                sb.append(mBsic);

            sb.append(",");
        }
        if (timingAdvance>=0&&timingAdvance!=Integer.MAX_VALUE) {
            sb.append(timingAdvance);
            sb.append(",");
        } else
            sb.append(",");

        sb.append("\n");

        return sb.toString();
    }

    /**
     * True when x has no fractional part, as for 12.0 but not 12.5; it lets whole numbers print
     * without .0.
     */
    @Contract(pure = true)
    private boolean isInteger(double x) {
        return x % 1.0 == 0.0;
    }
	/**
	 * Counts Version menu clicks; from the fourth click on, each click toggles DBG.
	 */
	private static int		   versionClickCount = 0;
	private static boolean	   bCellWriteFlag 	 = true;			// save Cell Tower info to a file 
	private static double 		dLongitude		 = 0.0;			// most recent Longitude
	private TextView		   txtMessage2		 = null;			// Type & reason code
	private TextView 		   txtMessage3		 = null;			// LED count, or GPS message
	private TextView		   txtMessage4		 = null;			// location provider
	private TextView		   txtMessage5		 = null;			// Timing  MCC / SCR
	private Reason			   lastReason		 = Reason.NOREASON;	// this prevents two touch events in a row.
	public static File 		   fCellDir			 = null;			// directory for cell data files
	public static File 		   fGpsDir			 = null;			// directory for gps data files
	private FileOutputStream   dataCrashOut		 = null;			// filehandle for crash info
	private String			   outGpsFilename;					// filename for GPS info
	private int				   gps_row_id		 = 0;				// number of entries in gps file
	private int				   gps_row_count	 = 0;				// total row count in file
	/**
	 * Last ids sent by requestMmapLocation; an identical request is skipped.
	 */
	private int				   sid_or_mnc_old	 =0;
	private int				   nid_or_lac_old	 =0;
	private int				   bid_or_cid_old	 =0;
	/**
	 * Re-entry guards for writeCellRow and writeGpsRow.
	 */
	private boolean			   bCellWriteBusy	 = false;
	private boolean			   bGpsWriteBusy	 = false;
	/**
	 * Kept from onCreateOptionsMenu so onMenuVersion can show or hide the Debug item.
	 */
	Menu 					   menuHandler;
	/**
	 * Status shown on line 7: 0 when found, the reply's status or makeMmapCode's code for a failed
	 * lookup, 9 for an invalid cell id.
	 */
	int 	                   mmapCode;

	/** This method saves location info to a file */
	private synchronized boolean writeCellRow(Reason reason)
		{
		// Writes one makeRow line when logging is on. A TOUCH right after a TOUCH is skipped but
		// still reported as written. A failed write closes the file; once the count passes 3333
		// (at 3334 rows) the file is closed and a new one opened. synchronized plus bCellWriteBusy
		// keep one row from interleaving with another.
		String TAG = "writeCellRow";
		boolean bPass = false;
		if (bCellWriteFlag && dataCellOut != null)
			{
			// avoid rapid fire writes with identical info e.g. on TOUCH
			if (reason!=Reason.TOUCH || lastReason!=Reason.TOUCH)
				{
				if (bCellWriteBusy)
					Log.e(TAG,"ERROR:  RE-ENTERED!");
				else
					{	// check for re-entry to avoid data collisions
					bCellWriteBusy = true;
					String str = makeRow(reason); // Make one row in the output file
					boolean bPass2 = writeCellString(str);
					if (!bPass2)
						closeCellFile();
					else
						{
						cell_row_id++;
						cell_row_count++;
						if (cell_row_count>3333)
							{
							closeCellFile();
							setupCellFile("cell");
							}
						lastReason    = reason;
						bPass = true;
						}
					bCellWriteBusy = false;
					}
				}
			else		// avoids rapid-fire TOUCH reasons in a row
				{
				bPass = true;
				}
			}
		return bPass;
		}

	/** This method writes a String to the cell file */
	private boolean writeCellString(String str)
		{
		// Writes the text in the platform's default charset. An I/O error drops the stream
		// reference, so later writes are skipped until setupCellFile opens a new file.
		String TAG = "writeCellString";
		boolean bPass = false;
		if (dataCellOut != null)
			{
			byte[] data = str.getBytes();
			try {
				dataCellOut.write(data, 0, data.length);
				bPass = true;
	        	} 
	        catch (IOException e) 
	        	{
	        	Log.e  (TAG, "File write failed", e);
	        	dataCellOut = null;
	        	}	// end try
			}
		return bPass;
		}

	/** This method writes a String to the crash file */
	private boolean writeCrashString(String str)
		{
		// Logs the text first, so the crash report reaches logcat even when no crash file is open.
		String TAG = "writeCrashString";
		boolean bPass = false;
		byte[] data = str.getBytes();
		Log.e(TAG,str);
		if (dataCrashOut != null)
			{
			try {
				dataCrashOut.write(data, 0, data.length);
				bPass = true;
	        	} 
	        catch (IOException e) {
	        	Log.e  (TAG, "File write failed", e);
				dataCrashOut = null;
	        	}	// end try
			}
		return bPass;
		}

	/** This method saves location info to a file */
	private synchronized boolean writeGpsRow(String str)
		{
		// Same pattern as writeCellRow without the touch filter; it rolls over to a new file after
		// 6666 rows.
		String TAG = "writeGpsRow";
		boolean bPass = false;
		if (dataGpsOut != null)
			{
			if (bGpsWriteBusy)
				Log.e(TAG,"ERROR:  RE-ENTERED!");
			else
				{
				bGpsWriteBusy = true;
				boolean written = writeGpsString(str);
				if (!written)
					closeGpsFile();
				else
					{
					gps_row_id++;
					gps_row_count++;
					if (gps_row_count> 6666)
						{
						closeGpsFile();
						setupGpsFile("gps");
						}
					bPass = true;
					}
				bGpsWriteBusy = false;
				}
			}
		return bPass;
		}

	/** This method saves location info to a file */
	private boolean writeGpsString(String str)
		{
		String TAG = "writeGpsString";
		boolean bPass = false;
		if (dataGpsOut != null)
			{
			byte[] data = str.getBytes();
			try {
				dataGpsOut.write(data, 0, data.length);
				bPass = true;
	        	} 
	        catch (IOException e) {
	        	Log.e  (TAG, "File write failed", e);
	        	dataGpsOut = null;
				}
			}
		return bPass;
		}

	/** This method looks up the text view widgets */
	private void initializetxt()
		{
		// Must run after setContentView; every showLine method writes to these views.
		String TAG = "initializetxt";
		if (DBG) Log.d(TAG,	"in [initializetxt()]...");
		   txtMessage1 = findViewById(R.id.txt_message_1);
		   txtMessage2 = findViewById(R.id.txt_message_2);
		   txtMessage3 = findViewById(R.id.txt_message_3);
		   txtMessage4 = findViewById(R.id.txt_message_4);
		   txtMessage5 = findViewById(R.id.txt_message_5);
		   txtMessage6 = findViewById(R.id.txt_message_6);
		   txtMessage7 = findViewById(R.id.txt_message_7);
		   txtMessage8 = findViewById(R.id.txt_message_8);
		   txtMessage9 = findViewById(R.id.txt_message_9);
		   txtMessage10= findViewById(R.id.txt_message_10);
		   txtMessage11= findViewById(R.id.txt_message_11);
		}

	/** This method activates the screen and shows a popup message */
	private void makeToast(CharSequence message, int nLength, int nSound)
		{
		// Also brightens the screen and restarts the dim timer so the message can be read. A 500
		// ms tone plays only for nSound above 0 with sound on.
		setupScreenBright();
		if (bSoundFlag)
			{
			if (nSound>0) notifySound(nSound,500);
			}
		Toast toast = Toast.makeText(this, message, nLength);
		toast.show();
		}

	/** This method is called to set up the top menu bar */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
		// Keeps the menu for later visibility changes.
		String TAG = "onCreateOptionsMenu";
		if (DBG) Log.i(TAG, "in [onCreateOptionsMenu()]...");
		menuHandler = menu;
		getMenuInflater().inflate(R.menu.mainmenu,menu);
		return true;
		}

	/** This method is called before the drop-down menu is activated */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) 
		{
		// Syncs each check mark with its flag every time the menu opens; the Debug item is visible
		// only in debug mode.
		String TAG = "onPrepareOptionsMenu";
		if (DBG) Log.i(TAG, "in [onPrepareOptionsMenu()]...");
		menu.findItem(R.id.menuSatellite).setChecked(bSatellite);
		menu.findItem(R.id.menuTerrain).setChecked(bTerrain);
		menu.findItem(R.id.menuCenter).setChecked(bCenterView);
		menu.findItem(R.id.menuCell).setChecked(bCellWriteFlag);
		menu.findItem(R.id.menuGps).setChecked(bGpsWriteFlag);
		menu.findItem(R.id.menuSound).setChecked(bSoundFlag);
		menu.findItem(R.id.menuAirplane).setChecked(isAirplaneModeOn(this));
		menu.findItem(R.id.menuDebug).setChecked(bDebugFlag);
		menu.findItem(R.id.menuTimingAdvance).setChecked(bShowTimingAdvance);
		menu.findItem(R.id.menuDebug).setVisible(DBG);
		super.onPrepareOptionsMenu(menu);
        return true;
	    }

	/** Save Event */
	private void doSave()
		{
		// Writes a SAVE row, then closes each open log, which starts its media scan, toasts its
		// name and row count, and opens a fresh file.
		if (dataCellOut!=null)
			{
			if (bCellWriteFlag)
				writeCellRow(Reason.SAVE);		// clear out any buffers etc.
			}
		
		// close out any open file and restart a new one
		String str;
		if (dataCellOut!=null)
			{
			closeCellFile();
			str = "Saved: " + fCellDir + File.separator + outCellFilename + " with " + cell_row_count + " lines";
			makeToast(str,Toast.LENGTH_LONG,7);
			setupCellFile("cell");
			}
		if (dataGpsOut!=null)
			{
			closeGpsFile();
			str = "Saved: " + fGpsDir + File.separator + outGpsFilename + " with " + gps_row_count + " lines";
			makeToast(str,Toast.LENGTH_LONG,7);
			setupGpsFile("gps");
			}
		}

	/** Exit Event */
	private void doExit()
		{
		// Writes an EXIT row and stops the listeners; exitApp with no message then exits at once.
		if (bCellWriteFlag && dataCellOut!=null)
			writeCellRow(Reason.EXIT);		// clear out any buffers etc.
		if (DBG) Log.d("doExit","leaving activity...");
		shutDown();
    	exitApp(null, Reason.EXIT);			// do immediate app shutdown
		}

	/** This method is called when the Save button on the drop-down menu is pressed */
	public void onMenuSave(MenuItem item)
		{
		if (DBG) Log.w("onMenuSave","Save " + item);
		doSave();
		}

	/** This method is called when the Exit button on the drop-down menu is pressed */
	public void onMenuExit(MenuItem item)
		{
		if (DBG) Log.w("onMenuExit","Exit " + item);
		doExit();
		}

	/** This method is called when the Flush button on the drop-down menu is pressed */
	public void onMenuFlush(MenuItem item)
		{
		if (DBG) Log.w("onMenuFlush","" + item);
		// The Flush item only hides the action bar.
		actionBar.hide();			// hide the action bar
		}

	/** This method is called when the Version button on the drop-down menu is pressed */
	public void onMenuVersion(MenuItem item)
		{
		if (DBG) Log.w("onMenuVersion","Version " + item);
		// Post-increment: clicks 1 to 3 see 0 to 2, so the fourth click and every later one toggle
		// DBG.
		if (versionClickCount++>=3)
			{
			DBG = !DBG;
			menuHandler.findItem(R.id.menuDebug).setVisible(DBG);	// show/hide the Debug button
			}
		String str = versionInfo();
		makeToast(str,Toast.LENGTH_LONG,-1);
		}
	
	/** This method is called when the Satellite button on the drop-down menu is pressed */
	public void onMenuSatellite(MenuItem item)
		{
		// The new state is the opposite of the current check mark.
		boolean bValue = !item.isChecked();
		bSatellite  = bValue;
		item.setChecked(bValue);			// select the Satellite button
		gMap.setMapType(googleMapCode(bSatellite,bTerrain));	// select Google Maps API Satellite style
		}
	
	/** This method is called when the Terrain button on the drop-down menu is pressed */
	public void onMenuTerrain(MenuItem item)
		{
		boolean bValue = !item.isChecked();
		bTerrain = bValue;
		item.setChecked(bValue);			// select the Terrain button
		gMap.setMapType(googleMapCode(bSatellite,bTerrain));	// select Google Maps API Terrain style
		}

	/** This method re-positions the map to the specified lat, long */
	private void recenterPoint(String TAG, double dLatitude, double dLongitude) 
		{
		// 0,0 is taken as no position and leaves the camera where it is. Only the centre changes,
		// not the zoom.
		if (dLatitude!= 0.0|| dLongitude!=0.0)
			{
			final LatLng currentLatLng = new LatLng(dLatitude,dLongitude);
			if (DBG) Log.v(TAG, "recenterPoint LatLng " + currentLatLng);
			gMap.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng));
			}
		}
	
	/** This method is called when the Center button on the drop-down menu is pressed */
	public void onMenuCenter(MenuItem item)
		{
		String TAG = "onMenuCenter";
		boolean bValue = !item.isChecked();
		bCenterView = bValue;
		item.setChecked(bValue);				// de/select the Center View button
		if (bCenterView)	// re-center map display on LAST known position
			recenterPoint(TAG, dLatitude, dLongitude);
		item.setChecked(bCenterView);			// de/select the Center View button
		}
	
	/** This method is called when the Cell button on the drop-down menu is pressed */
	public void onMenuCell(MenuItem item)
		{
		// Turning logging on opens a file at once; turning it off closes the file, which also
		// starts its media scan.
		bCellWriteFlag = !item.isChecked();
		item.setChecked(bCellWriteFlag);	// de/select the Cell button
		if (bCellWriteFlag)
			{
			if (dataCellOut == null) setupCellFile("cell");		// start a new cell data file
			}
		else
			{
			if (dataCellOut != null) closeCellFile();			// close Cell data file
			}
		}
	
	/** This method is called when the Gps button on the drop-down menu is pressed */
	public void onMenuGps(MenuItem item)
		{
		bGpsWriteFlag = !item.isChecked();
		item.setChecked(bGpsWriteFlag);		// de/select the Gps button
		if (bGpsWriteFlag)
			{
			if (dataGpsOut == null)  setupGpsFile("gps");		// start a new Gps data file
			}
		else
			{
			if (dataGpsOut != null) closeGpsFile();				// close Gps data file 
			}
		}
	
	/** This method is called when the Sound button on the drop-down menu is pressed */
	public void onMenuSound(MenuItem item)
		{
		// The tone generator is created on first need at full volume.
		bSoundFlag = !item.isChecked();
		item.setChecked(bSoundFlag);		// de/select the Sound button
		if (bSoundFlag)
			{
			if (toneG==null)
				{
				int nVolume = 100;			// 0..100
				toneG = new ToneGenerator(AudioManager.STREAM_SYSTEM, nVolume);
				}
			}
		}

	/** This method is called when the Debug button on the drop-down menu is pressed */
	public void onMenuDebug(MenuItem item)
		{
		// The Debug item toggles the raw callback dumps into the cell file.
		bDebugFlag = !item.isChecked();
		item.setChecked(bDebugFlag);		// de/select the Debug button
		testLambda();
		}

	/** This method is called when the TimingAdvance button on the drop-down menu is pressed */
	public void onMenuTimingAdvance(MenuItem item)
		{
		bShowTimingAdvance = !item.isChecked();
		item.setChecked(bShowTimingAdvance);// de/select the TimingAdvance button
		// Circles are cleared on every toggle, and a ping follows when turning on.
		removeAllCircles();
		if (bShowTimingAdvance)
			doPing();
		}

	/** This method tests the Lambda functions */
	private void testLambda()
		{
		// Starts two logging threads. The arguments differ pairwise, so both log success.
		myMethodL(1,2,3,4);
		myMethodR(1,2,3,4);
		}

	/** This method displays the "About" information */
	public void onMenuAbout(MenuItem item)
		{
		String str = "CellTracker " + versionInfo();
		makeToast(str,Toast.LENGTH_LONG,-1);
		}

	/** This method displays Google's Legal notice */
	public void onMenuLegal(MenuItem item)
		{
		// Shows the Play services licence text only when Play services are available; otherwise it
		// falls back to About.
		boolean bLegal = checkGooglePlayServices();
		if (bLegal)
			{
			makeToast("This may take a while...",Toast.LENGTH_LONG,-1);
			// To give time for the "This may take a while" toast to appear.
			new Handler(Looper.getMainLooper()).postDelayed(legalRunnable, 1000);
			}
		else
			onMenuAbout(item);
		}

	/**
	 * Runs on the main looper, where the dialog can be shown.
	 */
	Runnable legalRunnable = () -> {																				// This code is triggered by the delayed post in onMenuLegal().
									   GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
									   AlertDialog.Builder builder = new AlertDialog.Builder(CellTracker.this);
									   builder.setTitle("Legal Notice");
									   builder.setMessage(apiAvailability.getOpenSourceSoftwareLicenseInfo(this));
									   builder.setPositiveButton("OK", null);
									   builder.show();
									   };

	/** This method arms the AirplaneMode input */
	public void onMenuAirplane(MenuItem item)
		{
		final Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
		startActivity(intent);
		}
	
	/** This method checks Android for airplane mode */
    private static boolean isAirplaneModeOn(Context context) 
    	{
        // Reads the global setting, where 0 means off.
        return Settings.Global.getInt(
                          context.getContentResolver(),
                          Settings.Global.AIRPLANE_MODE_ON, 
                          0) != 0;
    	}

	/** This method returns the Version info string */
	private String versionInfo()
		{
		String str = "Version 2.3.491 (491)  (release)";
		if (DBG) str += " (DBG)";
		return str;
		}

	/**
	 * runFinalization followed by exit(0) ends the whole process, not just the activity.
	 */
	private Runnable exitRunnable = () -> { System.runFinalization(); Runtime.getRuntime().exit(0); };

	/** This method gracefully shuts down the program upon fatal error */
	private void exitApp(String str, Reason reason)
		{
		// Writes a last row with the given reason, closes both logs and saves state. With a
		// message it toasts and exits 10 s later through mHandler; without one it exits at once.
		final String TAG = "exitApp";
		if (bCellWriteFlag && dataCellOut!=null) writeCellRow(reason);
		if (dataCellOut!=null) closeCellFile();
		if (dataGpsOut !=null)	closeGpsFile();	
		saveState();
		if (DBG) Log.i(TAG, "******************************************** exitApp");
		if (str != null)
			{
			makeToast("Exiting: "+str,Toast.LENGTH_LONG,11);
			mHandler.postDelayed(exitRunnable, 10000);
			}
		else
			exitRunnable.run();
		}

	/** This method decodes the phone type, GSM = 1, CDMA =2 */
	private String decodePhoneType(int mPhoneType)
		{
		String str;
		switch (mPhoneType)
			{
			case PHONE_TYPE_GSM:  str = "GSM"; 	break;
			case PHONE_TYPE_CDMA:  str = "CDMA";	break;
			case PHONE_TYPE_SIP:  str = "SIP"; 	break;
			case PHONE_TYPE_NONE:  str = "NONE"; 	break;
			default: str = "Unknown PhoneType "+ mPhoneType;
			}
		return str;
		}

	/** This method removes the path portion of the action string */
	private String actionString(String str)
		{
		// Returns the text after the last period, or the string unchanged when it has no period or
		// ends with one: android.net.conn.CONNECTIVITY_CHANGE gives CONNECTIVITY_CHANGE.
		String TAG = "actionString";
		int len = str.length();
		int nPeriod = str.lastIndexOf('.');
		if (nPeriod>=0 && (nPeriod+1)<len)
			{
			try {
				str = str.substring(nPeriod+1);
				} 
			catch (StringIndexOutOfBoundsException e) 
				{
				Log.e(TAG,"StringIndexOutOfBounds",e);
				}
			}
		return str;
		}
	
	/** This method returns the interpreted location provider status */
	private String decodeProviderStatus(int mStatus)
		{
		String str;
		switch (mStatus)
			{
			case LocationProvider.OUT_OF_SERVICE:
				str = "Out of service";
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				str = "Temporarily unavailable";
				break;
			case LocationProvider.AVAILABLE:
				str = "Available";
				break;
			default:
				str = "unknown " + mStatus;
				break;
			}
		return str;
		}

	/** This method returns the interpreted phone type */
	private String decodeNetworkType(int mNetworkType)
		{
		// Uses the hidden getNetworkTypeName and shortens two prefixes: "CDMA - " (7 characters)
		// is dropped, and "EvDo rev. " (10 characters) becomes "EvDo ", so "CDMA - EvDo rev. A"
		// becomes "EvDo A". A failure or a missing method gives "unknown".
		String str = "unknown";
		final String TAG = "decodeNetworkType";
		if (mGetNetworkTypeName != null)
			{
			try {
				str =  (String)(mGetNetworkTypeName.invoke(mTelephonyManager, mNetworkType));
				if (str.startsWith("CDMA - "))	// chop out the "CDMA - " portion
					str = str.substring(7);
				if (str.startsWith("EvDo rev. "))	// Abbreviate "EvDo rev. A" to "EvDo A".
					str = "EvDo " + str.substring(10);
				}
			catch (SecurityException e)
				{
				Log.e(TAG,"SecurityException",e);
				str = "unknown";
				}
		    catch (InvocationTargetException e)
		    	{
		    	Log.e(TAG,"InvocationTargetException",e);
		    	str = "unknown";
		    	}
		    catch (IllegalAccessException e)
		    	{
		    	Log.e(TAG,"IllegalAccessException",e);
		    	str = "unknown";
		    	}
			catch (IllegalArgumentException e)
				{
				Log.e(TAG,"IllegalArgumentException",e);
				str = "unknown";
				}
			catch (Exception e)
				{
				Log.e(TAG,"Exception",e);
				str = "unknown";
				}
			}
		return str;
		}

	/** This method returns the interpreted connection state*/
	private String decodeConnectionState(int mState)
		{
		String str;
		switch (mState)
			{
			case TelephonyManager.DATA_CONNECTED:  		str = "connected";
				break;
			case TelephonyManager.DATA_CONNECTING:  	str = "connecting";
				break;
			case TelephonyManager.DATA_DISCONNECTED:	str = "disconnected";
				break;
			case TelephonyManager.DATA_SUSPENDED:		str = "suspended";
				break;
			case TelephonyManager.DATA_UNKNOWN:			str = "unknown";
				break;
			default:									str = "unknown";
				break;
			}
		return str + " ("+mState+")";
		}


	/** This method tells whether the network type is 2G (unknown type asks the phone) */
	private boolean is2G(int mNetworkType)
		{
		// NETWORK_TYPE_UNKNOWN is replaced by the phone's current type before the test.
		if (mNetworkType==NETWORK_TYPE_UNKNOWN)
			mNetworkType = mTelephonyManager.getNetworkType();
		return ((mNetworkType==NETWORK_TYPE_GPRS)		// 2G
				||(mNetworkType==NETWORK_TYPE_GSM)		// 2G
				||(mNetworkType==NETWORK_TYPE_EDGE)		// 2G
				||(mNetworkType==NETWORK_TYPE_1xRTT)	// 2G
				||(mNetworkType==NETWORK_TYPE_CDMA)		// 2G
				||(mNetworkType==NETWORK_TYPE_IDEN)		// 2G??
				);
		}

	/** This method tells whether the network type is 3G (unknown type asks the phone) */
	private boolean is3G(int mNetworkType)
		{
		if (mNetworkType==NETWORK_TYPE_UNKNOWN)
			mNetworkType = mTelephonyManager.getNetworkType();
		return ((mNetworkType==NETWORK_TYPE_HSDPA)		// 3G
				||(mNetworkType==NETWORK_TYPE_EVDO_0)	// 3G
				||(mNetworkType==NETWORK_TYPE_EVDO_A)	// 3G
				||(mNetworkType==NETWORK_TYPE_EVDO_B)	// 3G
				||(mNetworkType==NETWORK_TYPE_UMTS)		// 3G
				||(mNetworkType==NETWORK_TYPE_EHRPD)	// 3.5G
				||(mNetworkType==NETWORK_TYPE_HSPA)		// 3G
				||(mNetworkType==NETWORK_TYPE_HSPAP)	// 3G+
				||(mNetworkType==NETWORK_TYPE_HSUPA)	// 3G
				||(mNetworkType==NETWORK_TYPE_TD_SCDMA)	// 3G
				);
		}

	/** This method tells whether the network type is 4G or newer (unknown type asks the phone) */
	private boolean is4G(int mNetworkType)
		{
		if (mNetworkType==NETWORK_TYPE_UNKNOWN)
			mNetworkType = mTelephonyManager.getNetworkType();
		// Any type numbered above IWLAN also counts as 4G.
		return (mNetworkType==NETWORK_TYPE_LTE		// 4G
				||mNetworkType==NETWORK_TYPE_IWLAN
				||mNetworkType>NETWORK_TYPE_IWLAN);
		}

	/** This method returns the interpreted network class */
	private int decodeNetworkClass(int mNetworkType)
		{
		int nClass = 0;
		final String TAG = "decodeNetworkClass";
		if (mGetNetworkClass != null)
			{
			try {
				return (Integer) mGetNetworkClass.invoke(mTelephonyManager, mNetworkType) + 1;
				}
			catch (SecurityException e)
				{
				Log.e(TAG,"SecurityException",e);
				}
		    catch (InvocationTargetException e)
		    	{
		    	Log.e(TAG,"InvocationTargetException",e);
		    	}
		    catch (IllegalAccessException e)
		    	{
		    	Log.e(TAG,"IllegalAccessException",e);
		    	}
			catch (IllegalArgumentException e)
				{
				Log.e(TAG,"IllegalArgumentException",e);
				}
			catch (Exception e)
				{
				Log.e(TAG,"Exception",e);
				}
			}
		// fall back on the network type tables
		if (is4G(mNetworkType))			nClass = 4;
		else if (is3G(mNetworkType))	nClass = 3;
		else if (is2G(mNetworkType))	nClass = 2;
		return nClass;
		}

	/** This method returns the Cellular identification */
	String makeIdentity(int phoneType, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid)
		{
		// Builds the MMAP id label from explicit values, unlike makeID, which reads stored state.
		// All-zero ids give null and an unknown type gives "error".
		String TAG = "makeIdentity";
		String ID;
		if (sid_or_mnc==0 && nid_or_lac==0 && bid_or_cid==0)
			{	// bad cells have this
			if (DBG) Log.e(TAG, sid_or_mnc +":"+ nid_or_lac +":"+ bid_or_cid);
			ID = null;
			}
		else
			{
			switch (phoneType)
				{
				case PHONE_TYPE_GSM:
					ID = "GSM: " + mcc + ":" + sid_or_mnc + " " + nid_or_lac + ":" + bid_or_cid; break;
				case PHONE_TYPE_CDMA:
					ID = "CDMA: " + sid_or_mnc + ":" + nid_or_lac + ":" + bid_or_cid; break;
				case 4:
					ID = "LTE: " + mcc + ":" + sid_or_mnc + " " + nid_or_lac + ":" + bid_or_cid; break;
				default:
					ID = "error"; break;
				}
			}
		return ID;
		}

	/** This method requests the map location of a cell in a background thread */
	private void requestMmapLocation(int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType)
		{
		String TAG = "requestMmapLocation";
		final String ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
		if (DBG) Log.d(TAG,String.valueOf(ID));
		// Cleared before the thread starts so a position left over from the previous cell is
		// never shown for this one.
		dMmapLongitude = 0.0;
		dMmapLatitude  = 0.0;
		if (sid_or_mnc > 0 && nid_or_lac > 0 && bid_or_cid > 0
				&& nid_or_lac!=65535 && bid_or_cid!=65535 && nid_or_lac!=Integer.MAX_VALUE && bid_or_cid!=Integer.MAX_VALUE)
			{
			if (bid_or_cid!=bid_or_cid_old || nid_or_lac!=nid_or_lac_old || sid_or_mnc!=sid_or_mnc_old)
				{	// de-bounce redundant requests
				sid_or_mnc_old  = sid_or_mnc;
				nid_or_lac_old  = nid_or_lac;
				bid_or_cid_old  = bid_or_cid;
				// The lookup runs on its own thread. fetchMmapLocation sets mmapCode and posts the
				// result to the main thread.
				final Runnable updateMmap = () -> fetchMmapLocation(mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType, TAG, ID);
				new Thread(updateMmap).start();
				}
			else if (DBG)
			 	{
			 	Log.w(TAG, "Ignoring repeated MMAP request " + ID);
			 	}
			}
		else
			{
			if (DBG) Log.w(TAG,"Bad cell ID " + ID);
			mmapCode = 9;
			showLine7(mmapCode,phoneType);
			showMmapOnMap(false,sectorDigit,ID,bid_or_cid);
			}
		}
    /**
     * MMAP position in degrees; 0,0 means none, which makeRow and showLine7 treat as absent.
     */
    double dMmapLatitude, dMmapLongitude;

    /**
     * Raw debug dumps to the cell file and HTTP detail logging; forced off when DBG is false.
     */
    private static boolean bDebugFlag = false;
    /*********************** Localhost Internet IP ***************************/
    private String localIP = null; // internal LTE/wifi IP gets saved here.

    /*********************** External ISP-provided IP ***************************/
    private String externalIP = null; // ISP IP gets saved here.

    /************ Handler used to interact with the main thread. *****************/
    private Handler mHandler = null;

    /* Used by Read and Write MmapData */
    int mmap_n1 = 21;
    /**
     * Header values sent in the MMAP request; readMmapData logs when the reply echoes a different
     * pair.
     */
    int mmap_n2 = 27;

    @Contract(pure = true)
    private int makeupBID(int nCI) {
        int[] n = new int[6];
        int nTACd = ((nCI >>> 8) / 1000);
        // * binds tighter than <<, so this is (nTACd * 1000) << 8.
        int offset = nTACd * 1000 << 8;
        int nCIdif = nCI - offset;
        int k = 0;
        while (k < 6) {
            n[k] = nCIdif & 0x0F;
            nCIdif = nCIdif >>> 4;
            k++;
        }
        return ((n[5] == 0) && (n[1] == 0)) ? (((n[4] << 4) | n[0]) << 8) | ((n[3] << 4) | n[2]) : -1;
    }

    /*
     * Sends a HEAD request to the given URL and logs the response code.
     */
    public class UrlPinger extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urlStrings) {
            // Runs on a background thread; finally always disconnects.
            HttpURLConnection connection = null;
            String urlString = urlStrings[0];
            final String TAG = "doPing";

            try {
                URL u = new URL(urlString);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestMethod("HEAD");

                int code = connection.getResponseCode();
                Log.w(TAG, urlString + " " + code);
            } catch (MalformedURLException ex) {
                Log.e(TAG, "MalformedURLException", ex);
                ex.printStackTrace();
            } catch (ProtocolException ex) {
                Log.e(TAG, "NNetProtocolLException", ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e(TAG, "IOException", ex);
                ex.printStackTrace();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }
    }

    /*********************** fetchMmapLocation ***************************/
    // Sends the MMAP request, reads the reply and posts the result to the main thread.
    final void fetchMmapLocation(final int mcc, final int sid_or_mnc, final int nid_or_lac, final int bid_or_cid, final int phoneType, final String TAG, final String ID) {
        // Runs on the lookup thread. Each nested try closes its own resource, and any failure
        // becomes an mmapCode through makeMmapCode, so the final post always reports a result.
        // Connect and read are each limited to 10 s.
        try {
            URL url = new URL(mmap_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setConnectTimeout(10000);  // Max connect to to do HttpURLConnection
                urlConnection.setReadTimeout(10000);     // Max read timeout to do a connected HttpURLConnection
                urlConnection.setDoOutput(true);
                // Chunked mode streams the body without a known length.
                urlConnection.setChunkedStreamingMode(0);  // Default ChunkLength for Android
                OutputStream out = urlConnection.getOutputStream();
                try {
                    if (bDebugFlag) {
                        showRequest(urlConnection);
                    }
                    writeMmapData(out, mcc, sid_or_mnc, nid_or_lac, bid_or_cid, phoneType);
                    if (bDebugFlag) {
                        showHeader(urlConnection);
                    }
                    if (bDebugFlag) {
                        showResponse(urlConnection);
                    }
                    InputStream in = urlConnection.getInputStream();
                    try {
                        if (bDebugFlag) {
                            showResponse(urlConnection);
                        }
                        mmapCode = readMmapData(in);
                    } catch (Exception ex) {
                        mmapCode = makeMmapCode(ex);
                        Log.e(TAG, "HTTP in", ex);
                    } finally {
                        try {
                            in.close();
                        } catch (Exception ex) {
                            Log.e(TAG, "in close ", ex);
                        }
                    }
                } catch (Exception ex) {
                    mmapCode = makeMmapCode(ex);
                    Log.e(TAG, "HTTP out", ex);
                } finally {
                    try {
                        out.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "out close ", ex);
                    }
                }
            } catch (Exception ex) {
                mmapCode = makeMmapCode(ex);
                Log.e(TAG, "HTTP connection", ex);
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception ex) {
            mmapCode = makeMmapCode(ex);
            Log.e(TAG, "HTTP URL", ex);
        }
        // Drawing must happen on the main thread, so the result is posted to mHandler.
        mHandler.post(() -> showMmapResult(phoneType, ID, bid_or_cid));
    }

    final void showMmapResult(int phoneType, String ID, int bid_or_cid) {
        showLine7(mmapCode, phoneType);
        showMmapOnMap(mmapCode == 0, sectorDigit, ID, bid_or_cid);
        if (bCellWriteFlag) {
            if (dataCellOut != null) {
                writeCellRow(Reason.MMAP);
            }
        }
    }

    /*********************** showHeader ***************************/
    private void showHeader(HttpURLConnection connection) {
        // Debug dump of up to 32 response headers; date-valued headers also show the parsed time.
        final String TAG = "showHeader";
        if (DBG) {
            int len = connection.getContentLength();
            String type = connection.getContentType();
            long date = connection.getDate();
            Log.d(TAG, "Content length: " + len + " type: " + type + " date: " + date);
            for (int i = 0; i < 32; i++) {
                String key = connection.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                String header = connection.getHeaderField(i);
                long dateH = connection.getHeaderFieldDate(key, -1);
                if (dateH == -1) {
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header);
                } else {
                    Log.d(TAG, "Header " + i + ":  key: " + key + " value: " + header + "  date: " + dateH);
                }
            }
        }
    }

    /*********************** showResponse ***************************/
    private void showResponse(HttpURLConnection connection) {
        final String TAG = "ShowResponse";
        try {
            int code = connection.getResponseCode();
            String msg = connection.getResponseMessage();
            if (DBG) {
                Log.d(TAG, "Response code: " + code + " message: " + msg);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception" + ex);
        }
    }

    /*********************** showRequest ***************************/
    private void showRequest(HttpURLConnection connection) {
        final String TAG = "showRequest";
        String requestMethod = connection.getRequestMethod();
        URL urlC = connection.getURL();
        if (DBG) {
            Log.d(TAG, "Got output stream - request: " + requestMethod + " URL: " + urlC);
        }
    }

    /***********************************
     * makeMmapCode --- Given an exception, return an integer code value for display to the user.
     ***************************************************/
    int makeMmapCode(Exception ex) {
        // Maps an exception to an mmapErrorCode index: timeout 4, protocol 6, end of stream 7,
        // other I/O 8, anything else 2. The subclass tests come before IOException because all
        // three are IOExceptions.
        if (ex instanceof SocketTimeoutException) {
            return 4;
        }
        if (ex instanceof ProtocolException) {
            return 6;
        }
        if (ex instanceof EOFException) {
            return 7;
        }
        if (ex instanceof IOException) {
            return 8;
        }
        return 2;
    }

    /***********************************
     * readMmapData: both reads and interprets the data on the stream, and returns the mmapCode
     ***************************************************/
    private int readMmapData(InputStream inStream) throws IOException {
        // Reads the binary reply with DataInputStream in big-endian order: a short and a byte
        // echoing the request header, then an int status. On status 0 it reads latitude,
        // longitude, accuracy, one unused int and a UTF message; any other status clears the
        // position. Running out of data throws EOFException, which the caller maps to code 7.
        final String TAG = "readMmapData";

        int iMmapLatitude,   // raw values transmitted by MMAP in units of 1E-6 degrees.
                iMmapLongitude;

        // n1r n2r are read back to detect version skew.
        DataInputStream inputStream = new DataInputStream(inStream);
        int mmap_n1r = inputStream.readShort();
        int mmap_n2r = inputStream.readByte();
        if ((mmap_n1r != mmap_n1) || (mmap_n2r != mmap_n2)) {
            Log.e(TAG, "MMAP n1r n2r " + mmap_n1r + " " + mmap_n2r + " versus " + mmap_n1 + " " + mmap_n2);
        }
        mmapCode = inputStream.readInt();

        if (mmapCode == 0) {
            iMmapLatitude = inputStream.readInt();
            iMmapLongitude = inputStream.readInt();
            mmapAccuracy = inputStream.readInt();
            inputStream.readInt();
            String msg = inputStream.readUTF();
            if (msg.length() > 0) {
                Log.e(TAG, "MMAP " + mmap_n1r + " " + mmap_n2r + " " + iMmapLatitude + " " + iMmapLongitude + " " + msg);
            }
            // Micro-degrees to degrees: 12345678 becomes 12.345678.
            dMmapLatitude = ((double) iMmapLatitude) / 1000000;
            dMmapLongitude = ((double) iMmapLongitude) / 1000000;
        } else {
            Log.e(TAG, "Bad MMAP return error code " + mmapCode);
            mmapAccuracy = 0;
            dMmapLatitude = dMmapLongitude = 0;
        }
        if (bDebugFlag) {
            if (DBG) {
                Log.d(TAG, "end of readMmapData");
            }
        }
        return mmapCode;
    }

    /**
     * writeMmapData: writes an MMAP cell location request to the stream.
     */
    private void writeMmapData(OutputStream outStream, int mcc, int sid_or_mnc, int nid_or_lac, int bid_or_cid, int phoneType) throws IOException {
        // Writes the request in a fixed binary layout: a header short, a long, four UTF strings, a
        // header byte, three ints, a UTF string, then the cell as ints in the order bid_or_cid,
        // nid_or_lac, sid_or_mnc and mcc, plus two trailing ints. mmap_n3 is chosen by type; other
        // types keep the previous value.
        final String TAG = "writeMmapData";
        String wifi_mac_address = "";
        switch (phoneType)
        {
            case PHONE_TYPE_GSM:
                mmap_n3 = 0;
                break;
            case PHONE_TYPE_CDMA:
                mmap_n3 = 4;
                break;
            case 4:
                mmap_n3 = 0;
                break;
            default:
                break;
        }

        String ID = makeIdentity(phoneType, mcc, sid_or_mnc, nid_or_lac, bid_or_cid);
        if (ID == null) {
            Log.e(TAG, String.valueOf(ID));
        } else {
            if (DBG) {
                Log.d(TAG, ID);
            }
        }

        DataOutputStream outputStream = new DataOutputStream(outStream);
        outputStream.writeShort(mmap_n1);
        outputStream.writeLong(0);
        outputStream.writeUTF("us");
        outputStream.writeUTF("Motorola Nexus 6");
        outputStream.writeUTF("1.0");
        outputStream.writeUTF("Web");
        outputStream.writeByte(mmap_n2);
        outputStream.writeInt(0);
        outputStream.writeInt(0);
        outputStream.writeInt(mmap_n3);
        outputStream.writeUTF(wifi_mac_address);
        outputStream.writeInt(bid_or_cid);
        outputStream.writeInt(nid_or_lac);
        // A negative, unknown MNC is sent as 0.
        if (sid_or_mnc < 0) {
            outputStream.writeInt(0);
        } else {
            outputStream.writeInt(sid_or_mnc);
        }
        outputStream.writeInt(mcc);
        outputStream.writeInt(-1);
        outputStream.writeInt(0);
        // flush pushes the buffered bytes into the chunked stream before the reply is read.
        outputStream.flush();
        if (bDebugFlag) {
            if (DBG) {
                Log.d(TAG, "end of writeMmapData");
            }
        }
    }

    /**
     * Logs a failure when any neighbouring pair is equal; 1, 2, 3, 4 logs success.
     */
    static final void logMyMethodLResult(int a, int b, int c, int d, String TAG) {
        if ((a == b) || (b == c) || (c == d)) {
            Log.e(TAG, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
        } else {
            Log.w(TAG, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
        }
    }

    /**
     * Runs the check on a new thread from a lambda capturing the parameters.
     */
    private void myMethodL(int a, int b, int c, int d) {
        final String TAG = "myMethodL";
        Runnable myRunnable = () -> logMyMethodLResult(a, b, c, d, TAG);
        new Thread(myRunnable).start();
    }

    /**
     * Same check through an anonymous class, which needs the parameters to be final.
     */
    private void myMethodR(final int a, final int b, final int c, final int d) {
        final String TAG = "myMethodR";
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if ((a == b) || (b == c) || (c == d)) {
                    Log.e(TAG, "myMethodR failed: a " + a + " b " + b
                            + " c " + c + " d " + d);
                } else {
                    Log.w(TAG, "myMethodR works correctly: a " + a + " b " + b
                            + " c " + c + " d " + d);
                }
            }
        };
        new Thread(myRunnable).start();
    }

    /*********************** getAndroidIP *************************/
    private String getAndroidIP() {
        // Scans the interfaces for the first non-loopback address containing a period, that is
        // IPv4, and returns it; null when none is found or on a socket error. Each candidate is
        // also written to localIP along the way, but getIpInfo overwrites it with the result.
        final String TAG = "getAndroidIP";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        localIP = inetAddress.getHostAddress();
                        // Only IPv4 addresses contain a dot
                        if (localIP.indexOf('.') >= 0) {
                            return localIP;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, "SockedException in getting local IP", ex);
        }
        return null;
    }

    /*********************** getCurrentIP *************************/
    private void getCurrentIP() {
        // Looks up the external address off the main thread.
        final String TAG = "getCurrentIP";
        Runnable currentIpRunnable = () -> fetchCurrentIP(TAG);
        new Thread(currentIpRunnable).start();
    }

    /**
     * Reads at most 32 bytes of the reply, drops one trailing newline and stores the text. Only a
     * full success posts showLine8; every failure returns early and leaves externalIP null.
     */
    final void fetchCurrentIP(final String TAG) {
        externalIP = null;
        try {
            URL url = new URL(whatsmyIP);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setConnectTimeout(10000);  // Max msec. connect to HttpURLConnection
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    byte[] bytes = new byte[32];
                    int n = in.read(bytes);
                    if (bytes[n - 1] == '\n') {
                        n--;
                    }
                    externalIP = new String(bytes, 0, n);
                    if (DBG) {
                        Log.v(TAG, "returned " + externalIP + " (" + n + " bytes)");
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "HTTP read", ex);
                    return;
                } finally {
                    try {
                        in.close();
                    } catch (Exception ex) {
                        Log.e(TAG, "in close ", ex);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "HTTP connection", ex);
                return;
            } finally {
                urlConnection.disconnect();
            }
        } catch (Exception ex) {
            Log.e(TAG, "HTTP URL", ex);
            return;
        }
        mHandler.post(this::showLine8);
    }

    /******************* Reason Enumeration *****************************/
    public enum Reason {
        /**
         * Reason a cell row was written; toString gives the text of the source column. The codes
         * have gaps at 12 to 14 and 17.
         */
        NOREASON(0),
        BASE(1),
        SSI(2),
        DATA(3),
        GPS(4),
        WIFI(5),
        VLOW(6),
        BLOW(7),
        FUSED(8),
        THIGH(9),
        NETWORK(10),
        MMAP(11),
        SAVE(15),
        EXIT(16),
        CELLINFO(18),
        RESUME(19),
        PAUSE(20),
        DESTROY(21),
        TOUCH(22);

        /**
         * Code-to-constant table filled from all constants; 23 is only the initial capacity.
         */
        private static final SparseArray<Reason> lookup = new SparseArray<>(23);

        static {
            for (Reason r : EnumSet.allOf(Reason.class)) {
                lookup.put(r.getCode(), r);
            }
        }

        private int code;

        Reason(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            String s;
            // Maps by numeric code, not by name, so each code needs a case here or the row shows
            // Error.
            switch (code) {
                case 0:
                    s = "NoReason?";
                    break;
                case 1:
                    s = "Base";
                    break;
                case 2:
                    s = "SSI";
                    break;
                case 3:
                    s = "Data";
                    break;
                case 4:
                    s = "GPS";
                    break;
                case 5:
                    s = "WiFi";
                    break;
                case 6:
                    s = "Vlow";
                    break;
                case 7:
                    s = "Blow";
                    break;
                case 8:
                    s = "Fused";
                    break;
                case 9:
                    s = "Thigh";
                    break;
                case 10:
                    s = "Network";
                    break;
                case 11:
                    s = "Mmap";
                    break;
                case 15:
                    s = "Save";
                    break;
                case 16:
                    s = "Exit";
                    break;
                case 18:
                    s = "CellInfo";
                    break;
                case 19:
                    s = "Resume";
                    break;
                case 20:
                    s = "Pause";
                    break;
                case 21:
                    s = "Destroy";
                    break;
                case 22:
                    s = "Touch";
                    break;
                default:
                    s = "Error";
            }
            return s;
        }
    } // Reason
}  // This closing brace ends the public class CellTracker
