package com.example.myandroid;

import android.os.BatteryManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.TextView;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.Locale;

import org.jetbrains.annotations.Contract;

public class CellTracker extends FragmentActivity implements
        OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Four spinner frames, always indexed with a counter masked by & 3. This keeps the index in
     * 0..3 even after the counter wraps past Integer.MAX_VALUE into negatives. For example, a
     * count of 5 gives 5 & 3 = 1, which is " /".
     */
    private final static String[] mSpinner = { " |", " /", " -", " \\" };

    private static boolean DBG = false;
    private static boolean bShowMmapInfo = true;

    private static double dLatitude = 0;
    private static double dLongitude = 0;

    /**
     * Indexed directly by mmapCode, so the order must match codes 0..9. Any code outside that
     * range is printed as a number instead.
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

    private int mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;

    private String mNetworkOperator = "";

    private String mNetworkOperatorName = "";

    private int nMCC = -1;

    private int nMNC = -1;

    private int sMCC = -1;

    private int sMNC = -1;

    private boolean mVerizonFlag = false;

    private boolean bIsLte = false;

    private int SID = 0;

    private int NID = 0;

    private int BID = 0;

    /**
     * Integer.MAX_VALUE marks a raw base-station coordinate that was never reported. makeRow
     * leaves the field empty for it.
     */
    private int bsLatRaw = Integer.MAX_VALUE;

    private int bsLonRaw = Integer.MAX_VALUE;

    private int cdmaDbm = 0;

    private int cdmaEcio = 0;

    private int LAC = 0;

    private int CID = 0;

    private int PSC = -1;

    private int timingAdvance = -1;

    private int gsmSignalStrength = 0;

    private int gsmBitErrorRate = 0;

    private int evdoDbm = 0;

    private int evdoEcio = 0;

    private int evdoSnr = 0;

    private int mArfcn = -1;

    private int mBsic = -1;

    private int mUarfcn = -1;

    private int mEarfcn = -1;

    private boolean bBaseCoordinateFlag;

    private boolean bGpsFlag = false;

    private boolean bFusedFlag = false;

    private boolean bBaseCoordinateOracle;

    private boolean bBaseCoordinateFixed;

    private String localIP = null;

    private String externalIP = null;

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

    private int mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

    private String sNLT = null;

    private double mAltitude = -1;

    private float mAccuracy = -1;

    private float mSpeed = -1;

    private float mBearing = -1;

    private String mProvider = "none";

    private long mTime = 0;

    private long cTime = 0;

    private long sTime = 0;

    private long nTime = 0;

    private long gTime = 0;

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

    private int xSatellites = 0;

    private int nSatellites = 0;

    double dMmapLatitude;

    double dMmapLongitude;

    int mmapAccuracy;

    private double bsLatitude;

    private double bsLongitude;

    private String str10Saved = "";

    /**
     * Five decimal places, for example 37.4219999 prints as 37.42200.
     */
    DecimalFormat mLatFormat = new DecimalFormat("##0.00000");
    DecimalFormat mLonFormat = new DecimalFormat("##0.00000");

    private Method mGetArfcn = null;

    private Method mGetEarfcn = null;

    private Method mGetUarfcn = null;

    private void showLine6(int infoType) {
        StringBuilder sb = new StringBuilder(64);
        switch(infoType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                // A negative MCC or MNC means the split failed, so the raw operator string is
                // shown instead.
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
                    // Distance and direction need a phone fix from GPS or fused location. A
                    // latitude or longitude of exactly 0 counts as no fix.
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
                // A raw coordinate that is neither 0 nor MAX_VALUE but was not turned into a
                // usable position is shown in hex and tagged BAD.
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
        // Each display line has its own counter, so its spinner moves only when that line is
        // redrawn. A frozen spinner shows which line has stopped updating.
        sb.append(mSpinner[lCount++ & 3]);
        String str = sb.toString();
        txtMessage6.setText(str);
        if (DBG) {
            if (infoType == TelephonyManager.PHONE_TYPE_CDMA)
                str += (" (Lat/Lon Raw "+bsLatRaw+" "+bsLonRaw+")");
            Log.d("Line 6", str);
        }
    }

    private void showLine7(int mmapCode, int phoneType) {
        StringBuilder sb = new StringBuilder("MMAP ");
        if (mmapCode == 0) {
            // A success code with a 0,0 position returns before the text and spinner are touched,
            // so the line keeps its previous content.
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
        // An external IP is shown only if it is non-null and under 16 characters. Otherwise this
        // line falls back to the network MCC:MNC.
        if (externalIP != null && externalIP.length() < 16) {
            sb.append(" ");
            sb.append(externalIP);
            int n = sb.length();
            // Drops one trailing newline left on the external IP text.
            if (sb.charAt(n-1) == '\n')
                sb.deleteCharAt(n-1);
        }
        else {
            sb.append(" MCC:MNC ");
            sb.append(nMCC);
            sb.append(":");
            sb.append(nMNC);
            // The SIM's MCC:MNC is appended only when it differs from the network's.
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
            // A plugged value of 0 means the device is running on battery.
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
        // Whole temperatures print without a fraction, for example 30 rather than 30.0.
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

    private void showLine10() {
        StringBuilder sb = new StringBuilder(64);
         // The LTE layout is used only when TAC, CI and signal strength are all positive.
         // Otherwise the line shows the network generation and MCC:MNC.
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
             int mG = decodeNetworkClass(mNetworkType);
             sb.append(mG);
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
         // Kept so that showLine11 can log lines 10 and 11 together.
         str10Saved = str;
     }

    private void showLine11(boolean bLogFlag, boolean bFromCellInfo, boolean bAllCellFlag) {
        final String TAG = "showLine11";
        StringBuilder sb = new StringBuilder(64);
        // Uses the same LTE test as showLine10, so both lines switch layout together.
        if (TAC>0&&CI>0&&mSignalStrength>0) {
            sb.append("LTE SS ");
            // The padding keeps columns aligned: a single-digit SS gets a space, as does an RSRP
            // above -100 (3 characters, such as -95) or an RSRQ above -10.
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
            // RSSNR is held in tenths and shown divided by 10. The padding gives equal width: 125
            // shows as " 12.5", 95 as "  9.5", -95 as " -9.5" and -125 as "-12.5".
            if (mRSSNR>=100)
                sb.append(" ");
            else if (mRSSNR >= 0)
                sb.append("  ");
            else if (mRSSNR > -100)
                sb.append(" ");
            sb.append(((float) mRSSNR)/10);
            sb.append(" CQ ");
            // Integer.MAX_VALUE or a negative value marks a missing CQI, which is shown as "*".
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
            // The suffix tells which of the three call paths supplied the values.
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
            int mG = decodeNetworkClass(mNetworkType);
            sb.append(mG);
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
     * CSV header for makeRow. The column order and count must match makeRow exactly. Each row ends
     * with a comma after TA, which leaves an empty field under the last header entry.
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
     * Builds one CSV row. Every field is followed by a comma even when its value is absent, so the
     * columns never shift.
     */
    private String makeRow(Reason reason) {
        // Ages are mTime minus each source's timestamp, with 0 when that timestamp is unset. For
        // example, mTime 10500 and cTime 10000 give c_dt 500.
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
        // 99 is the unknown value for GSM signal strength and bit error rate. A bit error rate of
        // 0 is also left empty.
        if (gsmSignalStrength!=99) sb.append(gsmSignalStrength);
        sb.append(",");
        if (gsmBitErrorRate!=99&&gsmBitErrorRate!=0) sb.append(gsmBitErrorRate);

        sb.append(",");
        // Writes converted degrees when available and raw integers otherwise. A raw value of
        // MAX_VALUE still leaves the field empty.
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
        if (evdoEcio>0 && evdoEcio != Integer.MAX_VALUE)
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
        // Both branches fill the five LTE columns lteSS..lteCqi. The "else" branch writes four
        // commas, and the comma after this block closes the fifth.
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
        // sNLT, when set, replaces mProvider in the Provider column.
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
        // Negative altitude, accuracy, speed or bearing means unset, since the fields start at -1.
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
        // Both branches write three fields plus their separators, keeping the column count fixed.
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
            // A single column carries EARFCN, else UARFCN, else ARFCN, whichever is non-negative
            // first.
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
        // Both branches end with a comma, which fills the final header column.
        if (timingAdvance>=0&&timingAdvance!=Integer.MAX_VALUE) {
            sb.append(timingAdvance);
            sb.append(",");
        } else
            sb.append(",");

        sb.append("\n");

        return sb.toString();
    }

    @Contract(pure = true)
    private boolean isInteger(double x) {
        // True for whole numbers: 12.0 gives true and 12.5 gives false. NaN and infinities give
        // false, because their remainder is NaN.
        return x % 1.0 == 0.0;
    }
}
