package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.norvenia.photolab.models.CropNRotateBase;
import com.norvenia.photolab.utils.RotatableBitmap;

/**
 * The crop screen's image: a zoomable image with one crop frame (HighlightView). A drag inside
 * the frame moves it and a pinch that starts inside it resizes it; elsewhere the gestures zoom
 * and pan the image. The crop is read as a CropNRotateBase: the rotation in degrees and the frame
 * as parts (0 to 1) of the rotated image's width and height.
 */
public class CropImageView extends ImageViewTouch {
    HighlightView activeHighlightView;
    private HighlightView highlightView;
    private final ScaleGestureDetector cropScaleDetector;
    private float lastX;
    private float lastY;
    /** The crop last read, kept for reads while no image is shown. */
    private CropNRotateBase lastCrop = new CropNRotateBase();

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        cropScaleDetector = new ScaleGestureDetector(context, new CropScaleListener(this));
    }

    public boolean hasImage() {
        return displayedBitmap.getBitmap() != null;
    }

    private RectF getImageRect() {
        return new RectF(0, 0, displayedBitmap.getRotatedWidth(), displayedBitmap.getRotatedHeight());
    }

    /** A new frame of the aspect (width / height; 0 or less: the image's own), as large as fits. */
    public void setHighlightView(float aspect) {
        RectF imageRect = getImageRect();
        if (aspect <= 0) {
            aspect = imageRect.width() / imageRect.height();
        }
        highlightView = new HighlightView(this, imageRect, aspect);
        activeHighlightView = null;
        invalidate();
    }

    public CropNRotateBase getCropNRotate() {
        if (hasImage()) {
            CropNRotateBase result = new CropNRotateBase();
            result.rotation = displayedBitmap.getRotation();
            if (highlightView != null) {
                RectF imageRect = getImageRect();
                RectF r = highlightView.cropRect;
                result.cropRect = new RectF(r.left / imageRect.width(), r.top / imageRect.height(),
                        r.right / imageRect.width(), r.bottom / imageRect.height());
                result.aspect = highlightView.aspect;
            }
            lastCrop = result;
        }
        return lastCrop;
    }

    /** Restores a crop read by getCropNRotate onto the image shown. */
    public void setCropNRotate(CropNRotateBase cropNRotate) {
        if (cropNRotate.hasRotation() && cropNRotate.rotation != displayedBitmap.getRotation()) {
            displayedBitmap.setRotation(cropNRotate.rotation);
            setImageRotateBitmapResetBase(displayedBitmap, true);
        }

        if (cropNRotate.hasCropRect()) {
            RectF imageRect = getImageRect();
            RectF r = cropNRotate.cropRect;
            RectF crop = new RectF(r.left * imageRect.width(), r.top * imageRect.height(),
                    r.right * imageRect.width(), r.bottom * imageRect.height());
            highlightView = new HighlightView(this, imageRect, crop, crop.width() / crop.height());
            activeHighlightView = null;
        }
        lastCrop = cropNRotate;
        invalidate();
    }

    /** Turns the image by degrees clockwise; the frame starts again, with its aspect, on it. */
    public void rotate(int degrees) {
        if (!hasImage()) {
            return;
        }

        displayedBitmap.setRotation(displayedBitmap.getRotation() + degrees);
        setImageRotateBitmapResetBase(displayedBitmap, true);

        if (highlightView != null) {
            setHighlightView(highlightView.aspect);
        }
    }

    /** Removes the image and its frame; getCropNRotate keeps answering with their crop. */
    public void clear() {
        getCropNRotate();
        highlightView = null;
        activeHighlightView = null;
        setImageRotateBitmapResetBase(new RotatableBitmap(null), true);
    }

    /** Pans so that the frame sits in the middle of the view, as far as the image allows. */
    void centerBasedOnHighlightView(HighlightView hv) {
        RectF r = hv.getScreenRect();
        zoomMatrix.postTranslate(getWidth() / 2f - r.centerX(), getHeight() / 2f - r.centerY());
        center(true, true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!hasImage()) {
            return false;
        }

        cropScaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (highlightView != null && highlightView.contains(event.getX(), event.getY())) {
                    activeHighlightView = highlightView;
                    activeHighlightView.setMode(HighlightView.ModifyMode.Move);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeHighlightView != null && event.getPointerCount() == 1
                        && !cropScaleDetector.isInProgress()) {
                    activeHighlightView.moveBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeHighlightView != null) {
                    activeHighlightView.setMode(HighlightView.ModifyMode.None);
                    activeHighlightView = null;
                }
                break;

            default:
                break;
        }

        if (activeHighlightView == null && !cropScaleDetector.isInProgress()) {
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightView != null) {
            highlightView.draw(canvas);
        }
    }
}
