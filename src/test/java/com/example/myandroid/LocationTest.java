/*
 * Feeds location fixes and GNSS events through the shadow LocationManager and checks the display
 * rows, the GPS log in fGpsDir, the cell log and the map camera. The fix helper builds a full
 * Location with altitude 30, accuracy 5, speed 1.5 and bearing 90, timed from both the wall clock
 * and the elapsed-realtime clock. Tests cover the fused path, stopping and restarting, the
 * LocationManager fallback without Play services, and satellite counts.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Phone location, GNSS status and the my-location button. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    static Location fix(String provider, double lat, double lon) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(30);
        location.setAccuracy(5);
        location.setSpeed(1.5f);
        location.setBearing(90);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void fusedFixIsShownLoggedAndCentred() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // A GPS-provider fix reaches the app as FUSED. Row 4 shows it with five decimals and
        // height 30, and row 5 shows accuracy, speed and bearing.
        shadowOf(phone.lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.422, -122.084));
        phone.idle();
        assertTrue(phone.line(4), phone.line(4).startsWith("FUSED 37.42200 -122.08400 h 30"));
        assertTrue(phone.line(5), phone.line(5).startsWith("acc   5 vel 1.50 azi  90"));
        assertTrue(Phone.read(CellTracker.fGpsDir).startsWith("GNSS LL "));
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Fused,"));
        LatLng centre = phone.map().getCameraPosition().target;
        assertEquals(-122.084, centre.longitude, 1e-9);
        // left and opened again: no fix is taken while stopped, then one row a fix (one without
        // accuracy, which the app never skips as a repeat)
        phone.controller.pause().stop();
        phone.advance(20000);
        // This fix arrives while the activity is stopped, so it must produce no row.
        shadowOf(phone.lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 46.24, 6.09));
        phone.controller.restart().resume();
        phone.advance(20000);
        Location again = fix(LocationManager.GPS_PROVIDER, 46.23, 6.10);
        again.removeAccuracy();
        shadowOf(phone.lm).simulateLocation(again);
        phone.idle();
        // Each log holds two rows: the first fix and the one after resume, while the fix sent
        // during the stop adds none. Splitting on the marker gives one more piece than there are
        // matches.
        assertEquals(2, Phone.read(CellTracker.fGpsDir).split("GNSS LL ").length - 1);
        assertEquals(2, Phone.read(CellTracker.fCellDir).split(",Fused,").length - 1);
    }

    @Test
    public void myLocationButtonShowsTheFixAndRecentres() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        GoogleMap map = phone.map();
        LatLng before = map.getCameraPosition().target;
        int toasts = ShadowToast.shownToastCount();
        map.clickMyLocationButton();   // no fix yet: nothing shown, the map stays
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(before, map.getCameraPosition().target);
        shadowOf(phone.lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 52.3676, 4.9041));
        phone.idle();
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.8566, 2.3522)));   // panned away
        // Once a fix exists, the click toasts its coordinates to five decimals and moves the
        // camera back from the panned position.
        map.clickMyLocationButton();
        assertEquals("(52.36760 4.90410)", ShadowToast.getTextOfLatestToast());
        assertEquals(4.9041, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void withoutPlayServicesLocationManagerProvidersAreUsed() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // Reporting SERVICE_MISSING and then pausing and resuming registers updates through
        // LocationManager, so a network fix logs a Network row.
        phone.activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        phone.controller.pause().resume();
        shadowOf(phone.lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.7484, -73.9857));
        phone.idle();
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Network,"));
    }

    @Test
    public void gnssStatusIsLoggedAndCountedOnLine5() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        shadowOf(phone.lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 37.422, -122.084));
        shadowOf(phone.lm).simulateGnssStatusStarted();
        shadowOf(phone.lm).simulateGnssStatusFirstFix(12345);
        // The builder arguments per satellite are constellation, svid, C/N0, elevation and
        // azimuth, then the ephemeris, almanac and used-in-fix flags. GPS has all three flags,
        // Galileo has ephemeris and used, and GLONASS has none, giving 1 almanac, 2 ephemeris and
        // 2 used out of 3.
        shadowOf(phone.lm).simulateGnssStatus(new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40, 45, 120, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 35, 30, 200, true, false, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 3, 20, 10, 300, false, false, false, false, 0, false, 0)
                .build());
        shadowOf(phone.lm).simulateGnssStatusStopped();
        phone.idle();
        // Sat 2/3 is the number of satellites used over the number visible.
        assertTrue(phone.line(5), phone.line(5).contains(" Sat 2/3"));
        String gps = Phone.read(CellTracker.fGpsDir);
        assertTrue(gps, gps.matches("(?s).*GNSS SL [^\\n]* STARTED\\n.*"));
        // The first-fix time of 12345 ms is logged as 12.345 seconds.
        assertTrue(gps, gps.contains(" TimetoFirstFix 12.345 sec\n"));
        assertTrue(gps, gps.contains("of 3 satellites, 1 have almanac, 2 have ephemeris, 2 used \n"));
        assertTrue(gps, gps.matches("(?s).*GNSS SL [^\\n]* STOPPED\\n"));
    }
}
