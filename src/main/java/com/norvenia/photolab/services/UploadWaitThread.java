/*
 * Waits off the calling thread for the Uploader to finish every queued upload, then maps the
 * session's images to their remote copies. It then starts a fresh OpeApiThread for the processor,
 * replacing any previous one. Every failure, including a timeout, is reported through postError
 * for the session.
 */
package com.norvenia.photolab.services;

import android.net.Uri;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageItem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class UploadWaitThread extends Thread{
    final UploaderConnection connection;
    final Uploader uploader;

    UploadWaitThread(UploaderConnection connection, Uploader uploader) {
        super();
        this.connection = connection;
        this.uploader = uploader;
    }

    @Override
    public void run()
    {
        try{
            // awaitUploads waits at most one hour. A null result means the wait timed out, and it
            // is rethrown as InterruptedException so the catch reports it.
            Map<Uri, Uri> remoteMap = uploader.awaitUploads(TimeUnit.HOURS.toNanos(1));
            if(remoteMap == null){
                throw new InterruptedException();
            }
            ImageItem[] models = OpeProcessor.resolveModels(connection.processor, connection.images, remoteMap);
            // resolveModels returning null or nothing means no image could be matched to a remote
            // Uri, so processing is not started.
            if(models == null || models.length == 0){
                throw new IllegalStateException("No images");
            }
            Log.v(OpeProcessor.logTag, "Great! all images are on servers, let's process");
            // The processor's lock serialises this swap with UploaderConnection and with the stop
            // check in OpeApiThread. The previous API thread is interrupted and dropped, so only
            // the newest request is tracked.
            synchronized (connection.processor){
                if(connection.processor.apiThread != null){
                    connection.processor.apiThread.interrupt();
                }
                connection.processor.apiThread = new OpeApiThread(connection.processor, models,
                        connection.request, connection.sessionId);
                connection.processor.apiThread.start();
            }
        }catch (Throwable throwable){
            connection.processor.postError(throwable, connection.sessionId);
        }
    }
}
