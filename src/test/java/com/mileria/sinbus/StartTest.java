package com.mileria.sinbus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;

import com.mileria.sinbus.helper.CustomTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the location settings, the map toggle, tracking and ads. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsTheMainScreenAndAsksForLocation() {
        start();
        assertTrue(activity.findViewById(R.id.searchView) instanceof SearchView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapFragmentLayout).getVisibility());
        assertNotNull(activity.findViewById(R.id.mapImg));
        assertNotNull(activity.findViewById(R.id.fab));
        assertNotNull(activity.findViewById(R.id.adView));
        // Tab count and pager page count are both asserted as 2, so adding a page means changing
        // both checks.
        assertEquals(2, ((CustomTabHost) activity.findViewById(R.id.materialTabHost)).getChildCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        // The default passed is false, so a missing key fails this check just as a stored false
        // would.
        assertTrue(prefs.getBoolean("PREF_MAP_ENABLED", false));

        // The launch must already have asked for fine location with request code 1, and
        // answerPermission replies with that same code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

        // Denied: the user is told and asked again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // With rationale set to true, a denial must show the snackbar and lead to a fresh request.
        answerPermission(PackageManager.PERMISSION_DENIED);
        idle();
        assertEquals("We need your location for nearby feature :(", snackbar());
        // No GPS request yet: updates must not start while the permission is refused.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        // A different request object with code 1 shows that the app asked again rather than
        // keeping the first request.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denied for good: the user is not asked again.
        request = shadowOf(activity).getLastRequestedPermission();
        // Rationale false after a denial is how Android marks "don't ask again", so the app must
        // stay quiet.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        idle();
        // assertSame: the last request is still the one captured before this answer, so no new
        // request was made.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // Granted: the settings are checked and, being satisfied, location updates start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // grantPermissions is needed because the answer alone does not change what
        // checkSelfPermission returns under Robolectric.
        answerPermission(PackageManager.PERMISSION_GRANTED);
        idle();
        // The settings check runs between the grant and the updates and is posted to the main
        // looper, hence the idle() above.
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    /** The user's answer, as the system hands it back to the activity. */
    void answerPermission(int result) {
        // The extras use the names Activity reads when it dispatches permission results: one
        // permission with one result.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.ACCESS_FINE_LOCATION})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // The "@android:requestPermissions:" prefix makes Activity route this to
        // onRequestPermissionsResult; code 1 must match the app's request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_OK, answer);
    }

    @Test
    public void locationTurnedOffOpensItsSettingsAndTheResultStartsUpdates() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch(false);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult later finds this request code from the same intent, which lets the result
        // reach the app.
        assertEquals(10001, settings.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertFalse(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // Paused, the app stops listening.
        controller.pause();
        // Empty after pause: the listener was taken off the GPS provider.
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void screensAreTrackedAndTheBannerStaysEmpty() {
        launch(false);
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.contains("SIN Bus Main Screen")));
        assertTrue(ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.contains("no fill")));
        assertEquals(0, ((android.view.ViewGroup) activity.findViewById(R.id.adView)).getChildCount());
    }

    @Test
    public void theMapToggleHidesAndShowsThePane() {
        launch(true);
        ImageView toggle = (ImageView) activity.findViewById(R.id.mapImg);
        View plate = activity.findViewById(R.id.search_plate);
        toggle.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.mapFragmentLayout).getVisibility());
        // getCreatedFromResId gives the resource the drawable was loaded from, which shows which
        // icon is on the toggle.
        assertEquals(R.drawable.ic_map, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(Color.WHITE, ((ColorDrawable) plate.getBackground()).getColor());
        // The default true is the opposite of the expected value, so a missing key fails the
        // check.
        assertFalse(prefs.getBoolean("PREF_MAP_ENABLED", true));

        // A second click must restore every state, which shows the toggle flips each time rather
        // than only hiding.
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapFragmentLayout).getVisibility());
        assertEquals(R.drawable.ic_map_enabled, shadowOf(toggle.getDrawable()).getCreatedFromResId());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) plate.getBackground()).getColor());
        assertTrue(prefs.getBoolean("PREF_MAP_ENABLED", false));
    }
}
