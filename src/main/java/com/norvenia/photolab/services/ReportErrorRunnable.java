/*
 * Shows an error toast for the stored exception, using the DownloadToGallery service as the
 * context and its TAG, whenever this runnable is run.
 */
package com.norvenia.photolab.services;

import com.norvenia.photolab.utils.ErrorDisplay;

class ReportErrorRunnable implements Runnable
{
    final Exception exception;
    final DownloadToGallery gallery;

    ReportErrorRunnable(DownloadToGallery gallery, Exception exception) {
        this.gallery = gallery;
        this.exception = exception;
    }

    @Override
    public void run() {
        ErrorDisplay.showErrorToast(gallery, DownloadToGallery.TAG, exception);
    }
}
