/*
 * Stand-in for Google Play services' maps (not served in this form): the listener interface that
 * the street-view delegate receives with transaction code 17 (see t), under its short name. It
 * travels as a strong binder; a(IBinder) gives the listener for a received binder.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;

public interface cc extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.maps.a.cc";

    /**
     * A binder from this process that already implements cc is returned as is; any other non-null
     * binder is wrapped.
     */
    static cc a(IBinder binder) {
        if (binder == null)
            return null;
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof cc)
            return (cc) local;
        return new Proxy(binder);
    }

    /** The calling side of a listener living in another process. */
    final class Proxy implements cc {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }
    }
}
