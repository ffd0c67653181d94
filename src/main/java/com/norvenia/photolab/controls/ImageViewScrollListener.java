/*
 * Pans an ImageViewTouch with a one-finger scroll, negating the detector's distances (which run
 * against the finger) before translating, then calling center on both axes.
 */
package com.norvenia.photolab.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

class ImageViewScrollListener extends GestureDetector.SimpleOnGestureListener {
    final ImageViewTouch imageView;

    ImageViewScrollListener(ImageViewTouch imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        imageView.translateBy(-distanceX, -distanceY);
        imageView.center(true, true);
        return true;
    }
}
