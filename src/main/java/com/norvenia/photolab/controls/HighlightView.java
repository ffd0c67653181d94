/*
 * Keeps the crop frame in rotated-image coordinates and maps it to the view through the owner's
 * rotated image matrix on each draw or hit test, so a zoom or pan of the owner needs no change to
 * the frame. Construction, scaleBy and moveBy all end in keepInside, and scaleBy and moveBy then
 * ask the owner to redraw.
 */
package com.norvenia.photolab.controls;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The crop frame over a CropImageView: a rectangle of fixed aspect (width / height) in the
 * coordinates of the rotated image, kept inside the image. The view dims what lies outside it.
 */
public class HighlightView {
    /**
     * Any mode other than None draws the outline orange and twice as thick.
     */
    public enum ModifyMode {
        None, Move, Grow
    }

    /** The frame never gets smaller than this part of the image's shorter side. */
    private static final float MIN_PART = 0.1f;

    private final CropImageView owner;
    private final RectF imageRect;
    final RectF cropRect;
    final float aspect;
    private ModifyMode mode = ModifyMode.None;

    private final Paint outsidePaint = new Paint();
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** The largest frame of the aspect that fits the image, centred. */
    HighlightView(CropImageView owner, RectF imageRect, float aspect) {
        // For a 400×300 image and aspect 1, w = 400 gives h = 400, too tall, so h = 300 and w =
        // 300, placed at left 50 and top 0.
        this(owner, imageRect, fit(imageRect, aspect), aspect);
    }

    HighlightView(CropImageView owner, RectF imageRect, RectF cropRect, float aspect) {
        this.owner = owner;
        this.imageRect = imageRect;
        // The frame is a copy, so later moves do not change the rect the caller passed.
        this.cropRect = new RectF(cropRect);
        this.aspect = aspect;

        outsidePaint.setColor(0x99000000);
        outlinePaint.setStyle(Paint.Style.STROKE);
        keepInside();
    }

    private static RectF fit(RectF imageRect, float aspect) {
        float w = imageRect.width();
        float h = w / aspect;
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * aspect;
        }
        float left = imageRect.centerX() - w / 2f;
        float top = imageRect.centerY() - h / 2f;
        return new RectF(left, top, left + w, top + h);
    }

    public void setMode(ModifyMode mode) {
        if (mode != this.mode) {
            this.mode = mode;
            owner.invalidate();
        }
    }

    /** Grows or shrinks the frame about its centre, keeping its aspect, inside the image. */
    public void scaleBy(float scale) {
        float w = cropRect.width() * scale;
        float h = cropRect.height() * scale;

        // Width is clamped first, then height, each time recomputing the other side from the
        // aspect, so the result keeps the aspect and fits the image.
        if (w > imageRect.width()) {
            w = imageRect.width();
            h = w / aspect;
        }
        if (h > imageRect.height()) {
            h = imageRect.height();
            w = h * aspect;
        }

        // The minimum holds for the frame's shorter side: with a 400×300 image min is 30, so an
        // aspect-2 frame scaled to 40×20 becomes 60×30.
        float min = Math.min(imageRect.width(), imageRect.height()) * MIN_PART;
        if (w < min || h < min) {
            if (w < h) {
                w = min;
                h = w / aspect;
            } else {
                h = min;
                w = h * aspect;
            }
        }

        float cx = cropRect.centerX();
        float cy = cropRect.centerY();
        cropRect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
        // Scaling about the centre can push an edge out of the image; keepInside shifts the frame
        // back without resizing it.
        keepInside();
        owner.invalidate();
    }

    /** Moves the frame by a distance given in view coordinates. */
    void moveBy(float dx, float dy) {
        // mapRadius(1) gives the matrix's scale, the fit times the zoom; at scale 2 a 20-pixel
        // drag moves the frame 10 image units.
        float scale = owner.getRotatedImageMatrix().mapRadius(1f);
        cropRect.offset(dx / scale, dy / scale);
        keepInside();
        owner.invalidate();
    }

    /**
     * Shifts by the amount that brings the left or else the right edge, and the top or else the
     * bottom edge, back inside the image; it never resizes.
     */
    private void keepInside() {
        float dx = 0;
        float dy = 0;
        if (cropRect.left < imageRect.left) {
            dx = imageRect.left - cropRect.left;
        } else if (cropRect.right > imageRect.right) {
            dx = imageRect.right - cropRect.right;
        }
        if (cropRect.top < imageRect.top) {
            dy = imageRect.top - cropRect.top;
        } else if (cropRect.bottom > imageRect.bottom) {
            dy = imageRect.bottom - cropRect.bottom;
        }
        cropRect.offset(dx, dy);
    }

    /** The frame in view coordinates. */
    RectF getScreenRect() {
        RectF r = new RectF(cropRect);
        owner.getRotatedImageMatrix().mapRect(r);
        return r;
    }

    boolean contains(float x, float y) {
        return getScreenRect().contains(x, y);
    }

    void draw(Canvas canvas) {
        RectF frame = getScreenRect();
        RectF image = new RectF(imageRect);
        owner.getRotatedImageMatrix().mapRect(image);

        // Full-width bands above and below the frame, then strips left and right of it between its
        // top and bottom, so no area is dimmed twice.
        canvas.drawRect(image.left, image.top, image.right, frame.top, outsidePaint);
        canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, outsidePaint);
        canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, outsidePaint);
        canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, outsidePaint);

        float density = owner.getResources().getDisplayMetrics().density;
        outlinePaint.setColor(mode == ModifyMode.None ? Color.WHITE : 0xFFFF8800);
        outlinePaint.setStrokeWidth((mode == ModifyMode.None ? 1f : 2f) * density);
        canvas.drawRect(frame, outlinePaint);
    }
}
