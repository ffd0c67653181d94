/*
 * Connection callback for binding to Uploader within one processing session. On connect it takes
 * the Uploader from the in-process binder and, under the processor's lock, interrupts any earlier
 * wait thread. It then starts an UploadWaitThread that carries this connection's images, template
 * and session id. Disconnection does nothing, so a thread already started keeps its Uploader
 * reference.
 */
package com.norvenia.photolab.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateInfo;

class UploaderConnection implements ServiceConnection
{
    final OpeProcessor processor;
    public final double sessionId;
    final CropNRotateModel[] images;
    final TemplateInfo request;

    public UploaderConnection(OpeProcessor processor, CropNRotateModel[] images, TemplateInfo request, double sessionId) {
        this.processor = processor;
        this.images = images;
        this.request = request;
        this.sessionId = sessionId;
    }

    @Override
    public void onServiceConnected(ComponentName comp, IBinder binder) {
        Log.i(OpeProcessor.logTag, "UploaderServiceConnector connected with SessionId:" + sessionId);
        // The cast relies on the binder being the UploaderBinder returned by Uploader.onBind in
        // the same process.
        final Uploader uploader = ((UploaderBinder)binder).getUploader();
        synchronized (processor){
            if(processor.uploadWaitThread != null){
                processor.uploadWaitThread.interrupt();
            }
            processor.uploadWaitThread = new UploadWaitThread(this, uploader);
            processor.uploadWaitThread.start();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName comp) {
    }

}
