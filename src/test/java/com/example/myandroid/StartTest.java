/*
 * Checks what a start leaves behind. With every permission granted, it checks the lines, menu, map
 * defaults, location updates, open logs and telephony listener. With none granted, it checks which
 * permissions the app asks for and how it handles a mixed answer.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Start and permission results. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsLinesBuildsMenuAndReadiesMapAndLocation() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // line() throws on a missing view, so this proves that all 11 lines exist.
        for (int i = 1; i <= 11; i++) assertNotNull(phone.line(i));
        assertTrue(phone.line(8), phone.line(8).startsWith("IP "));
        assertTrue(phone.line(10), phone.line(10).endsWith("(SIM) |"));
        Menu menu = phone.menu();
        // The count includes hidden items such as Debug.
        assertEquals(15, menu.size());
        assertEquals("Save", menu.getItem(0).getTitle().toString());
        GoogleMap map = phone.map();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        assertEquals(11.0f, map.getCameraPosition().zoom, 0.0f);
        // onConnected asked the fused provider (through LocationManager) for updates
        assertFalse(shadowOf(phone.lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // the cell and GPS logs are open and the cell log has its headline and a Resume row
        String cells = Phone.read(CellTracker.fCellDir);
        assertTrue(cells, cells.startsWith("id,source,mUTC,connection,"));
        assertTrue(cells, cells.contains(",Resume,"));
        assertNotNull(shadowOf(phone.tm).getListener());
    }

    @Test
    public void permissionsAreAskedAndTheirResultsActedOn() throws Exception {
        // With no grants, the app asks for coarse location, fine location and storage, in that
        // order, but not READ_PHONE_STATE, and sets up no cell log folder.
        Phone phone = new Phone().start();
        List<String> asked = Arrays.asList(shadowOf(phone.activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked);
        assertEquals(null, CellTracker.fCellDir);

        // The shadow is granted too, so the app's permission state agrees with the answer passed
        // in.
        shadowOf(phone.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 0, with results in the same order as the names: storage granted opens the
        // cell log, and fine location denied brings the toast.
        phone.activity.onRequestPermissionsResult(0,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(Phone.read(CellTracker.fCellDir).startsWith("id,source,"));
        assertEquals("You must grant ACCESS_FINE_LOCATION permission to get fine location",
                ShadowToast.getTextOfLatestToast());
    }
}
