/*
 * Reports a double tap on the frontmost sticker containing the point, scanning the list from the
 * top. With no listener set it returns false, so StickersImageView neither consumes the event nor
 * resets its gesture state.
 */
package com.norvenia.photolab.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

class StickersDoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    final StickersImageView view;

    StickersDoubleTapListener(StickersImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        for (StickerBorderDrawable sticker : view.stickers) {
            if (sticker.containsPoint(x, y) && view.stickerListener != null) {
                view.stickerListener.onStickerDoubleTapped(sticker);
                return true;
            }
        }
        return false;
    }
}
