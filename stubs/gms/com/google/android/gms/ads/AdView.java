// Stand-in for Google Play services (a host program on the device that these machines lack):
// a banner slot. With no ad service, no ad is ever filled: the slot stays empty (no children,
// so it takes no room when its size wraps its content).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        // Nothing is requested or shown here, unlike the SDK.
        Log.i("Ads", "loadAd: no fill (no ad service on this device)");
    }
}
