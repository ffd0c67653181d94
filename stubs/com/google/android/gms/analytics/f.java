/*
 * Stand-in for Google Analytics' event hit builder (not served by any registry): a category, b
 * action, c label, a() builds the hit for Tracker.a(Map).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class f {
    private final Map<String, String> hit = new HashMap<String, String>();

    public f() {
        hit.put("hitType", "event");
    }

    public f a(String category) {
        hit.put("category", category);
        return this;
    }

    public f b(String action) {
        hit.put("action", action);
        return this;
    }

    public f c(String label) {
        hit.put("label", label);
        return this;
    }

    public Map<String, String> a() {
        return new HashMap<String, String>(hit);
    }
}
