/*
 * Robolectric tests of BookmarkParser's bus-stop table: nearby search by radius, text search over
 * code, description and road, the suggestion cursor's columns, parsing a comma-separated list of
 * codes, and counting and deleting. setUp inserts five stops out of code order. All share one
 * longitude, so each distance depends on latitude alone, and any result order the parser produces
 * can be told apart from insertion order. tearDown closes the parser after each test.
 */
package com.mileria.sinbus.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.mileria.sinbus.model.TrafficBusStopModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkParserTest {
    private BookmarkParser parser;

    @Before
    public void setUp() {
        parser = new BookmarkParser(RuntimeEnvironment.getApplication());
        // North of 1.3000,103.8000 by about 259 m, 0 m, 239 m, 100 m; the last is far away.
        add("04", "Outside Stop", "Hill Rd", "1.30234");
        add("01", "Hotel Grand", "Victoria St", "1.3");
        add("03", "Edge Stop", "Hill Rd", "1.30216");
        add("02", "Near Stop", "Hill Rd", "1.3009");
        // 1.4 is 0.1° or about 11 km north, outside every radius used here.
        add("05", "Far Victoria Terminal", "Coast Rd", "1.4");
    }

    @After
    public void tearDown() {
        parser.close();
    }

    /**
     * Coordinates go in as strings; the tests read them back as a string through getLatitude and
     * as a double through the cursor.
     */
    private void add(String code, String description, String road, String lat) {
        ContentValues values = new ContentValues();
        values.put("bus_stop_code", code);
        values.put("description", description);
        values.put("road_name", road);
        values.put("latitude", lat);
        values.put("longitude", "103.8");
        parser.insertBusStop(values);
    }

    private static List<String> codes(List<TrafficBusStopModel> stops) {
        List<String> codes = new ArrayList<>();
        for (TrafficBusStopModel stop : stops) {
            codes.add(stop.getBusStopCode());
        }
        return codes;
    }

    @Test
    public void nearbyStopsAreWithinTheRadiusNearestFirst() {
        // From 1.3000 with 250 m: 01 (0 m), 02 (100 m) and 03 (239 m) are inside and 04 (259 m) is
        // outside, returned nearest first.
        List<TrafficBusStopModel> stops = parser.findNearbyBusStops(1.3, 103.8, 250f);
        assertEquals(Arrays.asList("01", "02", "03"), codes(stops));
        assertEquals("Near Stop", stops.get(1).getDescription());
        assertEquals(1.3009, Double.parseDouble(stops.get(1).getLatitude()), 1e-9);
        // From 1.3018 with 120 m: 03 is about 40 m away, 04 about 60 m and 02 about 100 m, while
        // 01 at about 200 m is dropped.
        assertEquals(Arrays.asList("03", "04", "02"), codes(parser.findNearbyBusStops(1.3018, 103.8, 120f)));
    }

    @Test
    public void searchMatchesCodeDescriptionAndRoad() {
        // "hill" must match "Hill Rd" regardless of case; the expected orders match sorting by
        // description: Edge, Near, Outside here, and Far before Hotel below.
        assertEquals(Arrays.asList("03", "02", "04"), codes(parser.findBusStops("hill")));
        // "victoria" hits the description of 05 and the road of 01, so both fields are searched.
        assertEquals(Arrays.asList("05", "01"), codes(parser.findBusStops("victoria")));
        assertEquals(Arrays.asList("04"), codes(parser.findBusStops("04")));
        assertTrue(parser.findBusStops("nowhere").isEmpty());

        // The loop below includes _id, which Android's CursorAdapter needs for suggestion lists.
        Cursor cursor = parser.querySuggestions("grand");
        assertEquals(1, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        for (String column : new String[]{"_id", "bus_stop_code", "description", "road_name", "latitude", "longitude"}) {
            assertTrue(column, cursor.getColumnIndex(column) >= 0);
        }
        assertEquals("01", cursor.getString(cursor.getColumnIndex("bus_stop_code")));
        // Read back with getDouble even though it was inserted as the string "103.8".
        assertEquals(103.8, cursor.getDouble(cursor.getColumnIndex("longitude")), 1e-9);
        // The caller owns the cursor and must close it.
        cursor.close();
    }

    @Test
    public void parseStopsKeepsOrderAndSkipsUnknownCodes() {
        // 99 has no stop and is skipped, the trailing comma adds nothing, and the order follows
        // the input rather than the codes.
        assertEquals(Arrays.asList("03", "01"), codes(parser.parseStops("03,99,01,")));
    }

    @Test
    public void countFollowsDelete() {
        // Five rows from setUp.
        assertEquals(5, parser.countBusStops());
        parser.deleteAllBusStops();
        assertEquals(0, parser.countBusStops());
        // After the delete, the nearby search also finds nothing, so both read the same table.
        assertTrue(parser.findNearbyBusStops(1.3, 103.8, 250f).isEmpty());
    }
}
