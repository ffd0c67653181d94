/*
 * Parses a JSON feed object into an etag, an array of template ids kept in feed order, and a
 * title, text and ticker.
 */
package com.norvenia.photolab.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateFeed {
    public final String etag;
    public final long[] templateIds;
    public final String title;
    public final String text;
    public final String ticker;

    public TemplateFeed(JSONObject json) throws JSONException {
        // The key is "Etag" with a capital E; a missing key or a non-numeric id makes the
        // constructor throw JSONException.
        this.etag = json.getString("Etag");

        final JSONArray ids = json.getJSONArray("templates");
        templateIds = new long[ids.length()];

        for (int i = 0; i < templateIds.length; i++) {
            templateIds[i] = ids.getLong(i);
        }
        this.title = json.getString("title");
        this.text = json.getString("text");
        this.ticker = json.getString("ticker");
    }
}
