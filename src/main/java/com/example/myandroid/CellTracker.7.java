package com.example.myandroid;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.util.Log;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Activity that keeps the current serving cell's identity, channel and signal values in fields.
 * Each processCellInfo overload overwrites them from one CellInfo entry.
 */
public class CellTracker
        extends FragmentActivity
        implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static boolean DBG = false;
    private static boolean bCellWriteFlag = true;
    private static boolean bShowTimingAdvance = false;
    private static boolean bDebugFlag = false;
    private boolean bBaseCoordinateFlag;
    private int mCellConnectionType = 0;
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;
    private int LAC = 0;
    private int CID = 0;
    private int PSC = -1;
    private int timingAdvance = -1;
    private int gsmSignalStrength = 0;
    private int gsmBitErrorRate = 0;
    private int gsmTimingAdvance = 0;
    private int mArfcn = -1;
    private int mBsic = -1;
    private int mUarfcn = -1;
    private int mEarfcn = -1;
    private int mMCC = -1;
    private int mMNC = -1;
    private int TAC = 0;
    private int CI = 0;
    private int PCI = 0;
    private int mSignalStrength = -1;
    private int mRSRP = -1;
    private int mRSRQ = -1;
    private int mRSSNR = -1;
    private int mCQI = -1;
    private int mLteTimingAdvance = -1;
    private FileOutputStream dataCellOut = null;
    private Method mGetArfcn = null;
    private Method mGetBsic = null;
    private Method mGetEarfcn = null;
    private Method mGetUarfcn = null;
    private Field fGsmTimingAdvance = null;

    /**
     * Handles one GSM entry from a cell list. cellIndex 0 or a registered cell updates the tracked
     * fields, the display and the written rows; other entries are only logged.
     */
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

        // GSM has no PSC, so tracking a GSM cell sets PSC to -1.
        xPSC = -1;
        // Only the registered cell or the first in the list may change tracked state. The channel
        // fields are reset first so that a failed or unavailable lookup leaves -1 instead of
        // another cell's number.
        if (bRegistered || cellInfoFirst) {
            BID = 0;
            NID = 0;
            SID = 0;
            mBsic = -1;
            mArfcn = -1;
            // From API 24 the getters are public; earlier levels go through the reflected methods,
            // and when mGetArfcn is null both values stay -1.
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

        // Unavailable identity values come back as Integer.MAX_VALUE; they are folded into -1 so
        // the checks below test a single sentinel. An MCC of 0 is also treated as unknown.
        if ((xMCC == Integer.MAX_VALUE) || (xMCC == 0)) xMCC = -1;
        if (xMNC == Integer.MAX_VALUE) xMNC = -1;
        if (xLAC == Integer.MAX_VALUE) xLAC = -1;
        if (xCID == Integer.MAX_VALUE) xCID = -1;
        // A registered cell with a missing LAC or CID, or one above 65535, is only logged, so the
        // tracked fields keep the previous cell's values. A non-registered cell is not
        // range-checked here, so only its -1 values stop it.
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
        // The timing advance is read through a reflected field. MAX_VALUE means none, which hides
        // the map circle and sets timingAdvance to -1; an exception leaves timingAdvance
        // unchanged.
        if ((bRegistered || cellInfoFirst) && (fGsmTimingAdvance != null)) {
            String ID = makeID(TelephonyManager.PHONE_TYPE_GSM);
            try {
                gsmTimingAdvance = (Integer) fGsmTimingAdvance.get(cellSignalStrengthGsm);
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
        // The checks below read gsmSignalStrength and gsmBitErrorRate after extraction; negative
        // or MAX_VALUE readings become 99, which this code treats as unknown.
        if ((gsmSignalStrength == Integer.MAX_VALUE) || (gsmSignalStrength < 0))
            gsmSignalStrength = 99;
        if ((gsmBitErrorRate == Integer.MAX_VALUE) || (gsmBitErrorRate < 0))
            gsmBitErrorRate = 99;
        // The display and row are refreshed only if some reading is known; a bit error rate of 0
        // alongside an unknown strength counts as no data.
        if ((bRegistered || cellInfoFirst)
                && ((gsmSignalStrength != 99) || ((gsmBitErrorRate != 99) && (gsmBitErrorRate != 0)))) {
            showLine2(mCellConnectionType);
            if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
        }
    }

    /**
     * Handles one LTE entry from a cell list, with the same rule that only a registered cell or
     * index 0 updates tracked state.
     */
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
        // A registered LTE cell must have every identity value and a PCI within 0..503, or it is
        // only logged.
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
                // The coordinate line is redrawn here only while bBaseCoordinateFlag is false.
                if (!bBaseCoordinateFlag) showLine6(TelephonyManager.PHONE_TYPE_GSM);
            }
            // The location request always uses the first cell, whose values were just copied into
            // the tracked fields.
            if (cellInfoFirst) requestMmapLocation(mMCC, mMNC, TAC, CI, 4);
        }
        cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
        if (DBG)
            Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthLte);
        if (bDebugFlag)
            writeCellString("// " + TAG + " LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + cellSignalStrengthLte + "\n");
        int mDbm = cellSignalStrengthLte.getDbm();
        if (mDbm == Integer.MAX_VALUE) mDbm = -1;
        extractSignalStrength(cellSignalStrengthLte);
        if (mCQI != -1) Log.w(TAG, "CQI: " + mCQI);
        if (bRegistered || cellInfoFirst) {
            String ID = makeID(4);
            // -1 marks no LTE timing advance; the circle is then hidden even when
            // bShowTimingAdvance is off.
            if (mLteTimingAdvance != -1) {
                if (bShowTimingAdvance)
                    showTimingCircleOnMap(true, mLteTimingAdvance, ID, CI, 4);
                timingAdvance = mLteTimingAdvance;
            } else {
                showTimingCircleOnMap(false, mLteTimingAdvance, ID, CI, 4);
                timingAdvance = -1;
            }
        }
        // dBm is compared with RSRP only for logging; it is not stored.
        if (mRSRP != mDbm) Log.w(TAG, "RSRP " + mRSRP + " Dbm " + mDbm);
        if (bRegistered && ((mSignalStrength == -1) || (mRSRP == -1) || (mRSRQ == -1))) {
            if (DBG)
                Log.w(TAG, "BAD LTE " + cellIndex + " (reg)  SS " + mSignalStrength + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR + " TA " + mLteTimingAdvance);
        } else {
            if (DBG)
                Log.i(TAG, "LTE  " + cellIndex + (bRegistered ? " (reg) " : " (not reg) ") + "SS " + mSignalStrength + " RSRP " + mRSRP + " RSRQ " + mRSRQ + " RSSNR " + mRSSNR + " TA " + mLteTimingAdvance);
        }
        // Since bJustLte equals cellIndex == 0, this admits exactly cells 0 and 1, and only when
        // signal strength, TAC and CI are all positive.
        if (((cellIndex == 0) || ((cellIndex == 1) && !bJustLte))
                && (mSignalStrength > 0)
                && (xTAC > 0)
                && (xCI > 0)) {
            showLine10();
            showLine11(true, true, bGetAllCellFlag);
            if (bCellWriteFlag && (dataCellOut != null)) writeCellRow(Reason.CELLINFO);
        }
    }

    /**
     * Handles one WCDMA entry from a cell list, with the same rule as the GSM handler.
     */
    @TargetApi(18)
    private void processCellInfo(CellInfoWcdma cellInfoWcdma, int cellIndex, boolean bGetAllCellFlag) {
        String TAG = "processCellInfo Wcdma";
        // The method body runs only at API 18 or later; on older levels the call does nothing.
        if (Build.VERSION.SDK_INT >= 18) {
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
            // A registered WCDMA cell needs a LAC, a CID and a PSC within 0..511; an unknown PSC
            // also skips a non-registered cell.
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
                    // WCDMA cells are recorded under the GSM phone type, with the CDMA ids zeroed.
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
                // While a WCDMA cell is the tracked one, the LTE timing advance is reset to -1.
                mLteTimingAdvance = -1; //invalid timing advance (Wcdma)
            }
        }
    }
}
