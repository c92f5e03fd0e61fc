package com.example.myandroid;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.util.Log;
import android.util.Pair;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Activity that tracks cellular identities and signal readings together with GPS status. It fills
 * its fields from CellInfo lists, reflected SignalStrength accessors and GPS status events.
 */
public class CellTracker extends FragmentActivity
        implements     OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{

    private static boolean DBG = false;

    private static boolean bGpsWriteFlag = true;

    private static boolean bWriteSatellites = false;

    /**
     * DBG gates most logging. This flag separately gates writing the cell list header to the cell
     * output.
     */
    private static boolean bDebugFlag = false;

    private boolean bBaseCoordinateFlag;  // True if base station coordinate calculated
    private boolean bBaseCoordinateFixed; // True if base station coordinate coarse fix
    private boolean bBaseCoordinateOracle;// True if base station coordinate from Oracle

    // Base station database for coordinates
    private BaseStation.BaseStations baseStations = null;
    /**
     * -1 means the base station count is not known. Only 0 stops the database lookup in
     * convertLatLong.
     */
    private int nBaseStations = -1;

    /**
     * These are shared across instances. 0.0 in either is treated as no current location.
     */
    private static double dLatitude = 0.0;
    private static double dLongitude = 0.0;
    private double bsLatitude;
    private double bsLongitude;

    // Cellular technology and ServiceState:

    private int mCellConnectionType = 0;

    // IS-95
    private int SID = 0;
    private int NID = 0;
    private int BID = 0;

    // UMTS
    private int LAC = 0;
    private int CID = 0;
    /**
     * PSC uses -1 rather than 0 as its unset value, matching the resets in processCellInfos.
     */
    private int PSC = -1;

    // GSM
    private int gsmSignalStrength = 0;   // gsm
    private int gsmBitErrorRate = 0;     // gsm
    private int gsmTimingAdvance = 0;

    // LTE
    private int TAC = 0;   // LTE Tracking Area Code
    private int CI  = 0;   // LTE cell identity
    /**
     * For LTE, -1 marks an unavailable reading and 99 an unknown signal strength after
     * normalization.
     */
    private int mSignalStrength = -1;
    private int mRSRP = -1;
    private int mRSRQ = -1;
    private int mRSSNR = -1;
    private int mCQI = -1;
    private int mLteTimingAdvance = -1;

    private LocationManager mLocationManager = null;
    private long cTime = 0L;
    private long sTime = 0L;

    private FileOutputStream dataGpsOut = null;

    private int  xSatellites = 0;
    private int  nSatellites = 0;
    private int  xSatellitesOld = 0;
    private int  nSatellitesOld = 0;

    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    // Methods and Fields used by reflection to get more measurements
    private Method mGetTimeStampType = null;
    private Method mTimeStampTypeToString = null;

    private Method mGetLteSS = null;
    private Method mGetLteRsrp = null;
    private Method mGetLteRsrq = null;
    private Method mGetLteRssnr = null;
    private Method mGetLteCqi = null;

    private Method mGetTdScdmaDbm = null;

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
     * Updates identities and signal fields from a cell list. A null or empty list returns with
     * everything unchanged.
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
        // With a full list on API 24 and above, identities are cleared before the loop so that a
        // technology missing from this list does not keep the previous scan's IDs.
        if (Build.VERSION.SDK_INT >= 24 && getAllCellInfoFlag) {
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
            // Both times end up holding the timestamp of the last non-null cell in the list.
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
            } else if (Build.VERSION.SDK_INT >= 18) {
                if (cellInfo instanceof CellInfoWcdma) {
                    processCellInfo((CellInfoWcdma) cellInfo, k, getAllCellInfoFlag);
                }
            } else {
                // Unknown cell type: reset identities
                mCellConnectionType = 0;
                Log.e(TAG, "CellInfo is class " + String.valueOf(cellInfo.getClass()));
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
            // k counts every non-null entry, including skipped ones, so the index passed down is
            // the cell's position among the non-null entries.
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

    private String getTimeStampType(CellInfo cellInfo) {
        final String TAG = "getTimeStampType";
        String s;
        try {
            // The reflected call returns an Integer that is unboxed here. Any failure is logged
            // and null is returned.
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
        // All three flags are cleared first so that each path leaves them describing only this
        // call.
        bBaseCoordinateFixed = false;
        bBaseCoordinateOracle = false;
        bBaseCoordinateFlag = false;
        // The bounds are 90 and 180 degrees in quarter arc-seconds (90*3600*4 = 1296000,
        // 180*3600*4 = 2592000). Both coordinates must be in range for this branch, so a zero
        // latitude with an out-of-range longitude falls to the next one.
        if (bsLatRaw >= -1296000 && bsLatRaw <= 1296000 &&
                bsLonRaw >= -2592000 && bsLonRaw <= 2592000) {
            // Base station coordinates given in Base Station ID
            bsLatitude = quartSecToDecDegrees(bsLatRaw);
            bsLongitude = quartSecToDecDegrees(bsLonRaw);
            bBaseCoordinateFlag = true;
        } else if (bsLatRaw == 0 || bsLatRaw == Integer.MAX_VALUE) {

            if (nBaseStations != 0 && SID > 0 && NID > 0 && BID > 0) {
                Pair<Double, Double> bsCoords = baseStations.findCoordinates(SID, NID, BID);
                bsLatitude = bsCoords.first;
                bsLongitude = bsCoords.second;
                // A 0.0 in either coordinate marks a miss. bsLatitude and bsLongitude still take
                // those values while every flag stays false.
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

    void extractSignalStrengthLteSS(SignalStrength signalStrength) {
        final String TAG = "extractSigStrLteSS";
        try {
            // Each value is read only if its reflected method was found. Otherwise, or after an
            // exception partway through, the remaining fields keep their previous readings.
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

        // Range checks only log, and only with DBG on. Out-of-range values are kept.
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

        // Zero or Integer.MAX_VALUE signal strength is stored as 99, and the other LTE values
        // become -1 when unavailable, so later code sees 99 and -1 rather than MAX_VALUE.
        if (mSignalStrength == Integer.MAX_VALUE || mSignalStrength == 0) {
            mSignalStrength = 99;
        }

        if (mRSRP == Integer.MAX_VALUE)   mRSRP = -1;
        if (mRSRQ == Integer.MAX_VALUE)   mRSRQ = -1;
        if (mRSSNR == Integer.MAX_VALUE)  mRSSNR = -1;
        if (mCQI == Integer.MAX_VALUE)    mCQI = -1;
    }

    void extractSignalStrength(CellSignalStrengthLte cellSignalStrengthLte) {
        final String TAG = "extractSigStrLte";

        try {
            // Fields are read reflectively from the CellSignalStrengthLte instance. A missing
            // field, or an exception partway through, leaves the remaining values from the
            // previous reading.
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

        // Out-of-range values are only logged under DBG, never corrected.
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
                // This is logged at error level regardless of DBG whenever a timing advance is
                // present. Unlike the LTE path, GSM readings are stored without mapping
                // Integer.MAX_VALUE.
                if (gsmTimingAdvance != Integer.MAX_VALUE) {
                    Log.e(TAG, "Gsm Timing Advance " + gsmTimingAdvance);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Fields GSM", ex);
        }
    }

    /**
     * WCDMA readings go into the same gsmSignalStrength and gsmBitErrorRate fields as GSM, so
     * whichever ran last wins. Integer.MAX_VALUE is stored as is.
     */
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
     * The parameters shadow the static fields of the same name. The formats give five decimals,
     * e.g. 37.4219999 becomes "37.42200".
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
        // location is read once before the switch and may be null. Rows then omit the coordinates.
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
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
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
                // Time to first fix is in milliseconds, so 12345 is written as 12.345 sec.
                str += "TimetoFirstFix " + (iFirstFixTime / 1000.0) + " sec";
                if (DBG) {
                    Log.v(TAG, str + " " + SL);
                }
                if (bGpsWriteFlag && dataGpsOut != null) writeGpsRow(str + "\n");
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                // getGpsStatus needs the fine location permission
                if (checkMyPermission("android.permission.ACCESS_FINE_LOCATION") != 0) {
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
                // Per-satellite rows are written to the file only when both bWriteSatellites and
                // bGpsWriteFlag are set. The satellite list is iterated a second time here.
                if (bWriteSatellites && dataGpsOut != null) {
                    for (GpsSatellite satellite : gpsStatus.getSatellites()) {
                        StringBuilder sb = new StringBuilder(128);
                        boolean bUsedInFix;
                        int prn = satellite.getPrn(); float snr = satellite.getSnr();
                        float azimuth = satellite.getAzimuth(); float elevation = satellite.getElevation();
                        bUsedInFix = satellite.usedInFix();
                        boolean bHasAlmanac = satellite.hasAlmanac(); boolean bHasephemeris = satellite.hasEphemeris();
                        sb.append("GPS PR ");
                        // Single-digit PRNs get a leading space so the column is two characters
                        // wide.
                        if (prn < 10) sb.append(" ");
                        sb.append(prn);
                        sb.append((bHasAlmanac)     ? " A=Y " : " A=N ");
                        sb.append((bHasephemeris)   ? " E=Y " : " E=N ");
                        sb.append((bUsedInFix)      ? " U=Y " : " U=N ");
                        sb.append(" SNR ");
                        if (snr < 10) sb.append(" ");
                        sb.append(snr);
                        sb.append(" azi ");
                        if (azimuth < 100) sb.append("  ");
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

                // The display line is redrawn only when either count changes, not on every status
                // event. STARTED and STOPPED zero the current counts but not the old ones, so the
                // next status event compares against the last shown counts.
                if (nSatellites != nSatellitesOld || xSatellites != xSatellitesOld) {
                    showLine5(false);
                    nSatellitesOld = nSatellites; xSatellitesOld = xSatellites;
                }
                break;

            default:
                break;

        }

    }

}
