/*
 * Gives each test a fresh CellTracker run. The constructor restores CellTracker's mutable statics,
 * starts one CellServer and routes plain HTTP to it as a proxy, then grants permissions and sets
 * the operator. start() builds the activity and points mmap_url at the server. The other methods
 * read lines, map and menu back, step the main looper and return the newest log's text; all of
 * them need activity set, either by start() or by hand as StateTest does.
 */
package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.view.Menu;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CellServer;

/** Runs the app as the phone would: grants, the stand-in server, the activity, and read-backs. */
final class Phone {
    /**
     * The four permissions of a fully granted run; StartTest passes none to see the app ask.
     */
    static final String[] ALL = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE};
    private static final Map<Field, Object> STATIC_DEFAULTS = new HashMap<>();
    /**
     * Static, so one server is shared by every later Phone while this class stays loaded.
     */
    static CellServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    ActivityController<CellTracker> controller;
    CellTracker activity;

    /** The app keeps flags in static fields; each run starts from their first values. */
    Phone(String... granted) throws Exception {
        // The snapshot is taken only on the first construction, whose pass then writes each value
        // back over itself.
        boolean first = STATIC_DEFAULTS.isEmpty();
        for (Field f : CellTracker.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                // Private statics need setAccessible; StartTest's null fCellDir after a run
                // without grants relies on this reset.
                f.setAccessible(true);
                if (first) STATIC_DEFAULTS.put(f, f.get(null));
                f.set(null, STATIC_DEFAULTS.get(f));
            }
        }
        // Clears any JVM-wide uncaught-exception handler set earlier, so none carries into this
        // run.
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (server == null) server = new CellServer(0, Paths.get("stubs/cells.csv"));
        // Java's HTTP connections now send plain-HTTP requests to the server as a proxy;
        // ScreenTest moves proxyPort, and the next Phone sets it back.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getPort()));
        shadowOf(app).grantPermissions(granted);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setNetworkOperatorName("Test Net");
    }

    Phone start() {
        controller = Robolectric.buildActivity(CellTracker.class).setup();
        activity = controller.get();
        // Set only after setup(), so only later requests reach the server; idle() then runs what
        // setup posted.
        activity.mmap_url = "http://127.0.0.1:" + server.getPort() + "/glm/mmap";
        idle();
        return this;
    }

    PhoneStateListener listener() {
        return shadowOf(tm).getListener();
    }

    String line(int n) {
        int id = activity.getResources().getIdentifier("txt_message_" + n, "id", app.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    GoogleMap map() {
        // If the map callback has not run by the time idle() returns, the result is null.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    /** The options menu as the action bar builds it (the app keeps it in menuHandler). */
    Menu menu() {
        activity.invalidateOptionsMenu();
        idle();
        return activity.menuHandler;
    }

    /** Clicks the menu item with this title, as a touch on it would. */
    void click(String title) {
        Menu menu = menu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for work on other threads (network lookups) to post its result to the main looper. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 seconds; it then returns even if not done, so
        // callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    static String read(File dir) throws IOException {
        File[] files = dir.listFiles();
        // Path-name order makes the last file the newest when names follow the wall clock; a
        // missing or empty folder makes this throw.
        Arrays.sort(files);
        return new String(Files.readAllBytes(files[files.length - 1].toPath()), StandardCharsets.UTF_8);
    }
}
