/*
 * Holds a single Volley RequestQueue for the process, created on the first getInstance call. Later
 * calls ignore their Context and return the same instance, and addToRequestQueue passes requests
 * to that queue.
 */
package net.lanvivik.tropicalimentos.util;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class NetApi {
    private static NetApi instance;
    private final RequestQueue requestQueue;

    private NetApi(Context context) {
        // Built from the application context, so the queue does not keep the caller's Context.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * synchronized stops two first callers from each building their own queue.
     */
    public static synchronized NetApi getInstance(Context context) {
        if (instance == null) {
            instance = new NetApi(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }
}
