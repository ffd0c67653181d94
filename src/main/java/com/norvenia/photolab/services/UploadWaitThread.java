package com.norvenia.photolab.services;

import android.net.Uri;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageItem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

class UploadWaitThread extends Thread{
    final UploaderConnection connector;
    final Uploader uploader;

    UploadWaitThread(UploaderConnection connector, Uploader uploader) {
        super();
        this.connector = connector;
        this.uploader = uploader;
    }

    @Override
    public void run()
    {
        try{
            Map<Uri, Uri> remoteMap = uploader.awaitUploads(TimeUnit.HOURS.toNanos(1));
            if(remoteMap == null){
                throw new InterruptedException();
            }
            ImageItem[] models = OpeProcessor.resolveModels(connector.processor, connector.images, remoteMap);
            if(models == null || models.length == 0){
                throw new IllegalStateException("No images");
            }
            Log.v(OpeProcessor.logTag, "Great! all images are on servers, let's process");
            synchronized (connector.processor){
                if(connector.processor.apiThread != null){
                    connector.processor.apiThread.interrupt();
                }
                connector.processor.apiThread = new OpeApiThread(connector.processor, models,
                        connector.request, connector.sessionId);
                connector.processor.apiThread.start();
            }
        }catch (Throwable throwable){
            connector.processor.postError(throwable, connector.sessionId);
        }
    }
}
