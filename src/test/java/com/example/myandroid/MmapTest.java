/*
 * Exercises the cell-location lookup. A GSM cell report triggers a request, and the answer appears
 * on display row 7, as a marker and accuracy circle on the map, and as an Mmap log row. The lookup
 * finishes asynchronously, so tests poll with waitFor instead of idling the looper. The file also
 * pins the exception-to-code mapping and the IP row.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Collections;

/** Cell location lookup, the IP line and circle taps, through the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MmapTest {
    static void gsmCell(Phone phone, int lac, int cid) {
        phone.listener().onCellInfoChanged(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(lac)
                        .setCid(cid).build()).build()));
    }

    @Test
    public void knownCellIsPlacedOnLine7TheMapAndTheLog() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        gsmCell(phone, 1234, 5678);
        phone.waitFor(() -> phone.line(7).startsWith("MMAP 3"));
        // The known cell resolves to 37.422, -122.084 with an 850 m accuracy, which becomes the
        // circle radius.
        assertTrue(phone.line(7), phone.line(7).startsWith("MMAP 37.42200 -122.08400 s 850"));
        GoogleMap map = phone.map();
        Marker b = map.getMarkers().get(0);
        assertEquals("GSM: 310:260 1234:5678", b.getTitle());
        assertEquals(-122.084, b.getPosition().longitude, 1e-9);
        assertEquals(850, map.getCircles().get(0).getRadius(), 1e-9);
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Mmap,"));
    }

    @Test
    public void tappedAccuracyCircleShowsItsTag() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        gsmCell(phone, 1234, 5678);
        phone.waitFor(() -> phone.line(7).startsWith("MMAP 3"));
        GoogleMap map = phone.map();
        Circle accuracy = map.getCircles().get(0);
        map.clickCircle(accuracy);
        // Tapping the circle toasts its tag: the cell title and its centre to five decimals.
        assertEquals("GSM: 310:260 1234:5678\n(37.42200 -122.08400)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownBadAndUnreachableCellsAreNamedOnLine7() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        gsmCell(phone, 1234, 9999);
        phone.waitFor(() -> phone.line(7).contains("FOUND"));
        assertTrue(phone.line(7), phone.line(7).startsWith("MMAP NOT FOUND for GSM 310:260 1234:9999"));
        gsmCell(phone, 1234, 65535);   // no request is made for an invalid cell id
        // Because nothing is sent, row 7 reads IDLE at once and the assertion needs no waitFor.
        assertTrue(phone.line(7), phone.line(7).startsWith("MMAP IDLE for GSM 310:260 1234:65535"));
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there.
        // The next lookup therefore fails to connect, and row 7 reports an I/O exception with no
        // marker placed.
        try (ServerSocket closed = new ServerSocket(0)) {
            phone.activity.mmap_url = "http://127.0.0.1:" + closed.getLocalPort() + "/glm/mmap";
        }
        gsmCell(phone, 1234, 4321);
        phone.waitFor(() -> phone.line(7).contains("EXP"));
        assertTrue(phone.line(7), phone.line(7).startsWith("MMAP I/O EXP for GSM 310:260 1234:4321"));
        assertTrue(phone.map().getMarkers().isEmpty());
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        CellTracker app = new Phone(Phone.ALL).start().activity;
        // Timeout, protocol and end-of-file errors each get their own code, distinct from a plain
        // IOException's 8, and a non-I/O exception gets 2.
        assertEquals(4, app.makeMmapCode(new SocketTimeoutException()));
        assertEquals(6, app.makeMmapCode(new ProtocolException()));
        assertEquals(7, app.makeMmapCode(new EOFException()));
        assertEquals(8, app.makeMmapCode(new IOException()));
        assertEquals(2, app.makeMmapCode(new IllegalStateException()));
    }

    @Test
    public void ipLineShowsTheLocalAndTheExternalAddress() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.waitFor(() -> phone.line(8).contains("127.0.0.1"));
        assertTrue(phone.line(8), phone.line(8).matches("IP \\S+ 127\\.0\\.0\\.1 .$"));
    }
}
