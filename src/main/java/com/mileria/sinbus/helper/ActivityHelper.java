/*
 * Locks every screen that calls init to portrait; the class keeps no state and is never
 * instantiated.
 */
package com.mileria.sinbus.helper;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Per-screen set-up, called right after setContentView.
 */
public class ActivityHelper {
    /**
     * The class is used only through its static method.
     */
    private ActivityHelper() {
    }

    public static void init(Activity activity) {
        // The layouts are made for portrait only.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
