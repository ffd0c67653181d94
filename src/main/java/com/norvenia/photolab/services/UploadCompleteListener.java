/*
 * Media-scanner callback for a file that Uploader has uploaded. It records the scanned media Uri
 * against the remote and local Uris in RecentDao, then closes the DAO, which
 * Uploader.processUpload left open for this listener.
 */
package com.norvenia.photolab.services;

import android.net.Uri;

import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.utils.ScanCompletedListener;

class UploadCompleteListener implements ScanCompletedListener
{
    final RecentDao recentDao;
    final Uploader uploader;
    final Uri remoteUri;
    final Uri localUri;

    UploadCompleteListener(Uploader uploader, RecentDao recentDao, Uri remoteUri, Uri localUri) {
        this.uploader = uploader;
        this.recentDao = recentDao;
        this.remoteUri = remoteUri;
        this.localUri = localUri;
    }

    @Override
    public void onFileScanned(String path, Uri uri) {
        recentDao.updateFile(uri, remoteUri, localUri);
        recentDao.close();
    }
}
