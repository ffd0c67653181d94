/*
 * Resizes the crop view's active highlight with a pinch. The gesture is refused when no highlight
 * is active, and the highlight is put in Grow mode when the gesture starts. Each step scales it by
 * the step's factor, and on release the view recenters on it, resets its mode and clears the
 * active highlight.
 */
package com.norvenia.photolab.controls;

import android.view.ScaleGestureDetector;

class CropScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
    final CropImageView view;

    CropScaleListener(CropImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (view.activeHighlightView == null) {
            // Returning false here and in onScaleBegin leaves the gesture unclaimed by this
            // listener.
            return false;
        }
        float scale = detector.getScaleFactor();
        if (scale != 1f) {
            view.activeHighlightView.scaleBy(scale);
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (view.activeHighlightView == null) {
            return false;
        }
        view.activeHighlightView.setMode(HighlightView.ModifyMode.Grow);
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (view.activeHighlightView != null) {
            view.centerBasedOnHighlightView(view.activeHighlightView);
            view.activeHighlightView.setMode(HighlightView.ModifyMode.None);
            view.activeHighlightView = null;
        }
    }
}
