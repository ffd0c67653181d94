/*
 * Event carrying a Bundle of extras and a Uri alongside the session id kept by TimedEvent; both
 * are stored as passed in.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.os.Bundle;

public class BundleUriEvent extends TimedEvent {

    private final Bundle extras;
    private final Uri uri;

    public BundleUriEvent(double sessionId, Bundle extras, Uri uri) {
        super(sessionId);
        this.extras = extras;
        this.uri = uri;
    }

    public Bundle getExtras() {
        return extras;
    }

    public Uri getUri() {
        return uri;
    }
}
