/*
 * Robolectric tests of BusUtils helpers and of the Volley request path. They cover arrival text
 * from an ISO-8601 time, the stored bus-notification key, the text colour for each bus load, and a
 * JsonArrayRequest sent through VolleyQueue. inSeconds builds arrival times relative to now in
 * UTC+8, so the checks hold whenever they run. The network test starts a JDK HttpServer on a free
 * local port and pumps the main looper until Volley delivers the parsed array.
 */
package com.mileria.sinbus.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.android.volley.Request;
import com.mileria.sinbus.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * The Robolectric application, used for resources, preferences and the request queue.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // An arrival time in the server's form, e.g. 2024-05-01T10:05:30+08:00.
    private static String inSeconds(long seconds) {
        // XXX prints the offset as +08:00; a negative count of seconds gives a time in the past.
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).plusSeconds(seconds)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    @Test
    public void formatArrivalGivesMinutesArrOrNothing() {
        // 330 s falls in the middle of a minute, so the few milliseconds the test takes to run
        // can't move the answer off "5".
        assertEquals("5", BusUtils.formatArrival(inSeconds(330), context));
        // 30 s ahead and 90 s overdue both show "Arr": a bus less than a minute away or already
        // late counts as arriving.
        assertEquals("Arr", BusUtils.formatArrival(inSeconds(30), context));
        assertEquals("Arr", BusUtils.formatArrival(inSeconds(-90), context));
        // An empty time gives an empty string rather than an exception.
        assertEquals("", BusUtils.formatArrival("", context));
    }

    @Test
    public void busNotificationIsSetOnlyForItsStopAndService() {
        assertFalse(BusUtils.isBusNotificationSet(context, "01012", "12"));
        // The stored form is the stop code and the service joined by '|'.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("PREF_BUS_NOTI", "01012|12").commit();
        assertTrue(BusUtils.isBusNotificationSet(context, "01012", "12"));
        // "123" starts with "12", so a match must compare the whole service and not a prefix; the
        // next line does the same for the stop code.
        assertFalse(BusUtils.isBusNotificationSet(context, "01012", "123"));
        assertFalse(BusUtils.isBusNotificationSet(context, "01013", "12"));
    }

    @Test
    public void eachLoadHasItsOwnColour() {
        TextView text = new TextView(context);
        String[] loads = {"Seats Available", "Standing Available", "Limited Standing"};
        int[] colours = {R.color.load_seats, R.color.load_standing, R.color.load_limited};
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < loads.length; i++) {
            BusUtils.setLoadColor(loads[i], text);
            assertEquals(ContextCompat.getColor(context, colours[i]), text.getCurrentTextColor());
            seen.add(text.getCurrentTextColor());
        }
        // An empty load must give a colour different from all three load colours.
        BusUtils.setLoadColor("", text);
        assertFalse(seen.contains(text.getCurrentTextColor()));
        // Three distinct colours, so no two loads share one.
        assertEquals(3, seen.size());
    }

    @Test
    public void jsonArrayRequestPostsItsBodyAndParsesAnArray() throws Exception {
        // The server's handler writes the method into received[0] and the body into received[1].
        final String[] received = new String[2];
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bussvc", exchange -> {
            received[0] = exchange.getRequestMethod();
            received[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = "[{\"ServiceNo\":\"12\"},{\"ServiceNo\":\"14\"}]".getBytes(StandardCharsets.UTF_8);
            // The exact length is sent, so the client knows where the body ends.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            final JSONArray[] result = new JSONArray[1];
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bussvc";
            VolleyQueue.getInstance(context).addToRequestQueue(new JsonArrayRequest(Request.Method.POST, url,
                    new JSONObject().put("BusStopCode", "01012"),
                    response -> result[0] = response, error -> fail(error.toString())));
            // Volley delivers on the main looper, which Robolectric runs only when idled. The loop
            // waits up to 10 s, idling every 10 ms; on a timeout result[0] stays null and the
            // length check throws.
            long deadline = System.currentTimeMillis() + 10000;
            while (result[0] == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertEquals("POST", received[0]);
            assertEquals("01012", new JSONObject(received[1]).getString("BusStopCode"));
            assertEquals(2, result[0].length());
            assertEquals("14", result[0].getJSONObject(1).getString("ServiceNo"));
        } finally {
            // Stops at once, with no grace period, even when an assertion failed.
            server.stop(0);
        }
    }
}
