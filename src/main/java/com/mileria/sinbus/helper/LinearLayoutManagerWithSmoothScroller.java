/*
 * Adds nothing to LinearLayoutManager; this constructor lays rows out vertically and not reversed.
 */
package com.mileria.sinbus.helper;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the stop lists.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {
    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context);
    }
}
