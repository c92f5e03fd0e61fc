/*
 * Checks CellTracker's reactions through a Phone per test: battery and power broadcasts, touches
 * and long clicks on the screen's lines, every options-menu handler, the cell log's rollover and
 * media-scanner offers, and logging after the log streams fail. Each test builds its own Phone,
 * whose constructor resets the app's statics, so the tests need no set order. Looper time is
 * stepped with idle() and advance(). Thread.sleep is used only where the app reads the wall clock:
 * log file names per second and the long-click guard.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Broadcasts, touch, long clicks, the menu and the logs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * 0f is the dimmed screen; BRIGHTNESS_OVERRIDE_NONE means the window leaves brightness to the
     * system.
     */
    private static float brightness(Phone phone) {
        return phone.activity.getWindow().getAttributes().screenBrightness;
    }

    private static void touch(Phone phone) {
        // A single ACTION_DOWN at (10, 10), with down and event time both now, sent through the
        // activity so its own touch handling sees it; no ACTION_UP follows.
        long now = SystemClock.uptimeMillis();
        phone.activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void batteryGoesToLine9AndOtherActionsAreNamed() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // Worked values: level 25 of scale 50 gives 50%, 4200 mV gives 4.2 V and 300 tenths of a
        // degree give 30 C; the pattern's final dot takes one more character of any kind.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 25).putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_TEMPERATURE, 300)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        phone.idle();
        assertTrue(phone.line(9), phone.line(9).matches("USB 50% 4\\.2 V 30 C Li-ion .$"));
        // Other actions show only their name, as a toast.
        phone.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        phone.idle();
        assertEquals("ACTION_POWER_CONNECTED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void touchLogsPingsBrightensAndPollsCells() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.waitFor(() -> phone.line(8).contains("127.0.0.1"));   // the address lookup is done
        phone.advance(2500);                                          // and so is the first cell poll
        shadowOf(phone.tm).setAllCellInfo(Collections.singletonList(CellInfoGsmBuilder.newBuilder()
                .setRegistered(true).setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310")
                        .setMnc("260").setLac(1234).setCid(4321).build()).build()));
        // A second local socket acts as the proxy, so the HTTP ping the touch sends arrives here;
        // the 10 s timeout makes accept() fail rather than hang.
        try (ServerSocket pingTarget = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(pingTarget.getLocalPort()));
            pingTarget.setSoTimeout(10000);
            phone.activity.findViewById(R.id.txt_message_9).performLongClick();   // dims the screen
            assertEquals(0f, brightness(phone), 0f);
            touch(phone);
            try (Socket ping = pingTarget.accept()) {
                // Through a proxy the request line carries the full URL.
                String request = new BufferedReader(new InputStreamReader(ping.getInputStream(),
                        StandardCharsets.US_ASCII)).readLine();
                assertEquals("HEAD http://www.google.com/ HTTP/1.1", request);
                OutputStream out = ping.getOutputStream();
                // An empty 200 answer lets the app's request finish.
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            }
        }
        assertEquals("a touch just after the long click leaves the screen dim", 0f, brightness(phone), 0f);
        // The touch was also logged as a row in the newest cell log.
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Touch,"));
        // Two more seconds of looper time bring the next cell poll, which shows the cell set
        // above.
        phone.advance(2000);
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  310:260 1234:4321 "));
        Thread.sleep(1000);   // the long click's one-second guard runs on the wall clock
        // Past the guard, a touch undoes the dimming.
        touch(phone);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness(phone), 0f);
    }

    @Test
    public void longClicksToggleTheActionBarAndDimTheScreen() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        TextView line2 = phone.activity.findViewById(R.id.txt_message_2);
        assertTrue(phone.activity.getActionBar().isShowing());
        line2.performLongClick();
        phone.idle();
        assertFalse(phone.activity.getActionBar().isShowing());
        line2.performLongClick();
        phone.idle();
        assertTrue(phone.activity.getActionBar().isShowing());
        phone.activity.findViewById(R.id.txt_message_11).performLongClick();
        assertEquals(0f, brightness(phone), 0f);
    }

    @Test
    public void menuItemsDoWhatTheirHandlersSay() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // Map type after each click: Satellite alone gives hybrid (4), both on gives satellite
        // (2), Terrain alone gives terrain (3), and both off gives normal (1).
        int[] types = new int[4];
        phone.click("Satellite");
        types[0] = phone.map().getMapType();
        phone.click("Terrain");
        types[1] = phone.map().getMapType();
        phone.click("Satellite");
        types[2] = phone.map().getMapType();
        phone.click("Terrain");
        types[3] = phone.map().getMapType();
        assertEquals("[4, 2, 3, 1]", Arrays.toString(types));   // hybrid, satellite, terrain, normal

        phone.click("Center");   // off: a fix no longer moves the map
        shadowOf(phone.lm).simulateLocation(LocationTest.fix(LocationManager.GPS_PROVIDER, 37.422, -122.084));
        phone.idle();
        // Latitude 0.0 shows that the camera never moved to the fix.
        assertEquals(0.0, phone.map().getCameraPosition().target.latitude, 0.0);
        phone.click("Center");   // on again: back to the last fix
        assertEquals(37.422, phone.map().getCameraPosition().target.latitude, 1e-9);

        Thread.sleep(1000);   // log files are named by the wall clock's second
        phone.click("Save");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Saved: "));
        // One file from the start and one from Save.
        assertEquals(2, CellTracker.fCellDir.list().length);
        phone.click("Cell");
        phone.click("Gps");
        // The Cell click turned cell logging off; turning it on again after a new second opens the
        // third file.
        assertFalse(phone.menu().findItem(R.id.menuCell).isChecked());
        Thread.sleep(1000);
        phone.click("Cell");
        assertEquals(3, CellTracker.fCellDir.list().length);

        phone.click("Flush");
        assertFalse(phone.activity.getActionBar().isShowing());
        phone.click("Sound");
        assertTrue(phone.menu().findItem(R.id.menuSound).isChecked());
        // Debug stays hidden until Version has been clicked four times.
        assertFalse(phone.menu().findItem(R.id.menuDebug).isVisible());
        for (int i = 0; i < 4; i++) phone.click("Version");
        assertTrue(phone.menu().findItem(R.id.menuDebug).isVisible());
        phone.click("Debug");
        assertTrue(phone.menu().findItem(R.id.menuDebug).isChecked());
        phone.click("About");
        // With Debug on, About's toast ends in (DBG).
        assertEquals("CellTracker Version 2.3.491 (491)  (release) (DBG)", ShadowToast.getTextOfLatestToast());

        phone.click("Legal");
        assertEquals("This may take a while...", ShadowToast.getTextOfLatestToast());
        // The dialog appears only after a second of looper time, behind the toast.
        phone.advance(1000);
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(legal.isShowing());
        assertEquals("Legal Notice", shadowOf(legal).getTitle().toString());
        assertNotNull(shadowOf(legal).getMessage());

        phone.click("Airplane");
        // Airplane starts the system's airplane-mode settings; getNextStartedActivity takes that
        // intent from the shadow.
        assertEquals(Settings.ACTION_AIRPLANE_MODE_SETTINGS, shadowOf(phone.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void cellLogRollsOverPast3333RowsAndOffersClosedFilesToTheScanner() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // Listener calls go straight to the app without the looper; the network type alternates
        // between 13 and 3.
        for (int i = 0; i < 3333; i++) {
            phone.listener().onDataConnectionStateChanged(2, i % 2 == 0 ? 13 : 3);
            if (i == 3000) Thread.sleep(1000);   // log files are named by the wall clock's second
        }
        String[] files = CellTracker.fCellDir.list();
        Arrays.sort(files);
        // The sleep at row 3000 comes before the rollover and gives the second file a name one
        // second later than the first.
        assertEquals(2, files.length);
        // the headline, the Resume row and 3333 Data rows: the row past 3333 closes the file
        assertEquals(1 + 3334, Files.readAllLines(new File(CellTracker.fCellDir, files[0]).toPath()).size());
        // Only media-scanner broadcasts count, and the last segment of their data URI is the
        // file's name; the still-open second file is not offered.
        List<String> scanned = shadowOf(phone.app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                .map(i -> i.getData().getLastPathSegment()).collect(Collectors.toList());
        assertEquals(Collections.singletonList(files[0]), scanned);
    }

    @Test
    public void aFailedWriteLeavesLaterRowsToTheReopenedLogs() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        for (String stream : new String[] {"dataCellOut", "dataGpsOut"}) {   // the storage fails
            // Closing the activity's private output streams by reflection makes its next log
            // writes fail.
            Field field = CellTracker.class.getDeclaredField(stream);
            field.setAccessible(true);
            ((OutputStream) field.get(phone.activity)).close();
        }
        phone.listener().onDataConnectionStateChanged(2, 13);
        shadowOf(phone.lm).simulateLocation(LocationTest.fix(LocationManager.GPS_PROVIDER, 37.422, -122.084));
        phone.idle();
        phone.controller.pause().resume();   // opens both logs again
        phone.listener().onDataConnectionStateChanged(2, 3);
        // The second fix comes 20 s of looper time after the first.
        phone.advance(20000);
        shadowOf(phone.lm).simulateLocation(LocationTest.fix(LocationManager.GPS_PROVIDER, 37.5, -122.0));
        phone.idle();
        // read() checks only the last file by name in each folder.
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Data,"));
        assertTrue(Phone.read(CellTracker.fGpsDir).startsWith("GNSS LL "));
    }
}
