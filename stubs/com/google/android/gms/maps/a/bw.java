/*
 * Stand-in for Google Play services' maps (not served in this form): the listener interface that
 * the street-view delegate receives with transaction code 16 (see t), under its short name. It
 * travels as a strong binder; a(IBinder) gives the listener for a received binder.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;

public interface bw extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.maps.a.bw";

    /**
     * A binder from this process that already implements bw is returned as is; any other non-null
     * binder is wrapped.
     */
    static bw a(IBinder binder) {
        if (binder == null)
            return null;
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof bw)
            return (bw) local;
        return new Proxy(binder);
    }

    /** The calling side of a listener living in another process. */
    final class Proxy implements bw {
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
