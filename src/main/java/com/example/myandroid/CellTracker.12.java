package com.example.myandroid;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.SparseArray;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.EnumSet;
import java.util.Enumeration;

import org.jetbrains.annotations.Contract;

public class CellTracker extends FragmentActivity implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static boolean DBG = false;

    /**************** Global variables for return values *********************/
    // Values set by requestMmapLocation
    int mmapCode;
    int mmapAccuracy;
    /**
     * Degrees, converted from the reply's integers in units of 1E-6. They are zeroed when the
     * status is non-zero.
     */
    double dMmapLatitude, dMmapLongitude;

    /************ Enables writing to dataCellOut. */
    private static boolean bCellWriteFlag = true;

    /**
     * Enables the showRequest, showHeader and showResponse calls around the MMAP exchange. Those
     * only log when DBG is also true.
     */
    private static boolean bDebugFlag = false;
    private int sectorDigit;
    /*********************** Localhost Internet IP ***************************/
    private String localIP = null; // internal LTE/wifi IP gets saved here.

    /*********************** External ISP-provided IP ***************************/
    private String externalIP = null; // ISP IP gets saved here.

    /*************************** File for writing Cells **********************/
    private FileOutputStream dataCellOut = null;

    /************ Handler used to interact with the main thread. *****************/
    private Handler mHandler = null;

    /* Used by Read and Write MmapData */
    int mmap_n1 = 21;
    /**
     * mmap_n1 and mmap_n2 go into every request and are compared with the reply header. mmap_n3 is
     * replaced per phone type in writeMmapData.
     */
    int mmap_n2 = 27;
    int mmap_n3 = 4;

    String mmap_url = "https://www.google.com/glm/mmap";
    String whatsmyIP = "http://www.icanhazip.com";

    @Contract(pure = true)
    private int makeupBID(int nCI) {
        // Splits the cell id into six low nibbles and rebuilds a 16-bit value from four of them.
        // It reads no fields.
        int[] n = new int[6];
        int nTACd = ((nCI >>> 8) / 1000);
        // The multiply binds before the shift, so offset is (nTACd * 1000) << 8. This reduces the
        // part above the low 8 bits modulo 1000 and leaves the low 8 bits unchanged.
        int offset = nTACd * 1000 << 8;
        // For nCI 330501, nCI >>> 8 is 1291 and nTACd is 1, so offset is 256000 and nCIdif is
        // 74501 (0x12305). For non-negative nCI the remainder stays below 256000, so n[5] is zero.
        int nCIdif = nCI - offset;
        int k = 0;
        while (k < 6) {
            n[k] = nCIdif & 0x0F;
            nCIdif = nCIdif >>> 4;
            k++;
        }
        // Nibbles are reassembled as n4 n0 n3 n2 from high to low. 0x12305 gives n = {5,0,3,2,1,0}
        // and returns 0x1523 = 5411. A non-zero n[1] or n[5], as with 0x12345, gives -1.
        return (((((n[5] == 0) && (n[1] == 0)) ? (((n[4] << 4) | n[0]) << 8) | ((n[3] << 4) | n[2]) : -1) == -1) ? -1 : (((n[4] << 4) | n[0]) << 8) | ((n[3] << 4) | n[2]));
    }

    /*
     * Sends a HEAD request to the given URL and logs the response code.
     */
    public class UrlPinger extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... urlStrings) {
            HttpURLConnection connection = null;
            // Only the first URL is used. Calling with none throws ArrayIndexOutOfBoundsException,
            // which is not caught here.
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
        // Blocks on network I/O, so it cannot run on the main thread. Results travel through
        // fields and a post to mHandler.
        try {
            URL url = new URL(mmap_url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setConnectTimeout(10000);  // Max connect to to do HttpURLConnection
                urlConnection.setReadTimeout(10000);     // Max read timeout to do a connected HttpURLConnection
                // Enabling output makes HttpURLConnection send a POST carrying the body written
                // below.
                urlConnection.setDoOutput(true);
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
                    // Reading the response code completes the request, so these calls must stay
                    // after writeMmapData.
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
                        // Each nested level records its own failure code. An exception caught here
                        // does not reach the outer catches.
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
        // Posted on every path, so showMmapResult runs once per call even after a failure, reading
        // the mmapCode set above.
        mHandler.post(() -> showMmapResult(phoneType, ID, bid_or_cid));
    }

    final void showMmapResult(int phoneType, String ID, int bid_or_cid) {
        showLine7(mmapCode, phoneType);
        showMmapOnMap(mmapCode == 0, sectorDigit, ID, bid_or_cid);
        // A row is written only when writing is enabled and the output file is open.
        if (bCellWriteFlag) {
            if (dataCellOut != null) {
                writeCellRow(Reason.MMAP);
            }
        }
    }

    /*********************** showHeader ***************************/
    private void showHeader(HttpURLConnection connection) {
        final String TAG = "showHeader";
        if (DBG) {
            int len = connection.getContentLength();
            String type = connection.getContentType();
            long date = connection.getDate();
            Log.d(TAG, "Content length: " + len + " type: " + type + " date: " + date);
            // Logs at most 32 headers and stops at the first null key.
            for (int i = 0; i < 32; i++) {
                String key = connection.getHeaderFieldKey(i);
                if (key == null) {
                    break;
                }
                String header = connection.getHeaderField(i);
                // -1 marks a header whose value does not parse as a date.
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
        // 0 is left for success as read from the reply. Anything that is not an IOException maps
        // to 2.
        if (ex instanceof SocketTimeoutException) {
            return 4;
        }
        if (ex instanceof ProtocolException) {
            return 6;
        }
        if (ex instanceof EOFException) {
            return 7;
        }
        // This test must stay after its subclasses above, or timeouts, protocol errors and early
        // end of stream would all map to 8.
        if (ex instanceof IOException) {
            return 8;
        }
        return 2;
    }

    /***********************************
     * readMmapData: both reads and interprets the data on the stream, and returns the mmapCode
     ***************************************************/
    private int readMmapData(InputStream inStream) throws IOException {
        final String TAG = "readMmapData";

        int iMmapLatitude,   // raw values transmitted by MMAP in units of 1E-6 degrees.
                iMmapLongitude;

        // n1r n2r are read back to detect version skew.
        DataInputStream inputStream = new DataInputStream(inStream);
        // Reply layout is a short, a byte and an int status. Status 0 adds latitude, longitude,
        // accuracy, one unread int and a UTF string. A short reply raises EOFException, which the
        // caller maps to 7.
        int mmap_n1r = inputStream.readShort();
        int mmap_n2r = inputStream.readByte();
        // A mismatch is only logged, and parsing continues with the same layout.
        if ((mmap_n1r != mmap_n1) || (mmap_n2r != mmap_n2)) {
            Log.e(TAG, "MMAP n1r n2r " + mmap_n1r + " " + mmap_n2r + " versus " + mmap_n1 + " " + mmap_n2);
        }
        // Stored in the field as well as returned, and the caller assigns the same value again.
        mmapCode = inputStream.readInt();

        if (mmapCode == 0) {
            iMmapLatitude = inputStream.readInt();
            iMmapLongitude = inputStream.readInt();
            mmapAccuracy = inputStream.readInt();
            // Read only to keep the stream in step for the readUTF that follows.
            inputStream.readInt();
            String msg = inputStream.readUTF();
            if (msg.length() > 0) {
                Log.e(TAG, "MMAP " + mmap_n1r + " " + mmap_n2r + " " + iMmapLatitude + " " + iMmapLongitude + " " + msg);
            }
            // A raw 37422000 becomes 37.422 degrees.
            dMmapLatitude = ((double) iMmapLatitude) / 1000000;
            dMmapLongitude = ((double) iMmapLongitude) / 1000000;
        } else {
            Log.e(TAG, "Bad MMAP return error code " + mmapCode);
            // On a non-zero status the previous position is cleared rather than left over from an
            // earlier request.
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
        final String TAG = "writeMmapData";
        String wifi_mac_address = "";
        // mmap_n3 persists between calls. Types 1 and 4 set 0, type 2 sets 4, and any other type
        // reuses whatever the last call left.
        switch (phoneType)
        {
            case 1:
                mmap_n3 = 0;
                break;
            case 2:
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
            Log.e(TAG, ID);
        } else {
            if (DBG) {
                Log.d(TAG, ID);
            }
        }

        DataOutputStream outputStream = new DataOutputStream(outStream);
        // Field order and widths make up the request body and must match the layout the server
        // parses. writeUTF puts a 2-byte length before each string.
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
        // A negative sid_or_mnc is sent as 0.
        if (sid_or_mnc < 0) {
            outputStream.writeInt(0);
        } else {
            outputStream.writeInt(sid_or_mnc);
        }
        outputStream.writeInt(mcc);
        outputStream.writeInt(-1);
        outputStream.writeInt(0);
        // Pushes everything to the connection stream before the caller asks for the response.
        outputStream.flush();
        if (bDebugFlag) {
            if (DBG) {
                Log.d(TAG, "end of writeMmapData");
            }
        }
    }

    static final void logMyMethodLResult(int a, int b, int c, int d, String TAG) {
        // Only neighbouring pairs are compared, so a equal to c or d alone still logs as working.
        if ((a == b) || (b == c) || (c == d)) {
            Log.e(TAG, "myMethodL failed: a " + a + " b " + b + " c " + c + " d " + d);
        } else {
            Log.w(TAG, "myMethodL works correctly: a " + a + " b " + b + " c " + c + " d " + d);
        }
    }

    private void myMethodL(int a, int b, int c, int d) {
        final String TAG = "myMethodL";
        // Each call logs on a new thread.
        Runnable myRunnable = () -> logMyMethodLResult(a, b, c, d, TAG);
        new Thread(myRunnable).start();
    }

    private void myMethodR(final int a, final int b, final int c, final int d) {
        final String TAG = "myMethodR";
        // Same check as logMyMethodLResult, written as an anonymous class. The parameters are
        // final so it can capture them.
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
        final String TAG = "getAndroidIP";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                    .hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
                        .hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // localIP is overwritten for every non-loopback address. When no IPv4
                        // address exists, the method returns null while localIP holds the last
                        // address seen.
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
        final String TAG = "getCurrentIP";
        // fetchCurrentIP blocks on the network, so it runs on its own thread.
        Runnable currentIpRunnable = () -> fetchCurrentIP(TAG);
        new Thread(currentIpRunnable).start();
    }

    final void fetchCurrentIP(final String TAG) {
        // Cleared first so that any failure leaves null behind.
        externalIP = null;
        try {
            URL url = new URL(whatsmyIP);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try {
                urlConnection.setConnectTimeout(10000);  // Max msec. connect to HttpURLConnection
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                try {
                    byte[] bytes = new byte[32];
                    // One read of at most 32 bytes, taken as the bare address with an optional
                    // trailing newline. An empty body returns -1, the index below throws, and the
                    // catch returns without posting showLine8.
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
        // Reached only on success, because every failure path returns earlier.
        mHandler.post(this::showLine8);
    }

    /******************* Reason Enumeration *****************************/
    public enum Reason {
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
         * Keyed by code rather than ordinal, because the codes skip 12 to 14 and 17.
         */
        private static final SparseArray<CellTracker.Reason> lookup = new SparseArray<>(23);

        static {
            // Filled in a static block because an enum constructor cannot touch static fields. All
            // constants exist by the time this runs.
            for (CellTracker.Reason r : EnumSet.allOf(CellTracker.Reason.class)) {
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
            // A new constant needs a case here, or it prints as Error.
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

}
