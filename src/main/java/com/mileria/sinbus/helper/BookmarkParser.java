/*
 * Keeps bus stops in one SQLite table and turns rows into TrafficBusStopModel objects through
 * toModel. insertBusStop writes rows one at a time and deleteAllBusStops clears them. There are
 * three ways to read: findNearbyBusStops runs a box query, then an exact distance filter and a
 * sort; findBusStops and querySuggestions match a substring in three columns, ordered by
 * description; parseStops does one exact lookup per saved code. Every method opens the database
 * lazily through SQLiteOpenHelper, so onCreate runs on the first call after a new install.
 */
package com.mileria.sinbus.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.mileria.sinbus.model.TrafficBusStopModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The local store of bus stops, filled from the server's stop download. Coordinates are stored
 * as numbers; _id is there for the search suggestions' CursorAdapter.
 */
public class BookmarkParser extends SQLiteOpenHelper {
    private static final String DB_NAME = "sinbus.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "bus_stops";
    /**
     * Column order matters: toModel reads by index 1 to 5, and indexes 4 and 5 are the coordinates
     * that findNearbyBusStops measures from.
     */
    private static final String[] COLUMNS = {"_id", "bus_stop_code", "description", "road_name",
            "latitude", "longitude"};
    /**
     * One pattern bound three times; querySuggestions wraps the query in % signs before binding
     * it.
     */
    private static final String MATCH = "bus_stop_code LIKE ? OR description LIKE ? OR road_name LIKE ?";
    // Metres per degree of latitude, for the bounding box that narrows the nearby search.
    private static final double METRES_PER_DEGREE = 111320.0;

    public BookmarkParser(Context context) {
        // Raising DB_VERSION makes onUpgrade run, which drops every stored stop.
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "bus_stop_code TEXT, description TEXT, road_name TEXT, latitude REAL, longitude REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rows come from the server, so a new schema starts empty and is downloaded again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void insertBusStop(ContentValues values) {
        // Keys must be column names; _id is assigned by AUTOINCREMENT, so inserting the same stop
        // twice gives two rows.
        getWritableDatabase().insert(TABLE, null, values);
    }

    public void deleteAllBusStops() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    public long countBusStops() {
        // Counts every row, duplicates of a code included.
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE);
    }

    /**
     * The stops within metres of the point, nearest first. A bounding box in SQL narrows the rows
     * before the exact distance is computed.
     */
    public List<TrafficBusStopModel> findNearbyBusStops(double lat, double lng, float metres) {
        // For example, 250 m gives about 0.00225 degrees of latitude; at latitude 1.3 the cosine
        // is about 0.9997, so the longitude half-width is almost the same.
        double dLat = metres / METRES_PER_DEGREE;
        double dLng = metres / (METRES_PER_DEGREE * Math.cos(Math.toRadians(lat)));
        Cursor cursor = getReadableDatabase().query(TABLE, COLUMNS,
                "latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?",
                new String[]{Double.toString(lat - dLat), Double.toString(lat + dLat),
                        Double.toString(lng - dLng), Double.toString(lng + dLng)},
                null, null, null);
        // Keyed by model object; each row makes a new object, so two rows with one code stay
        // separate entries.
        final Map<TrafficBusStopModel, Float> distances = new HashMap<>();
        float[] result = new float[1];
        try {
            while (cursor.moveToNext()) {
                // distanceBetween writes the metres into result[0]; the box's corners lie farther
                // than metres, so the test below drops them.
                Location.distanceBetween(lat, lng, cursor.getDouble(4), cursor.getDouble(5), result);
                if (result[0] <= metres) {
                    distances.put(toModel(cursor), result[0]);
                }
            }
        } finally {
            cursor.close();
        }
        // Sorted by the stored distance, nearest first; stops at equal distances keep the map's
        // arbitrary order.
        List<TrafficBusStopModel> stops = new ArrayList<>(distances.keySet());
        Collections.sort(stops, new Comparator<TrafficBusStopModel>() {
            @Override
            public int compare(TrafficBusStopModel a, TrafficBusStopModel b) {
                return Float.compare(distances.get(a), distances.get(b));
            }
        });
        return stops;
    }

    /**
     * The stops whose code, description or road name contain the query.
     */
    public List<TrafficBusStopModel> findBusStops(String query) {
        Cursor cursor = querySuggestions(query);
        List<TrafficBusStopModel> stops = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                stops.add(toModel(cursor));
            }
        } finally {
            cursor.close();
        }
        return stops;
    }

    /**
     * The same matches as findBusStops, as a cursor for the search suggestions. The caller's
     * adapter owns and closes it.
     */
    public Cursor querySuggestions(String query) {
        // Characters % and _ typed in the query also act as LIKE wildcards.
        String like = "%" + query + "%";
        return getReadableDatabase().query(TABLE, COLUMNS, MATCH, new String[]{like, like, like},
                null, null, "description");
    }

    /**
     * The stops of a "code,code," list in its order; codes not in the table are skipped.
     */
    public List<TrafficBusStopModel> parseStops(String pref) {
        List<TrafficBusStopModel> stops = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // split drops trailing empty strings, so "01012,01019," gives two codes; an empty piece
        // from ",," or a leading comma is skipped below.
        for (String code : pref.split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            // The limit of "1" keeps only the first row when a code was inserted more than once.
            Cursor cursor = db.query(TABLE, COLUMNS, "bus_stop_code = ?", new String[]{code},
                    null, null, null, "1");
            try {
                if (cursor.moveToFirst()) {
                    stops.add(toModel(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return stops;
    }

    // Reads a row in COLUMNS order.
    private static TrafficBusStopModel toModel(Cursor cursor) {
        TrafficBusStopModel stop = new TrafficBusStopModel();
        stop.setBusStopCode(cursor.getString(1));
        stop.setDescription(cursor.getString(2));
        stop.setRoadName(cursor.getString(3));
        // REAL columns come back as doubles, so the strings take Java's double form; for example,
        // 1.29684 gives "1.29684".
        stop.setLatitude(Double.toString(cursor.getDouble(4)));
        stop.setLongitude(Double.toString(cursor.getDouble(5)));
        return stop;
    }
}
