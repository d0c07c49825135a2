/*
 * Runs the app once under Robolectric so a person can look at the result; it asserts nothing. One
 * test method sets up the device and builds the activity. It then pumps the main looper while
 * polling preferences, and finally dumps the visible texts and a drawn bitmap. printTexts walks
 * the view tree recursively.
 */
package com.mileria.sinbus;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the app is hosted by Robolectric here, so this does the device's part and no
 * more. It grants the location permission, turns GPS on, starts MainActivity, gives a location fix
 * (-Dsinbus.lat / -Dsinbus.lng, by default a stop of the server stand-in), lets the main looper run
 * while the app connects, downloads the stops and lists those nearby, then prints the screen's
 * texts and writes a picture of it to target/sinbus-screen.png. Its name matches no test pattern,
 * so the test run leaves it out; README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class SinBusStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setup() takes the activity through create, start and resume, so the app's own start work
        // begins here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(System.getProperty("sinbus.lat", "1.30478")));
        fix.setLongitude(Double.parseDouble(System.getProperty("sinbus.lng", "103.83238")));
        fix.setTime(System.currentTimeMillis());

        // The wait always runs to the deadline with no early exit, so the app gets the whole span
        // to finish its work.
        long deadline = System.currentTimeMillis() + 20000;
        boolean located = false;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // PREF_BUSSTOP_VERSION appearing marks the stops as stored; the fix is given only
            // then, and only once, so the nearby search has stops to find.
            if (!located && PreferenceManager.getDefaultSharedPreferences(app).contains("PREF_BUSSTOP_VERSION")) {
                shadowOf(locationManager).simulateLocation(fix);
                located = true;
                // After the fix, the deadline is reset to 3 seconds from now to let the nearby
                // list load.
                deadline = System.currentTimeMillis() + 3000;
            }
            // The sleep lets background threads progress between idles of the main looper.
            Thread.sleep(20);
        }
        if (!located) {
            System.out.println("No bus stops from the server: is the server stand-in running?");
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getString(R.string.app_name) + " ---");
        printTexts(screen);
        // Drawing real pixels relies on the native graphics mode set on the class; the screen size
        // comes from the qualifiers.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist or the
        // stream throws.
        try (FileOutputStream out = new FileOutputStream("target/sinbus-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("--- picture: target/sinbus-screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
