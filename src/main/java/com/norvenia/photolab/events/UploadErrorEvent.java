/*
 * Event carrying the URI whose upload failed and its Throwable; construction also logs the error.
 */
package com.norvenia.photolab.events;

import android.net.Uri;
import android.util.Log;

public class UploadErrorEvent extends TimedEvent {

    public final Uri uri;
    public final Throwable throwable;

    public UploadErrorEvent(double sessionId, Uri uri, Throwable throwable) {
        super(sessionId);
        this.uri = uri;
        this.throwable = throwable;
        // Logs with the stack trace; a null throwable throws NullPointerException here.
        Log.e("UploaderEvent", throwable.toString(), throwable);
    }
}
