/*
 * Stand-in for Google Play services' maps (not served in this form): the calling side of the
 * street-view delegate interface under its short name. Each call writes the interface token and
 * its arguments exactly as t reads them, transacts with the code t expects and reads the reply as
 * t writes it.
 */
package com.google.android.gms.maps.a;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.google.android.gms.dynamic.e;
import com.google.android.gms.dynamic.f;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public class u implements s {
    private static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate";

    private final IBinder remote;

    public u(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /** Writes a nullable object as t reads it: 1 followed by the object, or 0 alone. */
    private static void writeNullable(Parcel data, Parcelable value) {
        if (value != null) {
            data.writeInt(1);
            value.writeToParcel(data, 0);
        } else {
            data.writeInt(0);
        }
    }

    /** Sends one call; the reply holds what t wrote after its no-exception header. */
    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            reply.readException();
        } catch (RemoteException | RuntimeException ex) {
            reply.recycle();
            throw ex;
        } finally {
            data.recycle();
        }
        return reply;
    }

    private static Parcel start() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    private void setBoolean(int code, boolean value) throws RemoteException {
        Parcel data = start();
        data.writeInt(value ? 1 : 0);
        call(code, data).recycle();
    }

    private boolean getBoolean(int code) throws RemoteException {
        Parcel reply = call(code, start());
        try {
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void a(boolean value) throws RemoteException {
        setBoolean(1, value);
    }

    @Override
    public void b(boolean value) throws RemoteException {
        setBoolean(2, value);
    }

    @Override
    public void c(boolean value) throws RemoteException {
        setBoolean(3, value);
    }

    @Override
    public void d(boolean value) throws RemoteException {
        setBoolean(4, value);
    }

    @Override
    public boolean a() throws RemoteException {
        return getBoolean(5);
    }

    @Override
    public boolean b() throws RemoteException {
        return getBoolean(6);
    }

    @Override
    public boolean c() throws RemoteException {
        return getBoolean(7);
    }

    @Override
    public boolean d() throws RemoteException {
        return getBoolean(8);
    }

    @Override
    public void a(StreetViewPanoramaCamera camera, long value) throws RemoteException {
        Parcel data = start();
        writeNullable(data, camera);
        data.writeLong(value);
        call(9, data).recycle();
    }

    @Override
    public StreetViewPanoramaCamera e() throws RemoteException {
        Parcel reply = call(10, start());
        try {
            return reply.readInt() != 0 ? StreetViewPanoramaCamera.a.a(reply) : null;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void a(String value) throws RemoteException {
        Parcel data = start();
        data.writeString(value);
        call(11, data).recycle();
    }

    @Override
    public void a(LatLng position) throws RemoteException {
        Parcel data = start();
        writeNullable(data, position);
        call(12, data).recycle();
    }

    @Override
    public void a(LatLng position, int value) throws RemoteException {
        Parcel data = start();
        writeNullable(data, position);
        data.writeInt(value);
        call(13, data).recycle();
    }

    @Override
    public StreetViewPanoramaLocation f() throws RemoteException {
        Parcel reply = call(14, start());
        try {
            return reply.readInt() != 0 ? StreetViewPanoramaLocation.a.a(reply) : null;
        } finally {
            reply.recycle();
        }
    }

    private void setBinder(int code, IInterface value) throws RemoteException {
        Parcel data = start();
        data.writeStrongBinder(value != null ? value.asBinder() : null);
        call(code, data).recycle();
    }

    @Override
    public void a(bz listener) throws RemoteException {
        setBinder(15, listener);
    }

    @Override
    public void a(bw listener) throws RemoteException {
        setBinder(16, listener);
    }

    @Override
    public void a(cc listener) throws RemoteException {
        setBinder(17, listener);
    }

    @Override
    public StreetViewPanoramaOrientation a(e wrapper) throws RemoteException {
        Parcel data = start();
        data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
        Parcel reply = call(18, data);
        try {
            return reply.readInt() != 0 ? StreetViewPanoramaOrientation.a.a(reply) : null;
        } finally {
            reply.recycle();
        }
    }

    @Override
    public e a(StreetViewPanoramaOrientation orientation) throws RemoteException {
        Parcel data = start();
        writeNullable(data, orientation);
        Parcel reply = call(19, data);
        try {
            return f.a(reply.readStrongBinder());
        } finally {
            reply.recycle();
        }
    }
}
