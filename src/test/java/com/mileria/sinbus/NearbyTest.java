/*
 * Checks how nearby stops are found. With the map off the location fix drives the search, and with
 * it on the camera target does. The results fill the first page's list and, with the map on, the
 * stop markers. Tests wait on the main looper for rows or markers, and one holds AsyncTask work
 * back to run it after the activity is recreated.
 */
package com.mileria.sinbus;

import android.support.v7.widget.SearchView;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.mileria.sinbus.fragment.FragmentController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Nearby stops, the map's markers and the main list's tooltip. */
@RunWith(RobolectricTestRunner.class)
public class NearbyTest extends AppTestBase {

    @Test
    public void withTheMapOffTheFirstFixListsStopsWithin250Metres() {
        launch(false);
        assertEquals(View.GONE, activity.findViewById(R.id.mapFragmentLayout).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        idle();
        // Before any fix, the location button reports it and lists nothing.
        assertEquals("Cannot find your location. Please check device settings", snackbar());
        assertTrue(rows(0).isEmpty());

        // This fix is at stop 01012's position, as the search test's camera shows.
        fix(1.29684, 103.85253);
        idleUntil(() -> rows(0).size() == 3);
        // The three stops come back in this order, with 01012's name first.
        assertEquals(Arrays.asList("Hotel Grand Pacific", "Bras Basah Cplx", "St. Joseph's Ch"), rows(0));
        assertTrue(prefs.getBoolean("PREF_MAIN_TOOLTIP", false));

        // The location button lists them again after another search replaced them.
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("Airport", true);
        // The search leaves a single row, so the three rows after the button press come from the
        // button.
        idleUntil(() -> rows(0).size() == 1);
        activity.findViewById(R.id.fab).performClick();
        idleUntil(() -> rows(0).size() == 3);
    }

    /** Loads still running when a rotation detaches their fragments leave the old screen alone; the new one lists stops. */
    @Test
    public void loadsEndingAfterARotationAreDropped() {
        prefs.edit().putString("PREF_FAV", "01012,").commit();
        launch(true);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is held in tasks instead of running, so it can finish after the recreate.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ((FragmentController) activity.pagerFragments.get(0).getFragment()).reload();
        ((FragmentController) activity.pagerFragments.get(1).getFragment()).reload();
        controller.recreate();
        // A copy is walked so that a task queuing another does not change the list in use; reset
        // then restores the normal executor.
        new ArrayList<>(tasks).forEach(Runnable::run);
        ShadowPausedAsyncTask.reset();
        // The recreated activity replaces the old reference before the fix.
        activity = controller.get();
        fix(1.29684, 103.85253);
        idleUntil(() -> rows(0).size() == 3);
    }

    @Test
    public void withTheMapOnTheCameraTargetGivesStopsAndTheirMarkers() throws Exception {
        launch(true);
        fix(1.29684, 103.85253);
        idleUntil(() -> activity.busStopMarkers.size() == 3);
        assertEquals(new HashSet<>(Arrays.asList("01012", "01013", "01019")), activity.busStopMarkers.keySet());
        assertEquals(3, rows(0).size());
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(1.29684, camera.target.latitude, 1e-9);
        assertEquals(17f, camera.zoom, 0f);
        // The stops and the user's pin.
        assertEquals(4, ((List<?>) field(activity.map, "markers")).size());

        // A tap on a stop's marker shows that stop alone in the list.
        GoogleMap.OnMarkerClickListener tap = (GoogleMap.OnMarkerClickListener) field(activity.map, "markerClickListener");
        // The tap is consumed.
        assertTrue(tap.onMarkerClick(activity.busStopMarkers.get("01019")));
        idleUntil(() -> rows(0).size() == 1);
        assertEquals(Arrays.asList("Bras Basah Cplx"), rows(0));
        assertEquals("01019", activity.selectedBusStopCode);
        // A refresh timer runs for the one stop shown.
        assertNotNull(field(list(0).getAdapter(), "refreshTimer"));

        // Zoom 17 searches 255 m around the camera: only the stop over there.
        activity.moveCamera(1.29591, 103.85541, true, 17f);
        idleUntil(() -> activity.busStopMarkers.keySet().equals(new HashSet<>(Arrays.asList("01029"))));
        // The list follows the markers and holds that stop alone.
        assertEquals(Arrays.asList("Cosmic Insurance Bldg"), rows(0));
    }
}
