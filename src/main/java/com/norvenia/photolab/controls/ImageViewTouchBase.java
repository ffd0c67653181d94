package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvenia.photolab.utils.RotatableBitmap;

/**
 * Shows a RotatableBitmap fitted into the view, with a zoom and pan on top of the fit. The image
 * matrix is rotation, then baseMatrix (the fit of the rotated image), then zoomMatrix.
 */
public abstract class ImageViewTouchBase extends ImageView {
    final Handler handler = new Handler();

    /** Fits the rotated image into the view, centred. */
    final Matrix baseMatrix = new Matrix();
    /** The user's zoom and pan, in view coordinates. */
    final Matrix zoomMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] values = new float[9];

    /** Never null; holds a null bitmap while nothing is shown. */
    RotatableBitmap displayedBitmap = new RotatableBitmap(null);

    float minZoom = 1f;
    float maxZoom = 4f;

    /** Set when an image arrives before the view has a size; run from onLayout. */
    private Runnable onLayoutRunnable;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Runnable r = onLayoutRunnable;
        if (r != null) {
            onLayoutRunnable = null;
            r.run();
        } else if (changed && displayedBitmap.getBitmap() != null) {
            getProperBaseMatrix(displayedBitmap, baseMatrix);
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Shows bitmap with its rotation; resetZoom also drops the zoom and pan. Before the view has a
     * size the image is kept and the matrices are worked out in onLayout.
     */
    public void setImageRotateBitmapResetBase(RotatableBitmap bitmap, boolean resetZoom) {
        displayedBitmap = bitmap;
        Bitmap bm = bitmap.getBitmap();
        if (bm != null) {
            setImageBitmap(bm);
        } else {
            setImageDrawable(null);
        }

        if (getWidth() <= 0) {
            onLayoutRunnable = new ImageResetRunnable(this, bitmap, resetZoom);
            return;
        }

        if (bm != null) {
            getProperBaseMatrix(bitmap, baseMatrix);
        } else {
            baseMatrix.reset();
        }

        if (resetZoom) {
            zoomMatrix.reset();
        }

        setImageMatrix(getImageViewMatrix());
        invalidate();
    }

    private void getProperBaseMatrix(RotatableBitmap bitmap, Matrix matrix) {
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        float w = bitmap.getRotatedWidth();
        float h = bitmap.getRotatedHeight();
        float scale = Math.min(viewWidth / w, viewHeight / h);

        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    /** Bitmap pixels to view coordinates. */
    public Matrix getImageViewMatrix() {
        if (displayedBitmap.getBitmap() != null) {
            displayMatrix.set(displayedBitmap.getRotationMatrix());
        } else {
            displayMatrix.reset();
        }
        displayMatrix.postConcat(baseMatrix);
        displayMatrix.postConcat(zoomMatrix);
        return displayMatrix;
    }

    /** Rotated image coordinates to view coordinates. */
    Matrix getRotatedImageMatrix() {
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(zoomMatrix);
        return m;
    }

    /** The zoom on top of the fit; 1 is the fitted image. */
    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    void zoomTo(float scale, float centerX, float centerY) {
        if (scale > maxZoom) {
            scale = maxZoom;
        }

        float deltaScale = scale / getScale();
        zoomMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
        center(true, true);
    }

    void animateZoomTo(float scale, float centerX, float centerY, float durationMs) {
        float oldScale = getScale();
        float incrementPerMs = (scale - oldScale) / durationMs;
        handler.post(new ZoomAnimationRunnable(this, durationMs, System.currentTimeMillis(), oldScale,
                incrementPerMs, centerX, centerY));
    }

    void translateBy(float dx, float dy) {
        zoomMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Pans the image back into view: an image smaller than the view is centred, a larger one
     * leaves no gap at its edges.
     */
    void center(boolean horizontal, boolean vertical) {
        Bitmap bm = displayedBitmap.getBitmap();
        if (bm == null) {
            return;
        }

        RectF rect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
        getImageViewMatrix().mapRect(rect);

        float dx = 0;
        float dy = 0;

        if (horizontal) {
            dx = centerDelta(rect.left, rect.right, getWidth());
        }
        if (vertical) {
            dy = centerDelta(rect.top, rect.bottom, getHeight());
        }

        zoomMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
        invalidate();
    }

    private static float centerDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size < viewSize) {
            return (viewSize - size) / 2f - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
