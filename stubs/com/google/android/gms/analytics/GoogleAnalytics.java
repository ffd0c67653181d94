/*
 * Stand-in for Google Analytics (not served by any registry): no network. Trackers are configured
 * from the app's tracker XML resource and log each hit locally (see Tracker).
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * A tracker configured by the XML resource configResId (its string ga_trackingId).
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(Tracker.readTrackingId(context, configResId));
    }
}
