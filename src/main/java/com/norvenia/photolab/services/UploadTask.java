/*
 * Performs one upload on the Uploader's executor. Any Throwable from processUpload is turned into
 * a sticky UploadErrorEvent carrying this session id and source Uri, so it does not escape the
 * worker thread.
 */
package com.norvenia.photolab.services;

import android.net.Uri;

class UploadTask implements Runnable {
    final double sessionId;
    final Uri uri;
    final Uploader uploader;

    UploadTask(Uploader uploader, Uri uri, double sessionId) {
        this.uploader = uploader;
        this.uri = uri;
        this.sessionId = sessionId;
    }

    @Override
    public void run()
    {
        try {
            uploader.processUpload(uri);
        } catch (Throwable ex) {
            uploader.reportError(sessionId, uri, ex);
        }
    }
}
