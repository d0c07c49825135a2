// Stand-in for Google Play services (a host program on the device that these machines lack):
// the ad service's start-up. There is no ad service here, so it only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "initialize " + applicationId + ": no ad service on this device");
    }
}
