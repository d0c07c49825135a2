// Stand-in for Google Play services (a host program on the device that these machines lack):
// gives out trackers. There is no analytics server, so trackers write their hits to the log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private GoogleAnalytics() {
    }

    public static GoogleAnalytics getInstance(Context context) {
        // A new object on every call; the real method returns one shared instance.
        return new GoogleAnalytics();
    }

    /** configResId names the tracker's settings (an xml resource); the log has no use for them. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
