/*
 * Stand-in for the VK client library's OAuth helper (com.perm.kate.api, not served by any registry;
 * short name b). Builds the authorize URL, names the redirect URL the login page ends on, and reads
 * the token from that redirect. The service's base URL is the setting photolab.vk_url.
 */
package com.perm.kate.api;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class b {

    /** The page the authorize page redirects to, with the token in its fragment. */
    public static String a = base() + "/blank.html";

    static String base() {
        return System.getProperty("photolab.vk_url", "https://api.vk.com");
    }

    /** The permissions asked for. */
    public static String a() {
        return "photos";
    }

    /** The authorize page for this app id and these permissions. */
    public static String a(String appId, String settings) {
        try {
            return base() + "/oauth/authorize?client_id=" + URLEncoder.encode(appId, "UTF-8")
                    + "&scope=" + URLEncoder.encode(settings, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(a, "UTF-8")
                    + "&display=touch&response_type=token";
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Token, user id and expiry (seconds) from a redirect URL such as
     * ".../blank.html#access_token=T&expires_in=86400&user_id=1".
     */
    public static String[] a(String url) throws Exception {
        int start = url.indexOf('#');
        String[] result = new String[3];
        for (String pair : url.substring(start + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if ("access_token".equals(key)) {
                result[0] = value;
            } else if ("user_id".equals(key)) {
                result[1] = value;
            } else if ("expires_in".equals(key)) {
                result[2] = value;
            }
        }
        if (start < 0 || result[0] == null || result[1] == null || result[2] == null) {
            throw new Exception("Failed to parse redirect url " + url);
        }
        return result;
    }
}
