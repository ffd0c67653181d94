/*
 * Stand-in for Google Play services' dynamic object wrapper (not served in this form): the
 * receiving side of e under its short name, as t is for the street-view delegate. A subclass
 * created in this process is itself the binder that travels.
 */
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public abstract class f extends Binder implements e {
    public f() {
        attachInterface(this, DESCRIPTOR);
    }

    /**
     * A binder from this process that already implements e is returned as is; any other non-null
     * binder is wrapped.
     */
    public static e a(IBinder binder) {
        if (binder == null)
            return null;
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof e)
            return (e) local;
        return new Proxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** The calling side of a wrapper living in another process. */
    private static final class Proxy implements e {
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
