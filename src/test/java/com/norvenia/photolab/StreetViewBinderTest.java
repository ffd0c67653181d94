/*
 * Sends calls through the proxy u into Host, a local binder extending t, so each call is really
 * written to and read from a Parcel while staying in one thread. Host keeps the arguments of the
 * latest incoming call in arrived and answers getters from fields the test sets just before
 * calling. The first test checks values, nulls and binders surviving the round trip; the second
 * checks an unknown code and the descriptor query.
 */
package com.norvenia.photolab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.dynamic.e;
import com.google.android.gms.dynamic.f;
import com.google.android.gms.maps.a.bw;
import com.google.android.gms.maps.a.bz;
import com.google.android.gms.maps.a.cc;
import com.google.android.gms.maps.a.s;
import com.google.android.gms.maps.a.t;
import com.google.android.gms.maps.a.u;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The bundled street-view delegate binder t, called through the proxy u over a real Parcel round trip. */
@RunWith(RobolectricTestRunner.class)
public class StreetViewBinderTest {
    /**
     * Same string u writes as its interface token on every call, and the one the second test
     * expects back for INTERFACE_TRANSACTION.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate";

    /** The host's part: records what arrives and answers from its fields. */
    static class Host extends t {
        /**
         * Replaced whole by each recording call, so it only ever shows the latest call; the
         * boolean getters leave it alone.
         */
        List<Object> arrived;
        boolean flag;
        StreetViewPanoramaCamera camera;
        StreetViewPanoramaLocation location;
        StreetViewPanoramaOrientation orientation;
        e wrapper;

        Host() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Arrays.asList keeps null elements, so a null camera arrives as [null, 7].
         */
        private void got(Object... values) {
            arrived = Arrays.asList(values);
        }

        @Override public IBinder asBinder() { return this; }
        /**
         * The leading letter tells the four same-shaped setters apart: proxy.c(true) yields ["c",
         * true].
         */
        @Override public void a(boolean v) { got("a", v); }
        @Override public void b(boolean v) { got("b", v); }
        @Override public void c(boolean v) { got("c", v); }
        @Override public void d(boolean v) { got("d", v); }
        @Override public boolean a() { return false; }
        @Override public boolean b() { return false; }
        @Override public boolean c() { return flag; }
        @Override public boolean d() { return false; }
        @Override public void a(StreetViewPanoramaCamera c, long v) { got(c, v); }
        @Override public StreetViewPanoramaCamera e() { return camera; }
        @Override public void a(String v) { got(v); }
        @Override public void a(LatLng p) { got(p); }
        @Override public void a(LatLng p, int v) { got(p, v); }
        @Override public StreetViewPanoramaLocation f() { return location; }
        @Override public void a(bz l) { got("bz", l); }
        @Override public void a(bw l) { got("bw", l); }
        @Override public void a(cc l) { got("cc", l); }
        @Override public StreetViewPanoramaOrientation a(e w) { got(w); return orientation; }
        @Override public e a(StreetViewPanoramaOrientation o) { got(o); return wrapper; }
    }

    /**
     * Registered under bw.DESCRIPTOR, so bw.a(IBinder) given this binder returns it unwrapped
     * rather than as a Proxy.
     */
    static class Listener extends Binder implements bw {
        Listener() {
            attachInterface(this, bw.DESCRIPTOR);
        }

        @Override public IBinder asBinder() { return this; }
    }

    @Test
    public void callsThroughTheProxyReachTheDelegateAndResultsComeBack() throws Exception {
        Host host = new Host();
        s proxy = new u(host);

        proxy.c(true);
        assertEquals(Arrays.asList("c", true), host.arrived);
        host.flag = true;
        assertTrue(proxy.c());

        StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(2.5f, -10f, 270f);
        proxy.a(camera, 1500L);
        assertEquals(Arrays.asList(camera, 1500L), host.arrived);
        host.camera = camera;
        // Equality here is by value: the camera read back is a new object built field by field.
        assertEquals(camera, proxy.e());
        // A null camera is written as a lone 0, and the long after it must still read as 7.
        proxy.a((StreetViewPanoramaCamera) null, 7L);
        assertEquals(Arrays.asList(null, 7L), host.arrived);
        // With the field null, the reply's first int is 0 and e() returns null without reading a
        // camera.
        host.camera = null;
        assertNull(proxy.e());

        LatLng position = new LatLng(48.8584, 2.2945);
        proxy.a(position, 50);
        assertEquals(Arrays.asList(position, 50), host.arrived);
        proxy.a("pano-1");
        assertEquals(Arrays.asList("pano-1"), host.arrived);

        host.location = new StreetViewPanoramaLocation(position, "pano-1");
        assertEquals(host.location, proxy.f());

        Listener listener = new Listener();
        // The test relies on a strong binder read back in the same process being the very object
        // written, hence assertSame.
        proxy.a(listener);
        assertEquals("bw", host.arrived.get(0));
        assertSame(listener, host.arrived.get(1));

        // An anonymous f is its own binder registered under e.DESCRIPTOR, so f.a(IBinder) hands
        // back this same wrapper when proxy.a(orientation) reads the reply.
        e wrapper = new f() { };
        host.orientation = new StreetViewPanoramaOrientation(15f, 90f);
        assertEquals(host.orientation, proxy.a(wrapper));
        assertSame(wrapper, host.arrived.get(0));
        host.wrapper = wrapper;
        assertSame(wrapper, proxy.a(new StreetViewPanoramaOrientation(15f, 90f)));
        // The orientation Host received is a copy rebuilt from the parcel, equal by value to 15,
        // 90.
        assertEquals(Arrays.asList(host.orientation), host.arrived);
    }

    @Test
    public void unknownCodesAreNotHandledAndTheDescriptorIsAnswered() throws Exception {
        Host host = new Host();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The test expects false for a code with no handler, with nothing thrown.
        assertFalse(host.transact(99, data, reply, 0));

        // Binder.transact rewinds the reply to position 0 after handling, so the descriptor is
        // read from its start without setDataPosition.
        assertTrue(host.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        assertEquals(DESCRIPTOR, reply.readString());
    }
}
