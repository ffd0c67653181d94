/*
 * Stand-in for the Google licensing library's device policy (shrunk name u), which no registry
 * serves. It keeps the licence server's last answer and its time in SharedPreferences, scrambled
 * by the obfuscator a_2; the checker j records each answer here.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.GeneralSecurityException;

public class u {
    /** Answer codes of the licence server. */
    static final int LICENSED = 0x0100;
    static final int NOT_LICENSED = 0x0231;

    private static final String KEY_LAST_RESPONSE = "lastResponse";
    private static final String KEY_LAST_RESPONSE_TIME = "lastResponseTime";

    final SharedPreferences prefs;
    final a_2 obfuscator;

    public u(Context context, a_2 obfuscator) {
        this(context, obfuscator, "com.google.android.vending.licensing.u");
    }

    u(Context context, a_2 obfuscator, String prefsName) {
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        this.obfuscator = obfuscator;
    }

    /** Records an answer of the licence server. */
    void processServerResponse(int response) {
        prefs.edit()
                .putString(KEY_LAST_RESPONSE, obfuscator.obfuscate(Integer.toString(response), KEY_LAST_RESPONSE))
                .putString(KEY_LAST_RESPONSE_TIME,
                        obfuscator.obfuscate(Long.toString(System.currentTimeMillis()), KEY_LAST_RESPONSE_TIME))
                .apply();
    }

    /** The last recorded answer, or 0 when none is recorded or it does not read back. */
    int getLastResponse() {
        try {
            return Integer.parseInt(read(KEY_LAST_RESPONSE, "0"));
        } catch (NumberFormatException | GeneralSecurityException e) {
            return 0;
        }
    }

    String read(String name, String defaultValue) throws GeneralSecurityException {
        String stored = prefs.getString(name, null);
        return stored == null ? defaultValue : obfuscator.unobfuscate(stored, name);
    }

    void write(String name, String value) {
        prefs.edit().putString(name, obfuscator.obfuscate(value, name)).apply();
    }
}
