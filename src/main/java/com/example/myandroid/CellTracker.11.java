package com.example.myandroid;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationProvider;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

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

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,GoogleApiClient.ConnectionCallbacks,GoogleApiClient.OnConnectionFailedListener
	{
	private static boolean	   DBG  			 = false;
	private static int		   versionClickCount = 0;
	/**
	 * The flags and last position are static, so they outlive a recreated activity within the same
	 * process.
	 */
	private static boolean	   bCellWriteFlag 	 = true;			// save Cell Tower info to a file 
	private static boolean 	   bGpsWriteFlag     = true;			// save GPS info to a file
	private static boolean 	   bSoundFlag		 = false;			// make sounds with popups
	private static boolean 	   bShowTimingAdvance= false;			// circles of GSM/LTE networks
	private static boolean	   bDebugFlag        = false;
	private static double 		dLatitude		 = 0.0;			// most recent Latitude
	private static double 		dLongitude		 = 0.0;			// most recent Longitude
	private boolean			   bCenterView		 = true;			// if true keep map centered on phone location
	private GoogleMap 		   gMap				 = null;			// instance of Google map
	private TextView 		   txtMessage1		 = null;			// date & time
	private TextView		   txtMessage2		 = null;			// Type & reason code
	private TextView 		   txtMessage3		 = null;			// LED count, or GPS message
	private TextView		   txtMessage4		 = null;			// location provider
	private TextView		   txtMessage5		 = null;			// Timing  MCC / SCR
	private TextView		   txtMessage6		 = null;			// Identity LAC:CID
	private TextView		   txtMessage7		 = null;			// Map retrieval code -or- 2G/3G/4G network code + CDMA
	private TextView		   txtMessage8		 = null;			// CDMA network code
	private TextView		   txtMessage9       = null;			// device: manufacturer / model
	private TextView		   txtMessage10		 = null;			// version and relax indicator
	private TextView 		   txtMessage11		 = null;			// TimingAdvance / video size

	private TelephonyManager   mTelephonyManager = null;
	/**
	 * Holds the reason of the last row written successfully. A failed write leaves it unchanged.
	 */
	private Reason			   lastReason		 = Reason.NOREASON;	// this prevents two touch events in a row.
	private boolean			   bSatellite		 = false;			// is Google map in Satellite mode?
	private boolean			   bTerrain			 = false;			// is Google map in Terrain mode?
	public static File 		   fCellDir			 = null;			// directory for cell data files
	public static File 		   fGpsDir			 = null;			// directory for gps data files
	private String 			   outCellFilename;					// filename for cell info
	private FileOutputStream   dataCellOut		 = null;			// filehandle for cell info
	private FileOutputStream   dataGpsOut		 = null;			// filehandle for GPS info
	private FileOutputStream   dataCrashOut		 = null;			// filehandle for crash info
	private int				   cell_row_id		 = 0;				// number of entries in cell file
	private int				   cell_row_count	 = 0;				// total row count in file
	private String			   outGpsFilename;					// filename for GPS info
	private int				   gps_row_id		 = 0;				// number of entries in gps file
	private int				   gps_row_count	 = 0;				// total row count in file
	/**
	 * Last cell passed to the map lookup, used to de-bounce repeated requests for the same cell.
	 */
	private int				   sid_or_mnc_old	 =0;
	private int				   nid_or_lac_old	 =0;
	private int				   bid_or_cid_old	 =0;
	private boolean			   bCellWriteBusy	 = false;
	private boolean			   bGpsWriteBusy	 = false;
	private Handler 		   mHandler			 = null;
	private ToneGenerator 	   toneG			 = null;
	private ActionBar 		   actionBar;
	Menu 					   menuHandler;
	private Method 			   mGetNetworkTypeName = null;
	private Method 			   mGetNetworkClass    = null;
	/**
	 * Status shown on line 7: 7 for a failed lookup, 8 for a response with a zero coordinate, 9
	 * for an invalid cell id.
	 */
	int 	                   mmapCode;
	double 					   dMmapLatitude;						// latitude (deg.)
	double 					   dMmapLongitude;						// longitude (deg.)
	private int 	           sectorDigit;

	/** This method saves location info to a file */
	private synchronized boolean writeCellRow(Reason reason)
		{
		String TAG = "writeCellRow";
		boolean bPass = false;
		if (bCellWriteFlag && dataCellOut != null)
			{
			// avoid rapid fire writes with identical info e.g. on TOUCH
			if (reason!=Reason.TOUCH || lastReason!=Reason.TOUCH)
				{
				// synchronized does not stop the same thread from coming back in, because Java
				// monitors are reentrant. This busy flag is what catches a nested call that would
				// mix two rows in the file.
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
						// The file rolls over once more than 3333 rows have been written to it.
						// The row that crosses the limit stays in the old file.
						if (cell_row_count>3333)
							{
							closeCellFile();
							setupCellFile("cell");
							}
						lastReason    = reason;
						bCellWriteBusy = false;
						bPass = true;
						}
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
		String TAG = "writeCellString";
		boolean bPass = false;
		if (dataCellOut != null)
			{
			// getBytes() uses the platform default charset.
			byte[] data = str.getBytes();
			try {
				dataCellOut.write(data, 0, data.length);
				bPass = true;
	        	} 
	        catch (IOException e) 
	        	{
	        	Log.e  (TAG, "File write failed", e);
	        	// Nulling the handle makes every dataCellOut != null gate skip the cell file until
	        	// setupCellFile opens a new one.
	        	dataCellOut = null;
	        	}	// end try
			}
		return bPass;
		}

	/** This method writes a String to the crash file */
	private boolean writeCrashString(String str)
		{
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
					// Same rollover as the cell file, but the limit is 6666 rows.
					if (gps_row_count> 6666)
						{
						closeGpsFile();
						setupGpsFile("gps");
						}
					bGpsWriteBusy = false;
					bPass = true;
					}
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
	        	// Nulling the handle stops all later GPS writes until setupGpsFile opens a new
	        	// file.
	        	dataGpsOut = null;
				}
			}
		return bPass;
		}

	/** This method looks up the text view widgets */
	private void initializetxt()
		{
		String TAG = "initializetxt";
		if (DBG) Log.d(TAG,	"in [initializetxt()]...");
		   txtMessage1 = (TextView)findViewById(R.id.txt_message_1);
		   txtMessage2 = (TextView)findViewById(R.id.txt_message_2);
		   txtMessage3 = (TextView)findViewById(R.id.txt_message_3);
		   txtMessage4 = (TextView)findViewById(R.id.txt_message_4);
		   txtMessage5 = (TextView)findViewById(R.id.txt_message_5);
		   txtMessage6 = (TextView)findViewById(R.id.txt_message_6);
		   txtMessage7 = (TextView)findViewById(R.id.txt_message_7);
		   txtMessage8 = (TextView)findViewById(R.id.txt_message_8);
		   txtMessage9 = (TextView)findViewById(R.id.txt_message_9);
		   txtMessage10= (TextView)findViewById(R.id.txt_message_10);
		   txtMessage11= (TextView)findViewById(R.id.txt_message_11);
		}

	/** This method activates the screen and shows a popup message */
	private void makeToast(CharSequence message, int nLength, int nSound)
		{
		setupScreenBright();
		if (bSoundFlag)
			{
			// A zero or negative nSound means no tone, even when sound is on.
			if (nSound>0) notifySound(nSound,500);
			}
		Toast toast = Toast.makeText(this, message, nLength);
		toast.show();
		}

	/** This method is called to set up the top menu bar */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
		{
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
		// The Debug item's visibility follows DBG each time the menu opens, so a DBG toggle shows
		// up here as well as at line 372.
		menu.findItem(R.id.menuDebug).setVisible(DBG);
		super.onPrepareOptionsMenu(menu);
        return true;
	    }

	/** Save Event */
	private void doSave()
		{
		if (dataCellOut!=null)
			{
			// Writes a SAVE row before closing, so the saved file ends with it.
			if (bCellWriteFlag)
				writeCellRow(Reason.SAVE);		// clear out any buffers etc.
			}
		
		// close out any open file and restart a new one
		String str;
		// Checked again because writeCellRow may have nulled the handle after a failed write.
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
		actionBar.hide();			// hide the action bar
		}

	/** This method is called when the Version button on the drop-down menu is pressed */
	public void onMenuVersion(MenuItem item)
		{
		if (DBG) Log.w("onMenuVersion","Version " + item);
		// Post-increment, so the first three presses only show the version. The fourth press
		// toggles DBG, and every later press toggles it again. The count is static, so it keeps
		// counting while the process lives.
		if (versionClickCount++>=3)
			{
			DBG = !DBG;
			// menuHandler is set in onCreateOptionsMenu, which has run by the time a menu item can
			// be pressed.
			menuHandler.findItem(R.id.menuDebug).setVisible(DBG);	// show/hide the Debug button
			}
		String str = versionInfo();
		makeToast(str,Toast.LENGTH_LONG,-1);
		}
	
	/** This method is called when the Satellite button on the drop-down menu is pressed */
	public void onMenuSatellite(MenuItem item)
		{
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
		// A position of exactly 0.0, 0.0 is taken as no fix yet, and the map stays where it is.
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
		bSoundFlag = !item.isChecked();
		item.setChecked(bSoundFlag);		// de/select the Sound button
		if (bSoundFlag)
			{
			// The ToneGenerator is made once and kept when sound is switched off. 100 is the top
			// of its 0..100 volume range.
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
		bDebugFlag = !item.isChecked();
		item.setChecked(bDebugFlag);		// de/select the Debug button
		testLambda();
		}

	/** This method is called when the TimingAdvance button on the drop-down menu is pressed */
	public void onMenuTimingAdvance(MenuItem item)
		{
		bShowTimingAdvance = !item.isChecked();
		item.setChecked(bShowTimingAdvance);// de/select the TimingAdvance button
		// Circles are cleared on both on and off. New ones come only from doPing.
		removeAllCircles();
		if (bShowTimingAdvance)
			doPing();
		}

	/** This method tests the Lambda functions */
	private void testLambda()
		{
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
		boolean bLegal = checkGooglePlayServices();
		if (bLegal)
			{
			// The one-second delay lets the toast show before the slower license text lookup
			// starts.
			makeToast("This may take a while...",Toast.LENGTH_LONG,-1);
			// To give time for the "This may take a while" toast to appear.
			new Handler(Looper.getMainLooper()).postDelayed(legalRunnable, 1000);
			}
		else
			onMenuAbout(item);
		}

	Runnable legalRunnable = () -> {																				// This code is triggered by the delayed post in onMenuLegal().
									   GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
									   // CellTracker.this and this refer to the same activity
									   // inside the lambda.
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
        // If the setting is absent, the default 0 means airplane mode is reported off.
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
	 * Runtime.exit(0) ends the whole process, not just this activity.
	 */
	private Runnable exitRunnable = () -> { System.runFinalization(); Runtime.getRuntime().exit(0); };

	/** This method gracefully shuts down the program upon fatal error */
	private void exitApp(String str, Reason reason)
		{
		final String TAG = "exitApp";
		// The final row is written before the files are closed. Once closeCellFile has run, the
		// gate would skip the row.
		if (bCellWriteFlag && dataCellOut!=null) writeCellRow(reason);
		if (dataCellOut!=null) closeCellFile();
		if (dataGpsOut !=null)	closeGpsFile();	
		saveState();
		if (DBG) Log.i(TAG, "******************************************** exitApp");
		// With a message, the toast gets 10000 ms to be read before exit. This path needs mHandler
		// to be set. A null message exits at once.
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
		// These literals are the TelephonyManager PHONE_TYPE values NONE, GSM, CDMA and SIP.
		switch (mPhoneType)
			{
			case 1:  str = "GSM"; 	break;
			case 2:  str = "CDMA";	break;
			case 3:  str = "SIP"; 	break;
			case 0:  str = "NONE"; 	break;
			default: str = "Unknown PhoneType "+ mPhoneType;
			}
		return str;
		}

	/** This method removes the path portion of the action string */
	private String actionString(String str)
		{
		String TAG = "actionString";
		int len = str.length();
		int nPeriod = str.lastIndexOf('.');
		// Returns the text unchanged when there is no period or the period is the last character.
		// "a.b.BOOT" gives "BOOT".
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
				str = "unknown " + String.valueOf(mStatus);
				break;
			}
		return str;
		}

	/** This method returns the interpreted phone type */
	private String decodeNetworkType(int mNetworkType)
		{
		String str = "unknown";
		final String TAG = "decodeNetworkType";
		if (mGetNetworkTypeName != null)
			{
			try {
				str =  (String)(mGetNetworkTypeName.invoke(mTelephonyManager, mNetworkType));
				// The order of these two checks matters. "CDMA - EvDo rev. A" first becomes "EvDo
				// rev. A" and then "EvDo A". The 7 and the 10 are the lengths of the two prefixes.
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
				// This also catches a null result from the reflected call, since startsWith would
				// then throw. The text is then "unknown".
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
		// The raw code is always appended, for example "connected (2)".
		return str + " ("+mState+")";
		}


	/** This method tells whether the network type is 2G (unknown type asks the phone) */
	private boolean is2G(int mNetworkType)
		{
		// An UNKNOWN argument is replaced by the phone's current network type, so the answer then
		// describes the live network. is3G and is4G do the same.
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
				// When the reflected method is present and succeeds, its value plus one is
				// returned directly and the tables below are skipped.
				return ((Integer) mGetNetworkClass.invoke(mTelephonyManager, mNetworkType)).intValue() + 1;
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
		String TAG = "makeIdentity";
		String ID;
		// All-zero identities return null. Callers log and pass on this null.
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
				// The value 4 is not one of the PHONE_TYPE constants used here; it selects the LTE
				// format. GSM and LTE include mcc and CDMA does not. For example, mcc 310, mnc
				// 260, lac 1234, cid 5678 gives "GSM: 310:260 1234:5678".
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
		if (DBG) Log.d(TAG,ID);
		// Cleared before the thread starts so a position left over from the previous cell can
		// never pass the nonzero test at line 811.
		dMmapLongitude = 0.0;
		dMmapLatitude  = 0.0;
		// Zero or negative values, 65535 and Integer.MAX_VALUE in lac or cid are all rejected
		// without any network request. They are reported as code 9.
		if (sid_or_mnc > 0 && nid_or_lac > 0 && bid_or_cid > 0
				&& nid_or_lac!=65535 && bid_or_cid!=65535 && nid_or_lac!=Integer.MAX_VALUE && bid_or_cid!=Integer.MAX_VALUE)
			{
			// The de-bounce key is the three cell numbers only, not mcc. The old values are stored
			// before the lookup finishes, so a failed lookup is not retried for the same cell
			// until a different cell has been requested in between.
			if (bid_or_cid!=bid_or_cid_old || nid_or_lac!=nid_or_lac_old || sid_or_mnc!=sid_or_mnc_old)
				{	// de-bounce redundant requests
				sid_or_mnc_old  = sid_or_mnc;
				nid_or_lac_old  = nid_or_lac;
				bid_or_cid_old  = bid_or_cid;
				// The lookup runs on its own thread. mmapCode 7 means poleGet failed, and 8 means
				// it succeeded but left a zero coordinate.
				final Runnable updateMmap = () -> {
					if (poleGet(phoneType,sid_or_mnc,nid_or_lac,bid_or_cid))
					{
					// Both coordinates must be nonzero here. recenterPoint accepts a point when
					// either one is nonzero.
					if (dMmapLongitude != 0.0 && dMmapLatitude !=0.0)
						{
						if (DBG) Log.i(TAG, "Got " + ID);
						offset2CellSector(phoneType,mcc);
						}
					else
						{
						if (DBG) Log.w(TAG, "Bad server response " + ID);
						mmapCode = 8;
						showLine7(mmapCode,phoneType);
						showMmapOnMap(false,sectorDigit,ID,bid_or_cid);
						}
					}
				else
					{
					if (DBG) Log.e(TAG, "Bad connection " + ID);
					mmapCode = 7;
					showLine7(mmapCode,phoneType);
					showMmapOnMap(false,sectorDigit,ID,bid_or_cid);
					}
				};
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
	}
