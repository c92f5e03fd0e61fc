package com.example.myandroid;
import android.app.ActionBar;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Random;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{

    private static boolean DBG = false;
    private GoogleMap gMap = null;

    private static boolean bGetAllCellInfoFlag = true;
    private static boolean bRequestUpdateFlag = true;
    private static boolean bCircleTracks = true;

    private Random mRandom = new Random();
    private boolean bWaitingCellInfos = false;
    private TelephonyManager mTelephonyManager = null;
    private boolean bGooglePlayFlag = false;
    private long mLongClickTime = 0;
    private float mAccuracy = -1;
    private float mSpeed = -1;
    private double dShift;

    private ActionBar actionBar;

    private Handler mHandler = null;

    private Method mGetTimeStampType = null;
    private Method mTimeStampTypeToString = null;

    private Method mGetNetworkTypeName = null;
    private Method mGetNetworkClass = null;
    private Method mGetCurrentPhoneType = null;

    private Method mGetLteSS = null;
    private Method mGetLteRsrp = null;
    private Method mGetLteRsrq = null;
    private Method mGetLteRssnr = null;
    private Method mGetLteCqi = null;
    private Method mGetTdScdmaDbm = null;

    private Method mGetLteCellId = null;
    private Method mGetLteTac = null;

    private Method mGetArfcn = null;
    private Method mGetBsic = null;

    private Method mGetEarfcn = null;
    private Method mGetUarfcn = null;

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

    private void getByReflection(boolean bVerboseMark){
        final String TAG = "getByReflection";

        if(!DBG) bVerboseMark=true;

        // Each try block is independent, so one failed lookup does not stop later groups. Inside a
        // block, the first failure leaves the remaining fields of that block null, so each Method
        // and Field needs a null check before use.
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
            fSignalStrength = CellSignalStrengthLte.class.getDeclaredField("mSignalStrength");
            // These are private fields, so setAccessible is needed before get().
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
            if (Build.VERSION.SDK_INT >= 24) {
                fGsmTimingAdvance = CellSignalStrengthGsm.class.getDeclaredField("mTimingAdvance");
                fGsmTimingAdvance.setAccessible(true);
                if(bVerboseMark) Log.v(TAG, fGsmTimingAdvance.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception CellSignalStrengthGsm class", e );
        }

        // API 18
        if (Build.VERSION.SDK_INT >= 18) {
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

        // getLteCellId and getLteTac are looked up only below API 21. On newer releases these
        // fields stay null.
        if(Build.VERSION.SDK_INT < 21) {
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

            mTimeStampTypeToString = CellInfo.class.getDeclaredMethod( "timeStampTypeToString", int.class );
            // Only timeStampTypeToString is made accessible. getTimeStampType is invoked without
            // that step.
            mTimeStampTypeToString.setAccessible(true);
            if(bVerboseMark) Log.v(TAG, mTimeStampTypeToString.toString());
        } catch (Exception e) {
            Log.e(TAG, "Exception CellInfo class", e );
        }

        try {
            //API 23

            if (Build.VERSION.SDK_INT >= 23) {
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

            if (Build.VERSION.SDK_INT >= 23) {
                mGetEarfcn = CellIdentityLte.class.getDeclaredMethod("getEarfcn");
                if(bVerboseMark) Log.v(TAG, mGetEarfcn.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception CellIdentityLte class", e );
        }

        try {
            //API 23

            if ((Build.VERSION.SDK_INT >= 23)) {
                mGetUarfcn = CellIdentityWcdma.class.getDeclaredMethod("getUarfcn");
                if(bVerboseMark) Log.v(TAG, mGetUarfcn.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception CellIdentityWcdma class", e );
        }


    }

    MarkerOptions markerA = new MarkerOptions();
    Marker  markA = null;
    MarkerOptions markerB = new MarkerOptions();
    Marker  markB = null;
    CircleOptions markerC = new CircleOptions();    // Standard accuracy circles
    Circle markC = null;
    CircleOptions markerD = new CircleOptions();    // CID circles
    Circle markD = null;

    Circle[] markDarr = null;
    int circleIndex = 0;

    double oldLat = 0;
    double oldLng = 0;

    /**
     * -1 means no circle has been drawn yet, so the first call never matches.
     */
    int oldCid = -1;
    int oldTimingAdvance = -1;

    private double quartSecToDecDegrees( int quartSec ) {
        // Converts quarter arc-seconds to degrees; 625/9/1e6 equals 1/14400, the number of quarter
        // arc-seconds in a degree. Example: 14400 gives 14400*625/9 = 1,000,000, so 1.0. The int
        // product stays below Integer.MAX_VALUE up to |quartSec| = 2,592,000 (180 degrees), and
        // the integer division truncates toward zero to whole microdegrees.
        return  (quartSec*625/9)/1000000.0;
    }

    private int decDegreesToQuartSec( double decDegrees ) {
        // Inverse of quartSecToDecDegrees, rounded to the nearest unit: 1.0 degree gives
        // 1.0*4*3600 = 14400.
        return (int)Math.round((decDegrees * 4) * 3600);
    }

    private void showOverlayA(double latitude, double longitude, String label, int direction) {
        final String TAG = "showOverlayA";

        if (bGooglePlayFlag) {

            String sLatLong = "(" + makeStringFromLatLong(latitude, longitude) + ")";
            LatLng currentLatLng = new LatLng(latitude, longitude);

            // The previous marker is removed first, so only one A marker is on the map.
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

    private void showOverlayBC(double latitude, double longitude, String label, int direction, int accuracy, int CID) {
        final String TAG = "showOverlayBC";

        int aColor;

        if (bGooglePlayFlag) {

            String sLatLong = "(" + makeStringFromLatLong(latitude,longitude) + ")";
            LatLng currentLatLng = new LatLng(latitude, longitude);

            // Marker B and circle C are replaced together, so one position always has one accuracy
            // circle.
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

            // The color is derived from the CID, so accuracy circles for the same cell keep the
            // same tint.
            aColor = makeRandomColor(CID,0x40);

            markerC.center(currentLatLng);
            // The radius is in meters, taken directly from accuracy.
            markerC.radius(accuracy);
            markerC.strokeColor(0x0);
            markerC.fillColor(aColor);
            markerC.clickable(true);

            markC = gMap.addCircle(markerC);
            // The tag carries the text shown for this circle when it is clicked.
            markC.setTag(label + "\n" + sLatLong);

        }
    }

    int makeRandomColor(long ID, int opacity) {
        // Reseeding with the ID makes the same ID always produce the same color. This also resets
        // the shared mRandom sequence.
        mRandom.setSeed(ID);
        int aColor = mRandom.nextInt(0x1000000);
        // nextInt(0x1000000) fills only the 24 RGB bits, so opacity becomes the alpha byte. 0x40
        // is about 25% opaque; 0x80 sets the sign bit, which is still a valid ARGB int.
        aColor = aColor | (opacity << 24);
        return aColor;
    }

    private void showOverlayD(double latitude, double longitude, int timingAdvance
            , String label, int CID, int type) {

        // Distance per timing-advance step for each radio type, in meters. Any type other than 1,
        // 4 or 5 uses the LTE step with grey.
        final float GsmTimingStep = 554;     // m
        final float LteTimingStep = 78;      // m
        final float WcdmaTimingStep = 117f;  // m

        float timingStep = LteTimingStep;
        float radius;
        int aColor = 0x80808080;   // semi-transparent grey
        int opacity = 0x80;
        LatLng currentLatLng = new LatLng(latitude,longitude);

        // Fixes with accuracy worse than 25 m draw nothing. The initial -1 passes this check.
        if (mAccuracy > 25) return;

        // same cell and timing advance: skip until moved at least 20 m
        if((timingAdvance == oldTimingAdvance) && (CID == oldCid)) {
            // dShift keeps the last measured move, in meters, while the cell and TA are unchanged.
            dShift = earthDistance(oldLat,oldLng,latitude,longitude);
            if(dShift < 20) return;
        }

        // Without circle tracks, only the newest TA circle stays on the map.
        if (!bCircleTracks) {
            if (markD != null) removeOverlayD();
        }

        switch(type) {
            case 1:
                timingStep = GsmTimingStep;
                // Dividing by 0x10 drops the low four bits, so IDs such as 0x1230 to 0x123F share
                // one color.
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

        if (timingAdvance == 0) {
            radius = timingStep;
        } else {
            // Radius is TA times twice the step, and TA 0 falls back to one step. Example: LTE TA
            // 3 gives 3*2*78 = 468 m, and GSM TA 1 gives 1108 m.
            radius = timingAdvance*2*timingStep;
        }

        markerD.center(currentLatLng);
        markerD.radius(radius);
        markerD.strokeColor(aColor);
        markerD.clickable(true);
        // Higher TA lowers zIndex, so smaller rings draw on top of larger ones: TA 0 is at 128 and
        // TA 10 at 118.
        markerD.zIndex(128-timingAdvance);

        markD = gMap.addCircle(markerD);

        markD.setTag(label + "\nTA " + timingAdvance + ": " + (int) radius + " m");

        // markDarr is used as a 256-slot ring and must hold 256 entries. The circle already in a
        // slot is removed from the map before the slot is reused, so at most 256 track circles
        // stay visible.
        if (bCircleTracks && markDarr!=null) {
            if (markDarr[circleIndex] != null) {
                markDarr[circleIndex].setTag(null);
                markDarr[circleIndex].remove();
            }

            markDarr[circleIndex] = markD;

            circleIndex += 1;
            if (circleIndex >= 256) circleIndex = 0;
        }

        // The last position, cell and TA are stored only after a circle is drawn. Calls that
        // returned early leave the comparison point unchanged.
        oldLat = latitude;
        oldLng = longitude;
        oldCid = CID;
        oldTimingAdvance = timingAdvance;
    }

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

        // Resetting oldCid and oldTimingAdvance to -1 makes the next showOverlayD draw without the
        // 20 m distance check.
        circleIndex = 0;
        markD = null;
        oldLng = 0;
        oldLat = 0;
        oldCid = -1;
        oldTimingAdvance = -1;

    }

    // Dim screen after timeout
    private Runnable screenDimTask = () -> {

        final String TAG = "screenDimTaskRun";
        int mInterval = 30;

        final WindowManager.LayoutParams lp =  getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        getWindow().setAttributes(lp);

        // reset long click
        mLongClickTime = 0;

        // FLAG_KEEP_SCREEN_ON stays set while brightness is forced off, so the activity keeps
        // running with a dark screen.
        if (DBG) Log.i(TAG, "Screen dimmed");

        if(bGetAllCellInfoFlag) {
            // bWaitingCellInfos keeps at most one mGetAllCellInfos post pending. mGetAllCellInfos
            // clears the flag after processing.
            if(!bWaitingCellInfos) {
                // Any earlier post is cancelled first, so the delay always counts from this dim.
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
                // This asks the telephony stack for a fresh cell location alongside the delayed
                // cell info poll.
                CellLocation.requestLocationUpdate();
            }
        }
    };

    private Runnable mGetAllCellInfos = () -> {
        // The result of getAllCellInfo is passed on without a null check.
        List<CellInfo> cellInfos = mTelephonyManager.getAllCellInfo();
        processCellInfos(cellInfos, true);
        bWaitingCellInfos = false;
    };

    private void setupScreenBright() {
        final String TAG = "setupScreenBright";
        final int mInterval = 60;
        // Within one second after a long click, brightening is ignored, so the touch that dimmed
        // the screen does not undo it. A value of 0 means no recent long click.
        if ((mLongClickTime <= 0) || (System.currentTimeMillis() >= mLongClickTime + 1000)) {

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
            getWindow().setAttributes(lp);

            // The dim timer restarts on each call, so the screen dims 60 s after the last accepted
            // touch.
            mHandler.removeCallbacks(screenDimTask);
            mHandler.postDelayed(screenDimTask, 1000 * mInterval);

            if (DBG)
                Log.i(TAG, "Screen dimmer timer set for " + mInterval + " sec");
        }

    }

    public boolean myLocationButtonListener() {
        String TAG = "myLocationButton";
        final Location location = gMap.getMyLocation();
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String sLatLong = "(" + makeStringFromLatLong(latitude, longitude) + ")";
            makeToast(sLatLong, 1, 0);
            if (DBG) Log.w(TAG, sLatLong);
            recenterPoint(TAG,latitude,longitude);
        } else {
            Log.e(TAG, "Location is null");
        }

        return true;
    }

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

    final boolean onLongClickLast(View v) {
        final String TAG = "mLongClickLastListener";

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.screenBrightness = 0;
        getWindow().setAttributes(lp);

        // Cancelling the pending dim task keeps the screen at brightness 0 until setupScreenBright
        // runs again. Because of this, mLongClickTime is not cleared by the dim task.
        mHandler.removeCallbacks(screenDimTask);

        // This timestamp opens the one-second window in which setupScreenBright does nothing.
        mLongClickTime = System.currentTimeMillis();

        if (DBG) Log.i(TAG, "Screen Dimmed");

        return true;
    }


}
