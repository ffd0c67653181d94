/*
 * Hands each touch to a ScaleGestureDetector and, outside a pinch, to a GestureDetector, both
 * built with listeners that get this view.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An ImageViewTouchBase the user zooms with a pinch and pans with a drag.
 */
public class ImageViewTouch extends ImageViewTouchBase {
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ImageViewScaleListener(this));
        gestureDetector = new GestureDetector(context, new ImageViewScrollListener(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no image the touch is not consumed.
        if (displayedBitmap.getBitmap() == null) {
            return false;
        }

        scaleDetector.onTouchEvent(event);
        // During a pinch the scroll detector sees nothing, so the pinch does not also pan.
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }
}
