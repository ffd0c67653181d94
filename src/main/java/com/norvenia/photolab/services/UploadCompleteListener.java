package com.norvenia.photolab.services;

import android.net.Uri;

import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.utils.ScanCompletedListener;

class UploadCompleteListener implements ScanCompletedListener
{
    final RecentDao cache;
    final Uploader uploader;
    final Uri remoteUri;
    final Uri localUri;

    UploadCompleteListener(Uploader uploader, RecentDao cache, Uri remoteUri, Uri localUri) {
        this.uploader = uploader;
        this.cache = cache;
        this.remoteUri = remoteUri;
        this.localUri = localUri;
    }

    @Override
    public void onFileScanned(String path, Uri uri) {
        cache.updateFile(uri, remoteUri, localUri);
        cache.close();
    }
}
