/*
 * Dispatches binder transactions for the IStreetViewPanoramaDelegate interface: onTransact decodes
 * each transaction code into a call on one of the abstract methods that subclasses must provide,
 * then writes the result to the reply parcel. The static a turns a raw IBinder into an s, and
 * prefers an object that lives in the same process. Every handled code checks the interface token
 * first. It then reads the arguments in the exact order the sender wrote them, and writes the
 * no-exception header before any return value.
 */
package com.google.android.gms.maps.a;

import android.os.Binder;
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

public abstract class t extends Binder
  implements s
{
  /**
   * Returns null for a null binder. When the binder's registered local interface is an s, that
   * object is returned directly and nothing is parcelled; otherwise the result is a new u built on
   * the binder.
   */
  public static s a(IBinder binder)
  {
    if (binder == null)
      return null;
    IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
    if (localInterface instanceof s)
      return (s)localInterface;
    return new u(binder);
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled = true;
    switch (code)
    {
    case 1:
      // enforceInterface checks the token the caller wrote first and throws SecurityException on a
      // mismatch, so no argument is read from a parcel meant for another interface.
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      // Booleans travel as ints: any nonzero value means true, so 1 and -1 both give true.
      a(data.readInt() != 0);
      reply.writeNoException();
      break;
    case 2:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      b(data.readInt() != 0);
      reply.writeNoException();
      break;
    case 3:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      c(data.readInt() != 0);
      reply.writeNoException();
      break;
    case 4:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      d(data.readInt() != 0);
      reply.writeNoException();
      break;
    case 5:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      boolean result = a();
      reply.writeNoException();
      // The result goes after the no-exception header because the caller reads that header first;
      // true is written as 1 and false as 0.
      reply.writeInt(result ? 1 : 0);
      break;
    }
    case 6:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      boolean result = b();
      reply.writeNoException();
      reply.writeInt(result ? 1 : 0);
      break;
    }
    case 7:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      boolean result = c();
      reply.writeNoException();
      reply.writeInt(result ? 1 : 0);
      break;
    }
    case 8:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      boolean result = d();
      reply.writeNoException();
      reply.writeInt(result ? 1 : 0);
      break;
    }
    case 9:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      // A leading int says whether a camera follows: 0 yields null and nothing more is read for
      // it, otherwise the camera is unparcelled. The long is read after it either way, so the
      // order must match the writer.
      a(data.readInt() != 0 ? StreetViewPanoramaCamera.a.a(data) : null, data.readLong());
      reply.writeNoException();
      break;
    case 10:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      StreetViewPanoramaCamera camera = e();
      reply.writeNoException();
      // Nullable results use the same format as nullable arguments: 1 followed by the object, or a
      // lone 0 for null.
      if (camera != null)
      {
        reply.writeInt(1);
        // PARCELABLE_WRITE_RETURN_VALUE marks the object as a return value, which lets its
        // writeToParcel release resources it holds.
        camera.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
      else
      {
        reply.writeInt(0);
      }
      break;
    }
    case 11:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      a(data.readString());
      reply.writeNoException();
      break;
    case 12:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      a(data.readInt() != 0 ? LatLng.a.a(data) : null);
      reply.writeNoException();
      break;
    case 13:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      a(data.readInt() != 0 ? LatLng.a.a(data) : null, data.readInt());
      reply.writeNoException();
      break;
    case 14:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      StreetViewPanoramaLocation location = f();
      reply.writeNoException();
      if (location != null)
      {
        reply.writeInt(1);
        location.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
      else
      {
        reply.writeInt(0);
      }
      break;
    }
    case 15:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      // Reads a binder reference rather than flattened data and hands it to bz.a before the call;
      // cases 16 and 17 do the same through bw.a and cc.a.
      a(bz.a(data.readStrongBinder()));
      reply.writeNoException();
      break;
    case 16:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      a(bw.a(data.readStrongBinder()));
      reply.writeNoException();
      break;
    case 17:
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      a(cc.a(data.readStrongBinder()));
      reply.writeNoException();
      break;
    case 18:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      // The binder is passed through f.a, and the returned orientation uses the same 1-or-0
      // presence format as case 10.
      StreetViewPanoramaOrientation orientation = a(f.a(data.readStrongBinder()));
      reply.writeNoException();
      if (orientation != null)
      {
        reply.writeInt(1);
        orientation.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
      }
      else
      {
        reply.writeInt(0);
      }
      break;
    }
    case 19:
    {
      data.enforceInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      e wrapper = a(data.readInt() != 0 ? StreetViewPanoramaOrientation.a.a(data) : null);
      reply.writeNoException();
      // A null wrapper is sent as a null binder.
      reply.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
      break;
    }
    // The reply carries only the descriptor, with no exception header.
    case IBinder.INTERFACE_TRANSACTION:
      reply.writeString("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
      break;
    default:
      // Unknown codes fall back to Binder.onTransact, whose return value tells the caller whether
      // the code was handled.
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
