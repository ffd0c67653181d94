package com.norvenia.photolab.services;

import android.os.Binder;

/**
 * Class used for the client Binder.  Because we know this service always
 * runs in the same process as its clients, we don't need to deal with IPC.
 */
public class UploaderBinder extends Binder
{
    final Uploader uploader;
    public UploaderBinder(Uploader uploader) {
        this.uploader = uploader;
    }

    Uploader getUploader(){
        return uploader;
    }
}
