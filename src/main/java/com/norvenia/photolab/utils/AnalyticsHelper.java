/*
 * Creates Google Analytics trackers configured from an XML resource and maps numeric category ids
 * to readable labels for reporting.
 */
package com.norvenia.photolab.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.norvenia.ghongay.R;

public class AnalyticsHelper {

    public static Tracker getTracker(Context context) {
        return GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_tracker);
    }

    /**
     * Three fixed ids get names; any other id falls back to a numbered label, so 42 becomes
     * "CATEGORY#42".
     */
    public static String getCategoryName(int id) {
        switch (id) {
            case 10001:
                return "POPULAR";
            case 10002:
                return "FAVORITES";
            case 10003:
                return "SEASONAL";
        }
        return "CATEGORY#" + id;
    }

}
