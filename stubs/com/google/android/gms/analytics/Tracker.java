/*
 * Stand-in for Google Analytics' tracker (not served by any registry): no network. a(Map) logs
 * the hit, tagged with the tracking id read from the tracker XML resource.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Sends one hit built by f or i: here it is written to the log.
     */
    public void a(Map<String, String> hit) {
        Log.i(TAG, trackingId + " " + hit);
    }

    /**
     * The text of the &lt;string name="ga_trackingId"&gt; element of the XML resource, or null.
     */
    static String readTrackingId(Context context, int configResId) {
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            boolean inId = false;
            for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type == XmlPullParser.START_TAG) {
                    inId = "string".equals(parser.getName())
                            && "ga_trackingId".equals(parser.getAttributeValue(null, "name"));
                } else if (type == XmlPullParser.TEXT && inId) {
                    return parser.getText().trim();
                } else if (type == XmlPullParser.END_TAG) {
                    inId = false;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "tracker config " + configResId, e);
        } finally {
            parser.close();
        }
        return null;
    }
}
