/*
 * Stand-in for the Google licensing library's checker (shrunk name j), which no registry serves.
 * There is no licence server here and no key: every check is answered, on the checker's own
 * thread as a server answer would be, with the refusal NOT_LICENSED, which the policy records
 * and the callback receives through its a(int).
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

public class j {
    private final u policy;
    private HandlerThread thread;
    private Handler handler;

    /** publicKey would verify signed answers; the refusal here carries none, so it is not read. */
    public j(Context context, u policy, String publicKey) {
        this.policy = policy;
    }

    /** Checks the licence; the answer comes to callback. */
    public synchronized void a(final n callback) {
        if (handler == null) {
            thread = new HandlerThread("licence-check");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                policy.processServerResponse(u.NOT_LICENSED);
                callback.a(u.NOT_LICENSED);
            }
        });
    }

    /** Ends the checker; answers not yet given are dropped. */
    public synchronized void a() {
        if (thread != null) {
            thread.quit();
            thread = null;
            handler = null;
        }
    }
}
