/*
 * Application object that stores itself in a static field during onCreate, so getInstance returns
 * null before the framework creates it. It lazily builds one Volley request queue on the
 * application context and an image loader on top of that queue with an LRU bitmap cache. It also
 * forwards screen names to the Firebase tracker and reads the stored push token.
 */
package com.lorrotec.d2h.application;

import android.app.Application;
import android.content.Intent;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.lorrotec.d2h.firebase.FirebaseTracker;
import com.lorrotec.d2h.firebase.RegistrationIntentService;
import com.lorrotec.d2h.utils.AppSharedPrefrence;
import com.lorrotec.d2h.utils.LruBitmapCache;

public class NexgTvApplication extends Application {

    private static NexgTvApplication mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized NexgTvApplication getInstance() {
        return mInstance;
    }

    /**
     * Synchronized so two threads asking at the same moment cannot create two queues; using the
     * application context keeps the queue from holding on to an activity.
     */
    public synchronized RequestQueue getRequestQueue() {
        if (mRequestQueue == null)
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Created on first use and built on the one shared queue, so image loads and API calls go
        // through the same queue.
        if (mImageLoader == null)
            mImageLoader = new ImageLoader(getRequestQueue(), new LruBitmapCache());
        return mImageLoader;
    }

    public void startNewGAStack(String screenName) {
        FirebaseTracker tracker = FirebaseTracker.getInstance(this);
        // The tracker may come back null, and the screen view is then skipped.
        if (tracker != null)
            tracker.trackScreenView(screenName);
    }

    /**
     * The stored push token, or "" while none is stored; then the registration service is started
     * to fetch one and send it to the server.
     */
    public String getDeviceTokenForPush() {
        String token = AppSharedPrefrence.getString(this, AppSharedPrefrence.PREF_KEY.DEVICE_TOKEN);
        // Each call that finds no stored token starts the service again, until a token has been
        // saved.
        if (token == null) {
            startService(new Intent(this, RegistrationIntentService.class));
            return "";
        }
        return token;
    }
}
