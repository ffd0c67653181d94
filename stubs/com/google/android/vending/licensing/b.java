/*
 * Stand-in for the Google licensing library's stored policy (shrunk name b), which no registry
 * serves. Besides the server's last answer (see u) it keeps the time of the last grant in
 * SharedPreferences, scrambled by a_2; the app skips its silent check for a day after a grant.
 */
package com.google.android.vending.licensing;

import android.content.Context;

import java.security.GeneralSecurityException;

public class b extends u {
    private static final String KEY_GRANT_TIME = "grantTime";

    public b(Context context, a_2 obfuscator) {
        super(context, obfuscator, "com.google.android.vending.licensing.b");
    }

    /** Time of the last grant in milliseconds, 0 when none is stored or it does not read back. */
    public long a() {
        try {
            return Long.parseLong(read(KEY_GRANT_TIME, "0"));
        } catch (NumberFormatException | GeneralSecurityException e) {
            return 0L;
        }
    }

    /** Stores the time of a grant, in milliseconds as a decimal string. */
    public void a(String time) {
        write(KEY_GRANT_TIME, time);
    }

    /** True when the server's last recorded answer was not a grant, so a new check is due. */
    public boolean c() {
        return getLastResponse() != LICENSED;
    }
}
