/*
 * Asks the system media scanner to index one file and reports back through a
 * ScanCompletedListener. Construction connects at once, and the connection callback starts the
 * scan. Completion disconnects before notifying the listener, and cancel disconnects only if a
 * connection is open.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private final String filePath;
    private final MediaScannerConnection connection;
    private final ScanCompletedListener callback;

    public MediaScanner(Context context, String filePath, ScanCompletedListener callback) {
        this.callback = callback;
        connection = new MediaScannerConnection(context, this);
        this.filePath = filePath;
        // Connecting last makes sure filePath is set before onMediaScannerConnected reads it.
        connection.connect();
    }

    private void disconnectIfConnected() {
        if (connection.isConnected())
            connection.disconnect();
    }

    public void cancel() {
        disconnectIfConnected();
    }

    @Override
    public void onMediaScannerConnected() {
        // An empty or null path skips scanning and reports completion at once with a null Uri.
        if (!TextUtils.isEmpty(this.filePath))
            connection.scanFile(this.filePath, null);
        else
            onScanCompleted(this.filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        disconnectIfConnected();
        callback.onFileScanned(path, uri);
    }
}
