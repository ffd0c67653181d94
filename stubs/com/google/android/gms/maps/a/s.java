/*
 * Stand-in for Google Play services' maps (not served in this form): the street-view delegate
 * interface "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate" under the short
 * name the bundled receiving side t uses. Its methods are the ones t forwards each transaction to.
 */
package com.google.android.gms.maps.a;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.dynamic.e;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

public interface s extends IInterface {
    /** Code 1; codes 1-4 each take a boolean and 5-8 each return one. */
    void a(boolean value) throws RemoteException;

    /** Code 2. */
    void b(boolean value) throws RemoteException;

    /** Code 3. */
    void c(boolean value) throws RemoteException;

    /** Code 4. */
    void d(boolean value) throws RemoteException;

    /** Code 5. */
    boolean a() throws RemoteException;

    /** Code 6. */
    boolean b() throws RemoteException;

    /** Code 7. */
    boolean c() throws RemoteException;

    /** Code 8. */
    boolean d() throws RemoteException;

    /** Code 9: a camera, which may be null, with a long. */
    void a(StreetViewPanoramaCamera camera, long value) throws RemoteException;

    /** Code 10: the current camera, or null. */
    StreetViewPanoramaCamera e() throws RemoteException;

    /** Code 11. */
    void a(String value) throws RemoteException;

    /** Code 12: a position, which may be null. */
    void a(LatLng position) throws RemoteException;

    /** Code 13: a position, which may be null, with an int. */
    void a(LatLng position, int value) throws RemoteException;

    /** Code 14: the location, or null. */
    StreetViewPanoramaLocation f() throws RemoteException;

    /** Code 15. */
    void a(bz listener) throws RemoteException;

    /** Code 16. */
    void a(bw listener) throws RemoteException;

    /** Code 17. */
    void a(cc listener) throws RemoteException;

    /** Code 18: the orientation for a wrapped object, or null. */
    StreetViewPanoramaOrientation a(e wrapper) throws RemoteException;

    /** Code 19: a wrapped object for an orientation, or null. */
    e a(StreetViewPanoramaOrientation orientation) throws RemoteException;
}
