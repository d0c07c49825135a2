/*
 * A base for Robolectric tests of MainActivity. Before each test, a local HTTP server answers each
 * path with a canned status and body and records the last request body for that path. launch
 * stores preferences and the five stops, grants location permission, then starts the activity. The
 * other helpers drive the main looper while Volley's threads work, feed GPS fixes, read the rows
 * and snackbar, build service JSON for answers and read private fields.
 */
package com.mileria.sinbus;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mileria.sinbus.helper.BookmarkParser;
import com.mileria.sinbus.helper.BusUtils;
import com.mileria.sinbus.helper.VolleyQueue;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the device would, with the test's own server on server_url's port.
 */
public abstract class AppTestBase {
    // code, description, road, latitude, longitude: three stops within 250 m of the first, one
    // 330 m away, one across the island.
    static final String[][] STOPS = {
            {"01012", "Hotel Grand Pacific", "Victoria St", "1.29684", "103.85253"},
            {"01013", "St. Joseph's Ch", "Victoria St", "1.29770", "103.85320"},
            {"01019", "Bras Basah Cplx", "Victoria St", "1.29698", "103.85302"},
            {"01029", "Cosmic Insurance Bldg", "Nth Bridge Rd", "1.29591", "103.85541"},
            {"95129", "Changi Airport Ter 3", "Airport Blvd", "1.35555", "103.98641"}};

    /** Server answers by path: {status, body}; the last request body by path. */
    static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    /**
     * Holds only the last body per path, because each request overwrites it.
     */
    static final Map<String, String> requests = new ConcurrentHashMap<>();
    /**
     * Static, so it is created once per test run and never stopped; later tests reuse it and only
     * the maps are cleared.
     */
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Cleared before each test, so one test's answers never serve another; a path with no
        // answer gets 404 with "[]".
        answers.clear();
        requests.clear();
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The body is read before answering, and a GET records an empty string.
                requests.put(path, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String[] answer = answers.getOrDefault(path, new String[]{"404", "[]"});
                byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.start();
        }
        // The GPS provider is enabled so that simulated fixes reach the app's listeners.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts the app with the stops in its table and the permission granted; unless a test set another app version, they count as downloaded. */
    MainActivity launch(boolean mapOn) {
        if (!prefs.contains("PREF_APP_VERSION")) {
            // Written only when absent, so a value a test stored earlier survives.
            prefs.edit().putInt("PREF_APP_VERSION", BusUtils.getVersionCode(app)).commit();
        }
        prefs.edit().putBoolean("PREF_MAP_ENABLED", mapOn).commit();
        // Each call inserts all five stops again; calling launch twice in one test gives duplicate
        // rows.
        BookmarkParser parser = new BookmarkParser(app);
        for (String[] stop : STOPS) {
            ContentValues values = new ContentValues();
            values.put("bus_stop_code", stop[0]);
            values.put("description", stop[1]);
            values.put("road_name", stop[2]);
            // Coordinates go in as text; the REAL column affinity stores them as numbers, which
            // the box query compares.
            values.put("latitude", stop[3]);
            values.put("longitude", stop[4]);
            parser.insertBusStop(values);
        }
        // Granted before start, so the activity has the permission from creation.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return start();
    }

    MainActivity start() {
        // setup takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets posted work and the first requests settle before the test looks.
        idle();
        return activity;
    }

    void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        // The idle lets the location listeners run on the main looper.
        idle();
    }

    /** Runs the main looper, with its clock, until the condition holds; background work goes on meanwhile. */
    static void idleUntil(BooleanSupplier condition) {
        // A 10 s real-time limit; each idle pass advances the looper clock 500 ms and sleeps about
        // 50 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
        }
    }

    /**
     * Rebinds a page's holders, which its adapter must list once each, then opens the first row
     * and rebinds it to the second stop before the reply comes: the reply must leave it empty.
     */
    @SuppressWarnings("unchecked")
    void reboundRowIgnoresItsOldStopsReply(int page, String holdersField) throws Exception {
        RecyclerView list = list(page);
        // Rebinds every visible row, which must not add a second entry per holder.
        list.getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(list.getChildCount(), ((List<?>) field(list.getAdapter(), holdersField)).size());

        // The click opens row 0 and starts its arrivals request.
        row(page, 0).findViewById(R.id.mainLayout).performClick();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 1);
        RequestQueue queue = (RequestQueue) field(VolleyQueue.getInstance(app), "requestQueue");
        // Atomic, so idleUntil reads the flag correctly whichever thread sets it.
        AtomicBoolean replied = new AtomicBoolean();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                replied.set(true);
            }
        };
        queue.addRequestEventListener(listener);
        idleUntil(replied::get);
        // Removed so the listener does not outlive this check on the shared queue.
        queue.removeRequestEventListener(listener);
        // The first stop's reply must not add service rows to the holder that now shows the second
        // stop.
        assertEquals(0, ((ViewGroup) holder.itemView.findViewById(R.id.busLayout)).getChildCount());
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            // Five passes of 100 ms looper time with 10 ms real sleeps, so results that Volley
            // posts from its threads run between passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    RecyclerView list(int page) {
        // The fragment's view must already be created, or getView returns null.
        return (RecyclerView) activity.pagerFragments.get(page).getFragment().getView().findViewById(R.id.recycler_view);
    }

    /** The titles of the rows shown on a page. */
    List<String> rows(int page) {
        RecyclerView list = list(page);
        List<String> titles = new ArrayList<>();
        // Only attached children are read, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleText)).getText().toString());
        }
        return titles;
    }

    View row(int page, int position) {
        return list(page).getChildAt(position);
    }

    String snackbar() {
        TextView text = (TextView) activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is showing.
        return text == null ? null : text.getText().toString();
    }

    static void answer(String path, int status, String body) {
        answers.put(path, new String[]{Integer.toString(status), body});
    }

    /** One service in the server's form; minutes of -1 give no bus. */
    static String service(String no, String status, String latitude, String load, int... minutes) {
        StringBuilder json = new StringBuilder("{\"ServiceNo\":\"" + no + "\",\"Status\":\"" + status + "\"");
        String[] keys = {"NextBus", "SubsequentBus", "SubsequentBus3"};
        for (int i = 0; i < 3; i++) {
            // Arrival is now in UTC+8 plus the minutes plus 30 s, so formatArrival shows exactly
            // the minutes: 3 shows "3" and 0 shows "Arr"; minutes needs three entries, or this
            // throws.
            String eta = minutes[i] < 0 ? "" : OffsetDateTime.now(ZoneOffset.ofHours(8)).plusMinutes(minutes[i])
                    .plusSeconds(30).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            json.append(",\"").append(keys[i]).append("\":{\"EstimatedArrival\":\"").append(eta)
                    .append("\",\"Latitude\":\"").append(latitude).append("\",\"Longitude\":\"")
                    .append("0".equals(latitude) ? "0" : "103.8541").append("\",\"Load\":\"").append(load)
                    .append("\",\"Feature\":\"").append(i == 0 ? "WAB" : "").append("\"}");
        }
        return json.append("}").toString();
    }

    /** A private field of the app or a stand-in, read as the user's tap would reach it. */
    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class, not its superclasses, and throws
        // NoSuchFieldException when the name is not declared there.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
