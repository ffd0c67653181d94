/*
 * Stand-in for Google Play services' dynamic object wrapper (not served in this form), under its
 * short name: an object that travels between processes as a binder (asBinder()). f.a(IBinder)
 * gives one back for a received binder.
 */
package com.google.android.gms.dynamic;

import android.os.IInterface;

public interface e extends IInterface {
    String DESCRIPTOR = "com.google.android.gms.dynamic.e";
}
