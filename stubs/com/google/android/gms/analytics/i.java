/*
 * Stand-in for Google Analytics' timing hit builder (not served by any registry): b category,
 * a(long) the time in milliseconds, a(String) the timed variable, a() builds the hit for
 * Tracker.a(Map).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class i {
    private final Map<String, String> hit = new HashMap<String, String>();

    public i() {
        hit.put("hitType", "timing");
    }

    public i b(String category) {
        hit.put("category", category);
        return this;
    }

    public i a(long millis) {
        hit.put("value", String.valueOf(millis));
        return this;
    }

    public i a(String variable) {
        hit.put("variable", variable);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
