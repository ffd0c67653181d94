/*
 * Stand-in for the VK client library's API client (com.perm.kate.api, not served by any registry;
 * short name a_2): calls the VK API methods the app uses over HTTP at the setting photolab.vk_url
 * and gives their "response" arrays; an "error" answer is thrown as a KException.
 */
package com.perm.kate.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class a_2 {

    private final String accessToken;

    /** The app id is not needed for the calls made here. */
    public a_2(String accessToken, String appId) {
        this.accessToken = accessToken;
    }

    /** The user's albums (photos.getAlbums), with covers. */
    public JSONArray a() throws IOException, JSONException, KException {
        return call("photos.getAlbums", "need_covers=1");
    }

    /** One page of an album's photos (photos.get). */
    public JSONArray a(Long albumId, Integer offset, Integer count) throws IOException, JSONException, KException {
        return call("photos.get", "aid=" + albumId + "&offset=" + offset + "&limit=" + count);
    }

    /** The logged-in user (users.get) with the avatar fields. */
    public JSONArray b() throws IOException, JSONException, KException {
        return call("users.get", "fields=photo,photo_big");
    }

    /** Undoes the HTML escaping VK applies to texts. */
    public static String a(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("<br>", "\n").replace("&quot;", "\"").replace("&#39;", "'")
                .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }

    private JSONArray call(String method, String params) throws IOException, JSONException, KException {
        URL url = new URL(b.base() + "/method/" + method + "?" + params
                + "&access_token=" + URLEncoder.encode(accessToken, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        String body;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            InputStream in = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                body = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        JSONObject root = new JSONObject(body);
        JSONObject error = root.optJSONObject("error");
        if (error != null) {
            throw new KException(error.optInt("error_code"), error.optString("error_msg"));
        }
        return root.optJSONArray("response");
    }
}
