// Stand-in for Google Play services (a host program on the device that these machines lack):
// sends hits, here to android.util.Log since there is no analytics server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new LinkedHashMap<>(hit);
        if (screenName != null) {
            sent.put("screenName", screenName);
        }
        Log.i("Analytics", "hit " + sent);
    }
}
