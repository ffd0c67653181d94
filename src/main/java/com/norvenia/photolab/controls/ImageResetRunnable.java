/*
 * Defers a call to setImageRotateBitmapResetBase, with the bitmap and zoom-reset flag captured at
 * construction, so it can be posted and run later.
 */
package com.norvenia.photolab.controls;

import com.norvenia.photolab.utils.RotatableBitmap;

class ImageResetRunnable implements Runnable {
    final ImageViewTouchBase base;
    final RotatableBitmap bitmap;
    final boolean resetZoom;

    ImageResetRunnable(ImageViewTouchBase base,
                       RotatableBitmap bitmap,
                       boolean resetZoom) {
        this.base = base;
        this.bitmap = bitmap;
        this.resetZoom = resetZoom;
    }

    @Override
    public void run() {
        base.setImageRotateBitmapResetBase(bitmap, resetZoom);
    }
}
