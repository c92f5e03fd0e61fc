/*
 * Drives the app through Robolectric with the Phone helper. Each test starts the activity and
 * feeds telephony callbacks straight to its listener or sets the shadow TelephonyManager. It then
 * checks numbered display rows, map markers and circles, toasts, and the rows written to the cell
 * log in fCellDir. Coordinates in quarter seconds convert to degrees by dividing by 14400, so
 * 540000 gives 37.5 and -1760400 gives -122.25.
 */
package com.example.myandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Serving cell, signal strengths, cell info lists, data state and the local base-station table. */
@RunWith(RobolectricTestRunner.class)
public class CellTest {
    /**
     * setCellLocationData takes BID, latitude, longitude, SID, NID, so the helper reorders its
     * arguments. Passing Integer.MAX_VALUE for both coordinates models a station that reports
     * none.
     */
    static CdmaCellLocation cdma(int sid, int nid, int bid, int latQuartSec, int lonQuartSec) {
        CdmaCellLocation location = new CdmaCellLocation();
        location.setCellLocationData(bid, latQuartSec, lonQuartSec, sid, nid);
        return location;
    }

    static CellInfoCdma cdmaInfo(int sid, int nid, int bid) {
        // CellIdentityCdma takes NID before SID, and the two Integer.MAX_VALUE values are its
        // longitude and latitude, so these cells carry no position. The signal values are CDMA dBm
        // and Ec/Io, then EV-DO dBm, Ec/Io and SNR, which the last cell-info log assertion expects
        // back in that order.
        return new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0L,
                new CellIdentityCdma(nid, sid, bid, Integer.MAX_VALUE, Integer.MAX_VALUE, null, null),
                new CellSignalStrengthCdma(-75, -75, -90, -60, 6));
    }

    @Test
    public void cdmaCellLocationShowsBaseSectorAndPassingSense() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        // SID 2 is Verizon's: the sector is BID's third hex digit
        phone.listener().onCellLocationChanged(cdma(2, 5, 0x105, 540000, -1760400));
        // 0x105 is 261 decimal, so the row shows the decimal BID with its hex form in parentheses.
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 2:5:261  (0x0105) SW   ("));
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 37.50000 -122.25000"));
        Marker base = phone.map().getMarkers().get(0);
        assertEquals("CDMA: 2:5:261", base.getTitle());
        assertEquals(-122.25, base.getPosition().longitude, 1e-9);
        assertEquals(R.drawable.circlered_small_030, base.getIcon().getResourceId());
        // the next sector of the same site: passing to the left
        phone.listener().onCellLocationChanged(cdma(2, 5, 0x205, 540000, -1760400));
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 2:5:517  (0x0205) NW L"));
        // and back again: to the right
        phone.listener().onCellLocationChanged(cdma(2, 5, 0x105, 540000, -1760400));
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 2:5:261  (0x0105) SW R"));
        String cells = Phone.read(CellTracker.fCellDir);
        // The log row carries the decimal BID 261 and the coordinates already converted to
        // degrees, 37.5 and -122.25.
        assertTrue(cells, cells.matches("(?s).*,Base,\\d+,CDMA,0,,,,,,2,5,261,\\d+,\\d+,,37.5,-122.25,.*"));
    }

    @Test
    public void baseWithoutCoordinatesTakesItFromTheTable() throws Exception {
        // The table is written under external storage in CellTracker/base_station_coordinates.csv.
        // Its header line fails number parsing and is skipped, leaving the single station 7:8:9.
        File table = new File(Environment.getExternalStorageDirectory(), "CellTracker/base_station_coordinates.csv");
        table.getParentFile().mkdirs();
        Files.write(table.toPath(), "SID,NID,BID,latitude,longitude\n7,8,9,40.7484,-73.9857\n"
                .getBytes(StandardCharsets.UTF_8));
        // a base without coordinates already reported when the app starts listening, before the
        // table is read
        Phone phone = new Phone(Phone.ALL);
        // Setting the location before start makes the first report BID 10, which the table does
        // not hold.
        shadowOf(phone.tm).setCellLocation(cdma(7, 8, 10, Integer.MAX_VALUE, Integer.MAX_VALUE));
        phone.start();
        // reported by its cell location alone
        phone.listener().onCellLocationChanged(cdma(7, 8, 9, Integer.MAX_VALUE, Integer.MAX_VALUE));
        // TBL marks coordinates taken from the table, since the cell itself sent none.
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE 40.74840 -73.98570 (TBL)"));
        Marker base = phone.map().getMarkers().get(0);
        assertEquals(40.7484, base.getPosition().latitude, 1e-9);
        // then a station the table does not hold
        phone.listener().onCellLocationChanged(cdma(7, 8, 10, Integer.MAX_VALUE, Integer.MAX_VALUE));
        // Moving to an unlisted station shows N/A and also clears the earlier marker.
        assertTrue(phone.line(6), phone.line(6).startsWith("BASE N/A"));
        assertTrue(phone.map().getMarkers().isEmpty());
    }

    @Test
    public void dataConnectionStateIsToastedShownAndLogged() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        // DATA_CONNECTED is 2, which the toast shows after the state name.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("DATA connected (2) "));
        // Network type LTE shows as 4G on display rows 10 and 11.
        assertTrue(phone.line(10), phone.line(10).startsWith("4G "));
        assertTrue(phone.line(11), phone.line(11).startsWith("4G "));
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",Data,"));
    }

    @Test
    public void lteSignalStrengthsAreShownLoggedAndPollTheCellInfos() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.idle();
        phone.advance(3000);   // the poll that onResume posted
        phone.listener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        phone.listener().onSignalStrengthsChanged(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Arrays.asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-89).setBer(3).build(),
                        CellSignalStrengthLteBuilder.newBuilder().setRssi(-60).setRsrp(-95).setRsrq(-10)
                                .setRssnr(125).setCqi(7).build())).build());
        // The GSM strength fills display row 2, while the LTE strength only sets the 4G prefix of
        // row 11; an SSI log row records the update.
        assertTrue(phone.line(2), phone.line(2).startsWith("GSM  dBm -89 BER 3"));
        assertTrue(phone.line(11), phone.line(11).startsWith("4G "));
        assertTrue(Phone.read(CellTracker.fCellDir).contains(",SSI,"));
        // The next cell-info poll reads this list, hence the 30 second advance. 0x1A05 shows as CI
        // 6661, and RSSNR 12, in tenths of a dB, shows as SN 1.2.
        shadowOf(phone.tm).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(77)
                        .setCi(0x1A05).setPci(301).setEarfcn(5230).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95)
                        .setRsrq(-10).setRssnr(12).setCqi(7).setTimingAdvance(3).build()).build()));
        phone.advance(30000);
        assertTrue(phone.line(10), phone.line(10).startsWith("LTE 310:260 77:6661 (0x1A05) 301"));
        assertTrue(phone.line(11), phone.line(11).startsWith("LTE SS 99  RP -95 RQ -10 SN   1.2 CQ 7 TA 3 (A) "));
    }

    @Test
    public void cellInfoListsTrackEachKindOfCell() throws Exception {
        Phone phone = new Phone(Phone.ALL).start();
        phone.listener().onCellInfoChanged(Collections.singletonList(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("310").setMnc("260").setLac(1234)
                        .setCid(5678).setArfcn(128).setBsic(9).build()).build()));
        // CID 5678 is shown with its hex form 0x162E.
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  310:260 1234:5678 (0x162E) "));
        assertTrue(phone.line(6), phone.line(6).startsWith("MCC:MNC 310:260 Test Net"));
        phone.listener().onCellInfoChanged(Collections.singletonList(CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("310").setMnc("260").setLac(2345)
                        .setCid(6789).setPsc(99).setUarfcn(4400).build()).build()));
        // A WCDMA cell shows LAC:CID:PSC, here 2345:6789:99, on the same GSM row.
        assertTrue(phone.line(1), phone.line(1).startsWith("GSM  310:260 2345:6789:99 "));
        // with timing advance switched on, an LTE cell draws its circle where the phone is
        phone.click("Timing advance");
        phone.listener().onCellInfoChanged(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("310").setMnc("260").setTac(77)
                        .setCi(0x1A05).setPci(301).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setTimingAdvance(3).build()).build()));
        // The TA circle is picked out by its tag, since other circles may be drawn too. TA 3 gives
        // 3 × 2 × 78 = 468 m, which the tag repeats.
        Circle circle = phone.map().getCircles().stream()
                .filter(c -> String.valueOf(c.getTag()).contains("\nTA ")).findFirst().get();
        assertEquals(3 * 2 * 78, circle.getRadius(), 1e-9);
        assertEquals("LTE: 310:260  77:6661\nTA 3: 468 m", circle.getTag());
        phone.listener().onCellInfoChanged(Collections.singletonList(cdmaInfo(4, 5, 6)));
        assertTrue(phone.line(1), phone.line(1).startsWith("CDMA 4:5:6 "));
        // Ec/Io -75 is in tenths of a dB and shows as -7.5.
        assertTrue(phone.line(2), phone.line(2).startsWith("CDMA dBm  -75 EcIo -7.5"));
        String cells = Phone.read(CellTracker.fCellDir);
        assertTrue(cells, cells.matches("(?s).*,CellInfo,\\d+,GSM,0,310,260,1234,5678,.*"));
        assertTrue(cells, cells.contains(",128,9,"));   // ARFCN and BSIC
        // CDMA and EV-DO dBm, Ec/Io (negative tenths of a dB) and SNR
        assertTrue(cells, cells.matches("(?s).*,CellInfo,\\d+,CDMA,0,310,260,,,,4,5,6,\\d+,\\d*,,,,-75,-75,-90,-60,6,.*"));
    }
}
