/*
 * Checks the stop download that launch starts when PREF_APP_VERSION differs. The version reply is
 * compared with PREF_BUSSTOP_VERSION, and a newer one downloads and replaces the stored stops
 * behind a progress dialog; either way the app version is then recorded. Each test seeds
 * preferences before launch, answers the two paths and waits until the preferences show the
 * outcome.
 */
package com.mileria.sinbus;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.mileria.sinbus.helper.BookmarkParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bus stop download when the app's version changed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTestBase {
    static final String VERSION = "/rest/sinbus/busstop/version";
    static final String DOWNLOAD = "/rest/sinbus/busstop/download";

    @Test
    public void aNewStopVersionReplacesEveryStop() {
        answer(VERSION, 200, "{\"bus_stop_version\":3,\"bus_stop_update_pw\":\"secret\"}");
        answer(DOWNLOAD, 200, "[{\"BusStopCode\":\"02049\",\"RoadName\":\"Raffles Ave\",\"Description\":\"Suntec Twr Two\","
                + "\"Latitude\":\"1.29339\",\"Longitude\":\"103.85776\"},{\"BusStopCode\":\"04167\",\"RoadName\":\"Bras Basah Rd\","
                + "\"Description\":\"SMU\",\"Latitude\":\"1.29635\",\"Longitude\":\"103.85064\"}]");
        // Stored stop version 2 against the reply's 3 makes a download due; app version 0 makes
        // the check run.
        prefs.edit().putInt("PREF_APP_VERSION", 0).putInt("PREF_BUSSTOP_VERSION", 2).commit();
        launch(false);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Updating bus stops...", shadowOf(dialog).getMessage().toString());

        idleUntil(() -> prefs.getInt("PREF_BUSSTOP_VERSION", 0) == 3);
        // The download request carries back the bus_stop_update_pw value from the version reply
        // and nothing else.
        assertEquals("{\"bus_stop_update_pw\":\"secret\"}", requests.get(DOWNLOAD));
        // The two downloaded stops replace every stop stored before.
        assertEquals(2, new BookmarkParser(app).countBusStops());
        assertEquals(1, prefs.getInt("PREF_APP_VERSION", 0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theSameStopVersionOnlyRecordsTheAppVersion() {
        answer(VERSION, 200, "{\"bus_stop_version\":3,\"bus_stop_update_pw\":\"secret\"}");
        // Equal stop versions, 3 and 3, skip the download.
        prefs.edit().putInt("PREF_APP_VERSION", 0).putInt("PREF_BUSSTOP_VERSION", 3).commit();
        launch(false);
        idleUntil(() -> prefs.getInt("PREF_APP_VERSION", 0) == 1);
        assertFalse(requests.containsKey(DOWNLOAD));
        // STOPS.length still holds, so the stored stops are untouched.
        assertEquals(STOPS.length, new BookmarkParser(app).countBusStops());
    }

    @Test
    public void withoutNetworkTheUserIsToldAndNothingIsAsked() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        prefs.edit().putInt("PREF_APP_VERSION", 0).commit();
        launch(false);
        assertEquals(app.getString(R.string.no_internet), snackbar());
        assertTrue(requests.isEmpty());
        // No dialog is left showing after the missing network is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFailedOrEmptyDownloadEndsTheProgress() {
        answer(VERSION, 200, "{\"bus_stop_version\":3,\"bus_stop_update_pw\":\"secret\"}");
        answer(DOWNLOAD, 500, "[]");
        prefs.edit().putInt("PREF_APP_VERSION", 0).commit();
        launch(false);
        // A 500 reply to the download also closes the dialog.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());

        answer(DOWNLOAD, 200, "[]");
        // A second start with an empty list ends the progress too, but it neither records the new
        // stop version nor empties the stops.
        start();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, prefs.getInt("PREF_BUSSTOP_VERSION", 0));
        assertEquals(STOPS.length, new BookmarkParser(app).countBusStops());
    }
}
