/*
 * Applies pinch zoom to an ImageViewTouch by post-scaling its zoom matrix around the gesture focus
 * and pushing the combined matrix to the view. A step is rejected when it would shrink at or below
 * the minimum, grow at or above the maximum, or when there is no bitmap. If an accepted step ends
 * below the minimum, a 300 ms animation zooms back to it around the view center.
 */
package com.norvenia.photolab.controls;

import android.view.ScaleGestureDetector;

class ImageViewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    final ImageViewTouch imageView;

    ImageViewScaleListener(ImageViewTouch imageView) {
        this.imageView = imageView;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = detector.getScaleFactor();
        
        if (scale != 1f) {
            float targetScale = imageView.getScale();
            
            // Returning false for a rejected step lets ScaleGestureDetector keep accumulating the
            // factor; for example, at minZoom a 0.9 step is refused while a 1.1 step is applied.
            if (!((scale < 1f && targetScale <= imageView.minZoom) 
                    || (scale > 1f && targetScale >= imageView.maxZoom))
                    && imageView.displayedBitmap.getBitmap() != null) {

                imageView.zoomMatrix.postScale(scale, scale, detector.getFocusX(),
                        detector.getFocusY());

                imageView.setImageMatrix(imageView.getImageViewMatrix());

                if (imageView.getScale() < imageView.minZoom) {
                    float viewCenterX = imageView.getWidth() / 2f;
                    float viewCenterY = imageView.getHeight() / 2f;
                    
                    imageView.animateZoomTo(imageView.minZoom, viewCenterX, viewCenterY,
                            300f);
                }
                
                return true;
            }
        }

        return false;
    }
}
