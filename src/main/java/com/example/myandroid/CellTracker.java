package com.example.myandroid;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.Contract;

public class CellTracker extends FragmentActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;

    private static boolean bCellWriteFlag = true;
    private static boolean bGetAllCellInfoFlag = true;
    private static boolean bRequestUpdateFlag = true;
    private static boolean bSoundFlag = false;
    private static boolean bDebugFlag = false;

    private boolean bWaitingCellInfos = false;
    private int mCellConnectionType = 0;  // none = 0, GSM = 1, CDMA/EVDO = 2
    private int nMCC = -1;  // Observed MCC and MNC
    private int nMNC = -1;
    private int nMNCold = -1;
    private int sMCC = -1;  // Registered MCC and MNC
    private int sMNC = -1;
    private boolean bPhoneGsmFlag = false;
    private boolean bIsGsmOrLte = false;
    private boolean bIsLte = false;
    private boolean bIsLteOld = false;

    // Base station identity and position
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;
    // Old base station identity
    private int xSIDold = 0;
    private int xNIDold = 0;
    private int xBIDold = 0;
    private int sectorDigit;
    private int sectorDigitOld;
    /**
     * This holds -1, 0 or +1, the direction of a sector change within one site. It is 0 when no
     * direction can be inferred.
     */
    private int passingSense = 0;
    private boolean bBaseCoordinateFixed;
    private boolean bBaseCoordinateFlag;
    private boolean bBaseCoordinateOracle;
    /**
     * This holds the bits of a cell or base-station ID that may differ between sectors of the same
     * site.
     */
    private int mMask;
    int mmapAccuracy;
    double dMmapLongitude, dMmapLatitude;
    /**
     * Integer.MAX_VALUE means no base-station coordinate is known.
     */
    private int bsLatRaw = Integer.MAX_VALUE;
    private int bsLonRaw = Integer.MAX_VALUE;

    // Signal strengths
    private int cdmaDbm = 0;
    private int cdmaEcio = 0;

    private int LAC = 0;
    private int CID = 0;
    private int PSC = -1;
    // Old serving cell id
    private int xLACold = 0;
    private int xCIDold = 0;

    private int gsmSignalStrength = 0;
    private int gsmBitErrorRate = 0;

    private int evdoDbm = 0;
    private int evdoEcio = 0;
    private int evdoSnr = 0;

    // LTE properties
    private int mMCC = -1;
    private int mMNC = -1;
    private int TAC = 0;
    private int CI = 0;

    // LTE signal strength
    private int mSignalStrength = -1;
    private int mRSRP = -1;
    private int mRSRQ = -1;
    private int mRSSNR = -1;
    private int mCQI = -1;
    private int mNetworkType = 0;
    private int mConnectionState = 0;
    private float mSpeed = -1;
    private long mTime = 0;
    private long cTime = 0;  // Last time of update of cell location
    private long sTime = 0;  // Last time of update of signal strength
    private long nTime = 0;  // Last time of update of network

    /**
     * While this is null, no rows are written.
     */
    private FileOutputStream dataCellOut = null;  // Output file stream
    private Handler mHandler = null;

    // Reflected methods used to read the LTE TAC and CI from a CDMA cell
    // location on older Android versions.
    // ********************************************************
    private Method mGetLteCellId = null;
    private Method mGetLteTac = null;
    // ********************************************************

    private SignalStrength oldSignalStrengths = null;
    /**
     * These hold the last values handled, so identical repeated callbacks are ignored.
     */
    private CellLocation oldCellLocation = null;

    /**
     * This runs on mHandler. The true argument marks the list as coming from the delayed request
     * rather than from onCellInfoChanged. The waiting flag is cleared only after processing, so
     * the next LTE signal change can schedule again.
     */
    private Runnable mGetAllCellInfos = new Runnable() {
        // Delayed request for all cell infos

        @Override
        public void run() {
            final String TAG = "mGetAllCellInfos";
            List<CellInfo> cellInfos = mPhoneMgr.getAllCellInfo();

            if (DBG) {
                Log.w(TAG, "!!! getAllCellInfo");
            }
            processCellInfos(cellInfos, true);
            bWaitingCellInfos = false;
        } /* end public void run() */
    };  // end mGetAllCellInfos

    private final String[] sType =
            {"UNKNOWN", "GPS    ", "SBAS   ", "GLONASS", "QZSS   ", "BEIDOU ", "GALILEO"};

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
                // Repeated identical locations are dropped, so no row is written and no lookup is
                // made for them.
                if (cellLocation.equals(oldCellLocation)) {
                    if (DBG) {Log.w(TAG, "Ignoring repeated cell location " + cellLocation); }
                } else {
                    // The map result, timestamps and base-coordinate state are reset before
                    // parsing, so nothing from the previous cell carries over to this one.
                    dMmapLongitude = 0.0; dMmapLatitude = 0.0; mmapAccuracy = 0;  // MMap lat, lon
                    if (DBG) {
                        Log.v(TAG, "CellLocation:     " + cellLocation);
                    } // end if (DBG) ;
                    oldCellLocation = cellLocation;
                    cTime = mTime = System.currentTimeMillis();
                    bsLatRaw = bsLonRaw = Integer.MAX_VALUE;
                    bBaseCoordinateFlag = false;
                    bBaseCoordinateFixed = bBaseCoordinateOracle = false;
                    if (cellLocation instanceof GsmCellLocation) {
                        phoneType = 1;
                        GsmCellLocation gsmCL = (GsmCellLocation) cellLocation;  // TelephonyManager.PHONE_TYPE_GSM = 1
                        if (DBG) {Log.v(TAG, "GsmCellLocation: " + gsmCL);}
                        if (bDebugFlag) {writeCellString("// (GSM) " + TAG + " " + gsmCL + "\n");}
                        xCID = gsmCL.getCid();
                        // An Integer.MAX_VALUE CID, LAC or PSC is mapped to -1, so the "> 0"
                        // checks below reject it.
                        if (xCID == Integer.MAX_VALUE) {xCID = -1;}
                        xLAC = gsmCL.getLac();
                        if (xLAC == Integer.MAX_VALUE) {xLAC = -1;}
                        xPSC = gsmCL.getPsc();
                        if (xPSC == Integer.MAX_VALUE) {xPSC = -1;}
                        // A PSC other than -1 marks the cell as type 4. This selects the LTE
                        // sector guess below and the ID built for the map marker.
                        if (xPSC != -1) {phoneType = 4;}  // A valid PSC selects type 4
                        SID = NID = BID = 0;
                        if (phoneType == 4) {
                            sectorDigit = guessSectorDigit_lte(xCID, xPSC);
                        } else { sectorDigit = guessSectorDigit_gsm(xCID);
                        }  // end if (phoneType == 4)
                        // A change of LAC means a different area, so no direction between sectors
                        // can be inferred. A missing sector digit (0 or less) also resets the
                        // direction. An unchanged CID leaves the previous value in place.
                        if (xLAC != xLACold) {passingSense = 0; }
                        else {
                            if (sectorDigit > 0) {
                                if (xCID != xCIDold) {
                                    // The XOR clears the bits the two IDs share, so the test
                                    // passes only when the old and new cell IDs differ solely
                                    // inside mMask. That treats them as two sectors of one site,
                                    // and only then is a passing direction derived.
                                    if (((xCIDold ^ xCID) & ~mMask) == 0) {
                                        // The sector difference is wrapped into the range -1..1
                                        // for a three-sector site. For example, going from sector
                                        // 3 to 1 gives -2 + 3 = +1, and going from 1 to 3 gives 2
                                        // - 3 = -1. A difference of 0 or ±1 is kept as it is.
                                        passingSense = sectorDigit - sectorDigitOld;
                                        if (passingSense < -1) {passingSense += 3;}
                                        else {
                                            if (passingSense > 1) {passingSense -= 3; }
                                        } // end if (passingSense < -1) else
                                    } else {passingSense = 0; }
                                }  // end if (xCID != xCIDold) and its inner if
                            } else {passingSense = 0;} // end if (sectorDigit > 0) else
                        } // end if (xLAC == xLACold) else
                        // The lookup prefers mMCC/mMNC, then nMCC/nMNC, and then the registered
                        // sMCC/sMNC. The last pair is passed even when it is still -1. If the GSM
                        // LAC/CID are not both positive, the last known LTE TAC/CI are used with
                        // type 4 instead.
                        if ((xLAC > 0) && (xCID > 0)) {
                            if ((mMCC > 0) && (mMNC > 0)) {
                                requestMmapLocation(mMCC, mMNC, xLAC, xCID, 1);
                            } else { if ((nMCC > 0) && (nMNC > 0)) {
                                requestMmapLocation(nMCC, nMNC, xLAC, xCID, 1);
                            } else { requestMmapLocation(sMCC, sMNC, xLAC, xCID, 1);
                            }
                            }  // end if ((nMCC > 0) && (nMNC > 0)) else
                        } else {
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
                        // Registered info is refreshed only when the MNC or LAC changes. The old
                        // values are stored afterwards, so the next call compares against this
                        // one.
                        if ((nMNC != nMNCold) || (xLAC != xLACold)) {
                            getRegisteredInfo();
                            nMNCold = nMNC;
                            xLACold = xLAC;
                        }
                        // The old CID and sector digit are updated only after passingSense has
                        // been computed from them. Moving these updates earlier would make every
                        // comparison see equal values.
                        if (xCID != xCIDold) {xCIDold = xCID; }
                        if (sectorDigit != sectorDigitOld) {sectorDigitOld = sectorDigit;}
                        // Before Android N, the shared LAC/CID/PSC are taken from here, but only
                        // when LAC and CID are both positive. From N on, this branch never changes
                        // them.
                        if ((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) &&
                                ((xLAC > 0) && (xCID > 0))) {
                            LAC = xLAC;
                            CID = xCID;
                            PSC = xPSC;
                        } // end if ((xLAC > 0) && (xCID > 0))
                        mCellConnectionType = 1;  // CELL_CONNECTION_TYPE_GSM
                    } else {
                        if (cellLocation instanceof CdmaCellLocation) {
                            phoneType = 2;  // TelephonyManager.PHONE_TYPE_CDMA = 2
                            CdmaCellLocation cdmaCL = (CdmaCellLocation) cellLocation;
                            int xBID;
                            int xNID;
                            int xSID;
                            if (DBG) {Log.v(TAG, "CdmaCellLocation: " + cdmaCL);}
                            if (bDebugFlag) {writeCellString("// (CDMA) " + TAG + " " + cdmaCL + "\n"); }
                            xBID = cdmaCL.getBaseStationId();
                            xNID = cdmaCL.getNetworkId();
                            xSID = cdmaCL.getSystemId();
                            bsLatRaw = cdmaCL.getBaseStationLatitude();
                            bsLonRaw = cdmaCL.getBaseStationLongitude();
                            // ********************************************************
                            // Use the reflected methods to try to read LTE TAC and CI.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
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
                            convertLatLong(bsLatRaw, bsLonRaw);
                            LAC = 0;
                            CID = 0;
                            PSC = -1;
                            sectorDigit = guessSectorDigit_cdma(xSID, xBID);
                            // A change of SID or NID resets the direction. Within one system and
                            // network, the same sector rule applies to BID as it does to CID for
                            // GSM.
                            if ((xSID != xSIDold) || (xNID != xNIDold)) {passingSense = 0; }
                            else {
                                if (sectorDigit > 0) {
                                    if (xBID != xBIDold) {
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
                            // CDMA lookups pass SID in the MNC position, NID in the LAC position
                            // and BID in the CID position, with type 2. Only the MCC goes through
                            // the fallback chain.
                            if ((xSID > 0) && (xNID > 0) && (xBID > 0)) {
                                if (mMCC > 0) {requestMmapLocation(mMCC, xSID, xNID, xBID, 2); }
                                else {
                                    if (nMCC > 0) {requestMmapLocation(nMCC, xSID, xNID, xBID, 2); }
                                    else {requestMmapLocation(sMCC, xSID, xNID, xBID, 2); }
                                } // end if (mMCC > 0) ... if (nMCC > 0) ... else
                            } else {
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
                            // Registered info is refreshed only when SID or NID changes. The old
                            // SID and NID are stored after the check, and the old BID and sector
                            // digit after the direction has been computed.
                            if ((xSID != xSIDold) || (xNID != xNIDold)) {
                                getRegisteredInfo();
                                xSIDold = xSID;
                                xNIDold = xNID;
                            }  // end if ((xSID != xSIDold) || (xNID != xNIDold))
                            if (xBID != xBIDold) {xBIDold = xBID;}
                            if (sectorDigit != sectorDigitOld) {sectorDigitOld = sectorDigit;}
                            mCellConnectionType = 2;  // CELL_CONNECTION_TYPE_CDMA/EVDO
                            // The stored CDMA identity is replaced only when xSID and xBID are
                            // positive. Otherwise the previous SID/NID/BID remain.
                            if ((xSID > 0) && (xBID > 0) && (xBID > 0)) {
                                SID = xSID;
                                NID = xNID;
                                BID = xBID;
                            } // end if ((xSID > 0) && (xBID > 0) && (xBID > 0))
                        } else {
                            Log.e(TAG, "not GSM or CDMA class " + cellLocation.getClass());
                            Log.e(TAG, "not an instance of CdmaCellLocation or GsmCellLocation " +
                                    cellLocation);
                            if (bDebugFlag) {writeCellString("// " + TAG + " " + cellLocation + "\n"); }
                            LAC = CID = 0;
                            PSC = -1;
                            SID = NID = BID = 0;
                            if (DBG) {Log.e(TAG, "CDMA reset: " + SID + ":" + NID + ":" + BID); }
                            mCellConnectionType = 0;
                            if (DBG) {writeCellString("// ERROR: " + TAG + " " + cellLocation + "\n"); }
                            return;
                        } // end if (cellLocation instanceof CdmaCellLocation) else
                    } // end if (cellLocation instanceof GsmCellLocation) else ... else
                    showLine1(true, mCellConnectionType);
                    showLine6(2);
                    String ID = null;
                    // The ID stays null unless bBaseCoordinateFlag has been set since the reset
                    // above.
                    if (bBaseCoordinateFlag) {ID = makeID(phoneType); }
                    showBaseOnMap(bBaseCoordinateFlag, sectorDigit, ID);
                    // A row is written only when writing is enabled and an output stream is open.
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
                // isGsm() is true for both GSM and LTE. bPhoneGsmFlag separates the two, and sType
                // is used only in the debug log.
                bIsGsmOrLte = signalStrengths.isGsm();
                if (bIsGsmOrLte) {
                    if (bPhoneGsmFlag) {sType = "GSM"; }
                    else {sType = "LTE"; } // end if (bPhoneGsmFlag) else
                } else {  // CDMA or EVDO
                    if (bPhoneGsmFlag) {sType = "???" ; }
                    else {sType = "CDMA"; } // end if (bPhoneGsmFlag) ... else
                } // end if (bIsGsmOrLte)...else
                // bIsGsmOrLte is updated even for repeated readings. Everything below runs only
                // when the strengths differ from the last ones.
                if (signalStrengths.equals(oldSignalStrengths))
                { if (DBG) { Log.w(TAG, "Ignoring repeated " + signalStrengths); } }
                else {
                    if (DBG) {Log.v(TAG, signalStrengths.toString() + " " + sType); }
                    oldSignalStrengths = signalStrengths;
                    if (bDebugFlag) {writeCellString("// " + TAG + " " + signalStrengths + "\n"); }
                    sTime = mTime = System.currentTimeMillis();
                    gsmSS = signalStrengths.getGsmSignalStrength();
                    // An Integer.MAX_VALUE or negative reading becomes 99, the value these getters
                    // use for unknown.
                    if ((gsmSS == Integer.MAX_VALUE) || (gsmSS < 0)) {gsmSS = 99; }
                    gsmSignalStrength = gsmSS;
                    gsmSS = signalStrengths.getGsmBitErrorRate();
                    if ((gsmSS == Integer.MAX_VALUE) || (gsmSS < 0)) {gsmSS = 99; }
                    gsmBitErrorRate = gsmSS;
                    cdmaDbm = signalStrengths.getCdmaDbm();
                    cdmaEcio = signalStrengths.getCdmaEcio();
                    evdoDbm = signalStrengths.getEvdoDbm();
                    evdoSnr = signalStrengths.getEvdoSnr();
                    // An Integer.MAX_VALUE EVDO SNR is stored as -1.
                    if (evdoSnr == Integer.MAX_VALUE) {evdoSnr = -1; }
                    evdoEcio = signalStrengths.getEvdoEcio();
                    extractSignalStrengthLteSS(signalStrengths);
                    // LTE is decided from the network type last reported by
                    // onDataConnectionStateChanged, not from the signal strengths.
                    newIsLte = (mNetworkType == TelephonyManager.NETWORK_TYPE_LTE);
                    if (newIsLte != bIsLte) {if (DBG) {
                        Log.w(TAG, "bIsLte " + bIsLte + " (NetworkType)");
                    }
                    } // end if (newIsLte != bIsLte)
                    bIsLte = newIsLte;
                    showLine1(false, mCellConnectionType);
                    showLine2(mCellConnectionType);
                    showLine3(true);
                    // The LTE lines are redrawn while on LTE, and once more on the first update
                    // after leaving LTE, so that the cleared values are shown. bIsLteOld must be
                    // updated after this check.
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
                    // While on LTE, one getAllCellInfo request is scheduled 30 s later (1000 * 30
                    // = 30000 ms). bWaitingCellInfos blocks rescheduling until the runnable clears
                    // it. removeCallbacks keeps at most one request pending.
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
                            // A fresh cell location is requested on every changed LTE signal
                            // reading, not only when a new delayed request is posted.
                            CellLocation.requestLocationUpdate();
                        } // end if (bRequestUpdateFlag)
                    } // end if ((bIsLte && bGetAllCellInfoFlag))
                }  // end if (signalStrengths.equals(oldSignalStrengths)) ... else
            } // end if (signalStrengths == null) ... else
        } // end of public void onSignalStrengthsChanged(SignalStrength signalStrengths)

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
            // mTime records the latest of any cell, signal or network update. nTime records
            // network updates only.
            nTime = mTime = System.currentTimeMillis();
            mNetworkType = nType;
            mConnectionState = state;

            String debugstr = "DATA " + decodeConnectionState(state) + " "
                    + decodeNetworkType(nType);
            // nTone stays -1 unless sound is enabled.
            if (bSoundFlag) {nTone = notifyConnection(state, nType); }
            makeToast(debugstr, Toast.LENGTH_LONG, nTone);
            if (DBG) {Log.i(TAG, debugstr); }
            // Leaving LTE resets all LTE signal fields to -1. Entering LTE sets bIsLte at once,
            // before the next signal update recomputes it.
            if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {mSignalStrength = mRSRP = mRSRQ = mRSSNR = mCQI = -1; }
            else {bIsLte = true; } // end if (mNetworkType != TelephonyManager.NETWORK_TYPE_LTE) else
            if (bCellWriteFlag && (dataCellOut != null)) {writeCellRow(Reason.DATA); }
            showLine3(true);
            showLine10();
            showLine11(true, false, false);
        }  // end of public void onDataConnectionStateChanged(int state, int nType)
    };  // end mPhoneStateListener

}  // This closing brace ends the public class CellTracker
