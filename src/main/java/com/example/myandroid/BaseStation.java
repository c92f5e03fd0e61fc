/*
 * Holds CDMA base-station records and the table that loads them once, at construction, into a
 * fixed array for coordinate lookups. The BaseStation constructor is private, so records come only
 * from parsed file rows. BaseStations is the only public entry: build it with a file name, then
 * call findCoordinates with a SID, NID and BID for an exact-match linear scan. A header row fails
 * number parsing and is logged and skipped like any other bad row.
 */
package com.example.myandroid;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One CDMA base station of the local table: its identity (SID, NID, BID) and its position in
 * decimal degrees.
 */
public class BaseStation {
    private final int SID;
    private final int NID;
    private final int BID;
    private final double latitude;
    private final double longitude;

    private BaseStation(int SID, int NID, int BID, double latitude, double longitude) {
        this.SID = SID;
        this.NID = NID;
        this.BID = BID;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The local table of base stations, read from a file in the app folder whose lines are
     * SID,NID,BID,latitude,longitude. Lines that do not hold those five numbers are passed over;
     * a missing or unreadable file gives an empty table.
     */
    public static class BaseStations {
        private final BaseStation[] stations;

        public BaseStations(String fileName) {
            final String TAG = "BaseStations";
            List<BaseStation> list = new ArrayList<>();
            File fDir = CellTracker.makeAppDir();
            // When makeAppDir returns null, no read is attempted at all.
            if (fDir != null) {
                try (BufferedReader reader = new BufferedReader(new FileReader(new File(fDir, fileName)))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] f = line.split(",");
                        // Fields past the fifth are ignored, and short lines are dropped without a
                        // log entry, unlike unparsable ones.
                        if (f.length < 5) continue;
                        try {
                            list.add(new BaseStation(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                                    Integer.parseInt(f[2].trim()), Double.parseDouble(f[3].trim()),
                                    Double.parseDouble(f[4].trim())));
                        } catch (NumberFormatException ex) {
                            Log.w(TAG, "Skipping line \"" + line + "\"");
                        }
                    }
                } catch (IOException ex) {
                    Log.w(TAG, "No base stations read from " + fileName + ": " + ex);
                    // Clearing here also drops rows parsed before the failure, so a partial read
                    // never survives.
                    list.clear();
                }
            }
            stations = list.toArray(new BaseStation[0]);
        }

        public int length() {
            return stations.length;
        }

        /** The station's (latitude, longitude), or (0.0, 0.0) when the table has no such station. */
        public Pair<Double, Double> findCoordinates(int SID, int NID, int BID) {
            // With duplicate keys, the first row in file order wins.
            for (BaseStation station : stations) {
                if (station.SID == SID && station.NID == NID && station.BID == BID) {
                    return Pair.create(station.latitude, station.longitude);
                }
            }
            return Pair.create(0.0, 0.0);
        }
    }
}
