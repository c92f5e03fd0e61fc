/*
 * Checks two kinds of memory: the map type kept in preferences across a destroy, and the menu
 * toggles kept in the instance-state bundle across a re-creation. Each new Phone resets the
 * statics, so neither result can come from them.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Preferences kept over a pause, instance state over a re-creation. */
@RunWith(RobolectricTestRunner.class)
public class StateTest {
    @Test
    public void preferencesSavedOnPauseAreRestoredOnResume() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.click("Satellite");
        phone.controller.pause().stop().destroy();
        Phone again = new Phone(Phone.ALL).start();
        // Satellite alone gives hybrid, as ScreenTest's sequence shows.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.map().getMapType());
        assertTrue(again.menu().findItem(R.id.menuSatellite).isChecked());
    }

    @Test
    public void instanceStateIsRecoveredWhenTheActivityIsMadeAgain() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.click("Terrain");
        phone.click("Timing advance");
        phone.click("Gps");
        Bundle state = new Bundle();
        phone.controller.saveInstanceState(state);
        // No start() here: setup(state) must receive the bundle, so the controller is built by
        // hand and mmap_url is left as the app set it.
        Phone again = new Phone(Phone.ALL);
        again.controller = Robolectric.buildActivity(CellTracker.class).setup(state);
        again.activity = again.controller.get();
        Menu menu = again.menu();
        assertTrue(menu.findItem(R.id.menuTerrain).isChecked());
        assertTrue(menu.findItem(R.id.menuTimingAdvance).isChecked());
        assertFalse(menu.findItem(R.id.menuGps).isChecked());
        // Terrain alone gives the terrain map.
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, again.map().getMapType());
    }
}
