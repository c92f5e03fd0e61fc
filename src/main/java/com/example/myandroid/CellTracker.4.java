package com.example.myandroid;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * An activity that displays a Google map with a marker (pin) to
 * indicate a cell base station and one, perhaps more,
 * circles to indicate a probability.
 */

public class CellTracker extends FragmentActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
  private static boolean	       DBG = false;

  private static boolean	       bWritePermissionGranted = false;

  private static boolean	       bCellWriteFlag = true;
  private static boolean	       bGetAllCellInfoFlag = true;
  private static boolean	       bRequestUpdateFlag = true;
  private static boolean	       bCircleTracks = true;
  private static boolean	       bPingOnTouchFlag = true;

  private static double		       dLatitude = 0.0;
  private static double		       dLongitude = 0.0;

  public static File		       fExternalStorage;
  public static File		       fAppDir;
  public static File		       fCellDir;
  public static File		       fGpsDir;
  public static File		       fCrashDir;

  private boolean bWaitingCellInfos = false;

  private static final String[]	compass = {"  ", "SW", "NW", "E "};

  private TelephonyManager	mTelephonyManager = null;
  private int			mPhoneType = TelephonyManager.PHONE_TYPE_NONE;
  private int			mCellConnectionType = TelephonyManager.PHONE_TYPE_NONE;

  private String		mNetworkCountryCode = "";
  private String		mNetworkOperator = "";
  private String		mNetworkOperatorName = "";

  private int			nMCC = -1;
  private int			nMNC = -1;

  private int			sMCC = -1;
  private int			sMNC = -1;
  private boolean		bPhoneGsmFlag = false;
  private boolean		bIsLte = false;

  private int			SID = 0;
  private int			NID = 0;
  private int			BID = 0;
  private int			LAC = 0;
  private int			CID = 0;
  
  private long			mTouchTime = 0;

  private ConnectivityManager	mConnectivityManager = null;

  private int			mMCC = -1;
  private int			mMNC = -1;
  private int			TAC = 0;
  private int			CI = 0;

  private int			mSignalStrength = -1;
  private int			mRSRP = -1;
  private int			mRSRQ = -1;
  private int			mRSSNR = -1;
  private int			mCQI = -1;
  
  private int			mNetworkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

  private double		bsLatitude;
  private double		bsLongitude;
  double			dMmapLatitude;
  double			dMmapLongitude;
  int				mmapAccuracy;
  private LocationManager	mLocationManager = null;

  private FileOutputStream	dataCellOut = null;
  private FileOutputStream	dataGpsOut = null;
  private FileOutputStream	dataCrashOut = null;

  private int			cell_row_count = 0;
  private int			gps_row_count = 0;

  private String		outCellFilename;
  private String		outGpsFilename;
  private String		outCrashFilename;

  private File			cellFile;
  private File			gpsFile;
  private File			crashFile;

  private Handler		mHandler = null;

  private Method		mGetCurrentPhoneType = null;

  Marker			markA = null;
  Marker			markB = null;
  Circle			markC = null;
  Circle			markD = null;

  double			oldLat = 0.0;
  double			oldLng = 0.0;
  int			oldCid = -1;
  int			oldTimingAdvance = -1;

  // Delayed request for all cell infos, posted from dispatchTouchEvent
  private Runnable		mGetAllCellInfos = () -> {
    // Runs 2000 ms after a touch and re-arms the touch handler so it can post another request.
    bWaitingCellInfos = false;
  };


  @Override
  public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
    final String TAG = "dispatchTouchEvent";
    float x = ev.getX();
    float y = ev.getY();
    long mTime = ev.getEventTime();
    // Touches are debounced, and only an event more than 1000 ms after the previous one does the
    // work below. mTouchTime is updated on every event, including ignored ones, so a steady stream
    // of move events keeps suppressing it until the finger pauses for over a second.
    if ((mTouchTime == 0) || (mTime > mTouchTime + 1000)) {
      if (DBG) Log.v(TAG, "touch at x "+x+" y "+y+" t "+mTime);
      if ((bCellWriteFlag) && (dataCellOut != null)) {
	writeCellRow(Reason.TOUCH);
      }
      if (bPingOnTouchFlag) doPing();
      
      setupScreenBright();
      
      if (bGetAllCellInfoFlag) {
	// bWaitingCellInfos keeps at most one delayed request pending. mGetAllCellInfos clears it
	// after 2000 ms, and removeCallbacks drops any earlier copy before reposting.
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
    // This update happens for every event, not only for handled ones.
    mTouchTime = mTime;
    // The event is always passed on, so debouncing never blocks normal UI touch handling.
    return super.dispatchTouchEvent(ev);
  };
 
  private void doPing() {
    final String pingURL = "http://www.google.com/";
    UrlPinger mPinger = new UrlPinger();
    mPinger.execute(new String[] { pingURL });
  }
   
  private String makeStringFromTime() {
    long mTime = System.currentTimeMillis();
    final String fStrng = "yyyyMMdd_kkmmss";
    SimpleDateFormat formatter = new SimpleDateFormat(fStrng, Locale.getDefault());
    String fileTimeString = formatter.format(mTime);
    return fileTimeString;
  }

  private String makeStringFromTime(long mTime) {
    final String fStrng = "yyyy-MM-dd kk:mm:ss.SSS";
    SimpleDateFormat formatter = new SimpleDateFormat(fStrng, Locale.getDefault());
    String currentTimeString = formatter.format(mTime);
    return currentTimeString;
  }
              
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
    // This check covers both a failed mkdirs() and an existing path that is a plain file. Either
    // case returns null.
    if (!fDir.isDirectory()) {
      Log.e(TAG, dirName+" is not a directory");
      fDir = null;
    }
    return fDir;
  }
                   
  private static File makeSubDir(String subDirName) {
    final String TAG = "makeSubDir";
    if (fAppDir == null) {
      fAppDir = makeAppDir();
    }

    if (fAppDir == null) {
      return null;
    }

    // The subdirectory path is rebuilt from fExternalStorage as
    // <storage>/CellTracker/<subDirName>. fExternalStorage is set by makeAppDir() when fAppDir was
    // null.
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
                                                       
  private boolean setupCrashFile(String sCrashFilename) {
    final String TAG = "setupCrashFile";
    boolean bStatus = false;
    if (!bWritePermissionGranted) return bStatus;

    // An already open stream makes this return false without reopening, so false does not mean
    // that no file is open.
    if (dataCrashOut != null) return bStatus;
    
    // The name is sCrashFilename + "_" + yyyyMMdd_kkmmss + ".txt". With "kk" the hour runs 1..24,
    // so times just after midnight show hour 24.
    outCrashFilename = sCrashFilename+"_" + makeStringFromTime()+".txt";
    if (DBG) Log.w(TAG, "Will write to " + outCrashFilename);
    // The directory is resolved once and then reused for every later file of this kind.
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
                                                                             
  private boolean setupCellFile(String sCellFilename) {
    final String TAG = "setupCellFile";
    boolean bStatus = false;
    if (!bWritePermissionGranted) return bStatus;
    
    // As with the crash file, an existing stream is kept and false is returned.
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
    	
    // The row count restarts for each new file. If the headline cannot be written, the file is
    // closed again and setup reports failure.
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
              
  private boolean closeCellFile() {
    final String TAG = "closeCellFile";
    boolean bStatus = false;
    if (dataCellOut != null) {
      try {
	dataCellOut.close();
	if (DBG) Log.d(TAG, "Closed: " + fCellDir + File.separator + outCellFilename + " with " + cell_row_count + " rows");
      } catch (IOException ex) {
	// On a failed close the stream is still dropped, but the file is not offered to the media
	// scanner.
	Log.e(TAG, "Cell data file close failed", ex);
	dataCellOut = null;
	return bStatus;
      }
      // The stream is nulled before scanning, so a later setupCellFile() can open a new file.
      dataCellOut = null;
      makeFileDiscoverable(cellFile);
      bStatus = true;
    }
    return bStatus;
  }
    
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

 
 public void makeFileDiscoverable(File file) {
    final String TAG = "makeFileDiscoverable";
    // The media scanner broadcast makes the new file visible to other apps and to USB file
    // browsing without a rescan of storage.
    Uri contentUri = Uri.fromFile(file);
    if (DBG) Log.i(TAG, "contentUri "+contentUri);
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(contentUri);
    this.sendBroadcast(mediaScanIntent);
  }  
  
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
    Location.distanceBetween(startLat, startLng, endLat, endLng, dist);
    return dist[0];
  }
                    
  // compass point of the initial bearing from start to end
  public String earthDirection(double startLat, double startLng, double endLat, double endLng) {
    final String compass[] = {"N", "NE", "E", "SE", "S", "SW", "W", "NW", "N"};
    // The array needs at least two slots because distanceBetween writes the initial bearing to
    // results[1] only when the array is long enough.
    float dist[] = new float [2];
    Location.distanceBetween(startLat, startLng, endLat, endLng, dist);
    float azimuth = dist[1];
    // The initial bearing comes back in -180..180, so it is shifted into 0..360 before indexing.
    if (azimuth < 0) azimuth += 360;
    // Adding 22.5 and dividing by 45 rounds to the nearest of eight sectors. Indexes run 0..8,
    // with 8 being the second "N" entry for bearings of 337.5 and above. For example, a bearing of
    // -100 becomes 260, and (260 + 22.5) / 45 = 6.27 gives 6, which is "W".
    int indx = (int)((azimuth + 22.5)/45.0);  
    return compass[indx];                
  }

  private void showBaseOnMap(boolean known, int direction, String ID) {
    if (known) {
      showOverlayA(bsLatitude, bsLongitude, ID, direction);
    } else {
      removeOverlayA();
    }
  }

  private void showMmapOnMap(boolean known, int direction, String StrID, int CID) {
    if (known) {
      showOverlayBC(dMmapLatitude, dMmapLongitude, StrID, direction, mmapAccuracy, CID);
    } else {
      removeOverlayBC();
    }
  }

  private void showTimingCircleOnMap(boolean known, int timingAdvance, String title, int CID, int type) {
    if (known) {
      showOverlayD(dLatitude, dLongitude, timingAdvance, title, CID, type);
    } else if (!bCircleTracks) {
      removeOverlayD();
    }
  }

  private String makeID(int phoneType) {
    final String TAG = "makeID";
    String id = null;
    switch(phoneType) {
    case TelephonyManager.PHONE_TYPE_GSM: 
      if ((LAC == 0) && (CID == 0) ) {
	if (DBG) Log.e(TAG, "GSM: "+LAC+":"+CID);
	break;
      }
      // The MCC:MNC source is chosen in order: mMCC/mMNC when both are positive, then the network
      // values nMCC/nMNC, otherwise it is left out. All-zero cell identifiers return null instead
      // of an id.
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
    // Phone type value 4 builds the LTE form of the id from TAC and CI.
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
                  
  private void removeOverlayD() {
    if (markD != null) {
      // The tag is cleared before removal. The old* fields are reset so the next showOverlayD()
      // does not compare against the removed circle.
      markD.setTag(null);
      markD.remove();
    }
    markD = null;
    oldLng = 0.0;
    oldLat = 0.0;
    oldCid = -1;
    oldTimingAdvance = -1;
  }
                  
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
    // Physical size in inches is pixels divided by dpi. For example, 1080 px at 440 dpi is about
    // 2.45 in, and the diagonal comes from Pythagoras.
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
	// A successful reflective call overrides getPhoneType(). Any failure, including a non-Integer
	// result, keeps the getPhoneType() value.
	mPhoneType = (Integer)mGetCurrentPhoneType.invoke(mTelephonyManager);
	if (DBG) Log.i(TAG, "CurrentPhoneType "+decodePhoneType(mPhoneType));
      } catch (Exception ex) {
	if (DBG) Log.e(TAG, "CurrentPhoneType", ex);
      }
    }
    // Both derived fields are set after the optional override so they match the final mPhoneType.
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

    // Unlike the other getters, this one has no null check on mTelephonyManager, so
    // setupManagers() must have run first.
    mNetworkCountryCode = mTelephonyManager.getNetworkCountryIso();
    mNetworkOperator = mTelephonyManager.getNetworkOperator();
    mNetworkOperatorName = mTelephonyManager.getNetworkOperatorName();            
    
    // The toast is shown only on an exact match of this operator name text.
    if (mNetworkOperatorName.equals("Searching for Service")) {
      makeToast(mNetworkOperatorName,  Toast.LENGTH_LONG, 2);
    }

    if (DBG) Log.d(TAG, "NetworkOperator: \""+mNetworkOperator+ "\" NetworkOperatorName: \""+mNetworkOperatorName+ "\" NetworkCountryCode: \""+mNetworkCountryCode + "\"");
    parseOperator(mNetworkOperator, false);

    if (DBG) Log.d(TAG, "Network PhoneType: "+decodePhoneType(mPhoneType) +" MCC:MNC "+nMCC+":"+nMNC);

    mNetworkType = mTelephonyManager.getNetworkType();            
    if (DBG) Log.d(TAG, "Network Data: " + decodeNetworkType(mNetworkType) + " (" + mNetworkType +")");
    // On any network type other than LTE, the LTE measurements are reset to -1 and lines 10 and 11
    // are redrawn. This method only ever sets bIsLte to true and never clears it.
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
              
  private boolean parseOperator(String operator, boolean simFlag) {
    final String TAG = "parseOperator";
    boolean status = false;

    int MCC = -1;
    int MNC = -1;
    int n = operator.length();
    
    // An empty operator returns false and leaves the previous sMCC/sMNC or nMCC/nMNC unchanged.
    if (n == 0) {
      if (DBG) Log.e(TAG, "operator "+operator+" string "+n+" length");
    } else {
      try {
	if (n >= 3) {
	  // The first three digits are the MCC and the rest is the MNC. For example, "310260" gives
	  // MCC 310 and MNC 260. A string of 1 or 2 characters leaves both at -1 but still stores them
	  // and returns true. A non-numeric part leaves its value at -1.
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

}
