/*
 * A lazy singleton: the first getInstance builds the queue, and every later call returns it,
 * whatever context it is given.
 */
package com.mileria.sinbus.helper;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, built on the application context so no screen is held.
 */
public class VolleyQueue {
    private static VolleyQueue instance;
    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized so that two threads never build two queues.
     */
    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // The queue runs the request on its own threads; replies come back through the request's
        // listeners.
        requestQueue.add(request);
    }
}
