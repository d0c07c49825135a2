/*
 * Checks a nearby stop's arrival rows end to end. Each test registers the services reply, launches
 * with or without the map and gives a location fix. It then waits on the main looper until the
 * expected rows appear, and taps and reads the views and shared preferences. openFirstStop is the
 * common path that opens the first stop's service rows. services builds the reply afresh on each
 * call, so its minutes count from the moment of the call.
 */
package com.mileria.sinbus;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A stop's arrivals, the reminder with the bus on the map, its notifications and the service tooltip. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest extends AppTestBase {
    static final String BUSSVC = "/rest/sinbus/bussvc";
    /** Made when asked, so the minutes count from now. */
    static String services() {
        return "[" + service("7", "In Operation", "1.2975", "Seats Available", 3, 12, -1) + ","
                + service("14", "In Operation", "0", "Limited Standing", 0, 9, 20) + ","
                + service("36", "Not In Operation", "", "", -1, -1, -1) + "]";
    }

    /** Opens the first nearby stop's row and returns its service rows. */
    LinearLayout openFirstStop(boolean mapOn) {
        // The reply is set up before launch so it is in place when the row is tapped.
        answer(BUSSVC, 200, services());
        launch(mapOn);
        fix(1.29684, 103.85253);
        idleUntil(() -> rows(0).size() == 3);
        row(0, 0).findViewById(R.id.mainLayout).performClick();
        LinearLayout buses = (LinearLayout) row(0, 0).findViewById(R.id.busLayout);
        // Three services are answered but only two rows are awaited: service 36, not in operation,
        // gets no row, and the tests rely on index 0 being 7 and index 1 being 14.
        idleUntil(() -> buses.getVisibility() == View.VISIBLE && buses.getChildCount() == 2);
        return buses;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aTapOnAStopShowsItsServicesAndASecondTapHidesThem() {
        LinearLayout buses = openFirstStop(false);
        // The request body names the stop code of the first row, 01012.
        assertEquals("{\"BusStopCode\":\"01012\"}", requests.get(BUSSVC));
        View first = buses.getChildAt(0);
        assertEquals("7", text(first, R.id.busSvcNo));
        // The timings 3, 12 and -1 given to service 7 show as "3", "12" and empty text.
        assertEquals("3", text(first, R.id.firstTimingText));
        assertEquals("12", text(first, R.id.secondTimingText));
        assertEquals("", text(first, R.id.thirdTimingText));
        assertEquals(ContextCompat.getColor(app, R.color.load_seats), ((TextView) first.findViewById(R.id.firstTimingText)).getCurrentTextColor());
        assertEquals(View.VISIBLE, first.findViewById(R.id.wabImg1).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.wabImg2).getVisibility());
        View second = buses.getChildAt(1);
        // Service 14's timing of 0 shows as "Arr" rather than a number.
        assertEquals("Arr", text(second, R.id.firstTimingText));
        assertEquals(ContextCompat.getColor(app, R.color.load_limited), ((TextView) second.findViewById(R.id.firstTimingText)).getCurrentTextColor());
        assertTrue(prefs.getBoolean("PREF_MAIN_BUSSVC_TOOLTIP", false));

        // The refresh icon asks again; a server error is told and stops it.
        answer(BUSSVC, 500, "[]");
        requests.clear();
        View refresh = row(0, 0).findViewById(R.id.refreshImg);
        refresh.performClick();
        idleUntil(() -> "Please try again".equals(snackbar()));
        assertTrue(requests.containsKey(BUSSVC));
        // The refresh icon stays hidden after the failed reply.
        assertEquals(View.GONE, refresh.getVisibility());

        row(0, 0).findViewById(R.id.mainLayout).performClick();
        idleUntil(() -> buses.getVisibility() == View.GONE);

        // With no active network, the tap only reports no internet in the snackbar.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(0, 0).findViewById(R.id.mainLayout).performClick();
        idle();
        assertEquals(app.getString(R.string.no_internet), snackbar());
    }

    @Test
    public void aReboundRowIsListedOnceAndIgnoresTheReplyForItsOldStop() throws Exception {
        answer(BUSSVC, 200, services());
        launch(false);
        fix(1.29684, 103.85253);
        idleUntil(() -> rows(0).size() == 3);
        // The rows' refresh runs again once the stops are shown.
        assertNotNull(field(list(0).getAdapter(), "refreshTimer"));
        // The shared check gets the list's page and the name of its adapter's holder field, here
        // viewHolders.
        reboundRowIgnoresItsOldStopsReply(0, "viewHolders");
    }

    @Test
    public void aTapOnAServiceTogglesItsReminderAndShowsTheBus() {
        LinearLayout buses = openFirstStop(true);
        buses.getChildAt(0).performClick();
        idle();
        // The reminder is kept as the stop code and service number joined by a bar.
        assertEquals("01012|7", prefs.getString("PREF_BUS_NOTI", null));
        assertEquals(View.VISIBLE, buses.getChildAt(0).findViewById(R.id.reminderImg).getVisibility());
        assertTrue(activity.sinNexMarkers.containsKey("7"));
        CameraPosition camera = activity.map.getCameraPosition();
        // The camera moves to the bus position 1.2975 that service 7 carried, at zoom 15.
        assertEquals(1.2975, camera.target.latitude, 1e-9);
        assertEquals(15f, camera.zoom, 0f);

        buses.getChildAt(0).performClick();
        idle();
        assertFalse(prefs.contains("PREF_BUS_NOTI"));
        // The icon is INVISIBLE rather than GONE, so the row keeps its layout when the icon hides.
        assertEquals(View.INVISIBLE, buses.getChildAt(0).findViewById(R.id.reminderImg).getVisibility());

        // Service 14 is arriving, which ends its reminder at once, and its bus has no position.
        buses.getChildAt(1).performClick();
        idle();
        assertFalse(prefs.contains("PREF_BUS_NOTI"));
        assertEquals("Bus location not available", snackbar());
    }

    @Test
    public void aReminderNotifiesWhilePausedUntilResumed() throws Exception {
        answer(BUSSVC, 200, services());
        launch(false);
        // The reminder is written straight into preferences for stop 01012 and service 7, so
        // pausing alone must start the arrival check.
        prefs.edit().putString("PREF_BUS_NOTI", "01012|7").commit();
        controller.pause();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> shadowOf(manager).size() == 1);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // The 3 in the text is service 7's first timing from services().
        assertEquals("Bus 7 arrives in 3 min", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        controller.resume();
        // Resuming ends the reminder and clears the activity's timer, so nothing is left to
        // notify.
        assertFalse(prefs.contains("PREF_BUS_NOTI"));
        assertNull(field(activity, "timer"));
    }
}
