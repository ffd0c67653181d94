/*
 * A custom View that draws one drawable scaled to fit inside its padded area and, while zoom is
 * enabled, lets the user pinch to zoom and drag to pan. All geometry lives in transformData.
 * fitToBounds, applyScale and translateBy update it, and updateMatrix turns it into the matrix and
 * displayRect that onDraw uses. Layout feeds in through onMeasure and onSizeChanged. Touch feeds
 * in through onTouchEvent, which passes events to the gesture detector whose callbacks are
 * implemented here. The only public entry points that change the image are setImageDrawable,
 * setImageBitmap, setTransformData and setSupportZoom.
 */
package com.norvenia.photolab.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.norvenia.photolab.models.SizedTransformData;
import com.norvenia.photolab.models.SizedTransformView;
import com.norvenia.photolab.models.TransformData;
import com.norvenia.photolab.models.TransformView;
import com.norvenia.photolab.utils.RotationGestureDetector;
import com.norvenia.photolab.utils.RotationGestureListener;
import com.norvenia.photolab.utils.ScaleGestureEvent;

/**
 * A simple image view that fits the image into the edit area, with optional zoom and drag.
 */
public class SimpleImageView extends View implements RotationGestureListener {

    public static final String TAG = SimpleImageView.class.getName();

    /**
     * True on API 17 and lower, where onMeasure does not let a free dimension grow past its first
     * estimate.
     */
    private static final boolean legacySdk = Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1;

    private Drawable drawable;
    /**
     * The shared state behind the matrix, the clamping and onMeasure: scale, rotation, fractional
     * center, base image size and the sized center and range set by fitToBounds.
     */
    private final SizedTransformData transformData = new SizedTransformData(0, 0, 0, 0,
            -1, -1, 0.0000001f, 0, 0.5f, 0.5f);

    /**
     * A value of -1 means there is no previous point, and ACTION_MOVE only pans when both
     * coordinates are at least 0.
     */
    private PointF lastTouch = new PointF();

    /**
     * Set by fitToBounds to the fit ratio. applyScale uses it as the lower bound, and it becomes
     * the only allowed scale when zoom is off.
     */
    private float minScale = 1f;
    /**
     * These fractional center limits are recomputed by applyScale on every accepted scale and
     * enforced by clampTranslation.
     */
    private float minOffsetX = 0;
    private float maxOffsetX = 0.5f;
    private float minOffsetY = 0f;
    private float maxOffsetY = 0.5f;

    /**
     * Rebuilt together by updateMatrix: the matrix maps image pixels to view pixels, and
     * displayRect is the image's bounds after that mapping.
     */
    private final Matrix matrix = new Matrix();
    private final RectF displayRect = new RectF(0, 0, 0, 0);

    /**
     * Set only in onSizeChanged. Until then getWidth and getHeight are not usable, so fitToBounds
     * does nothing.
     */
    private boolean sizeKnown = false;
    private boolean supportZoom = true;

    /**
     * Gets touch events only while supportZoom is true and reports back through this view's
     * onRotationStart, onRotate and onRotationEnd.
     */
    private final RotationGestureDetector zoomDetector;

    public SimpleImageView(Context context) {
        super(context);
        setWillNotCacheDrawing(false);

        zoomDetector = new RotationGestureDetector(context, this);
    }

    public SimpleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotCacheDrawing(false);

        zoomDetector = new RotationGestureDetector(context, this);
    }

    public SimpleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotCacheDrawing(false);

        zoomDetector = new RotationGestureDetector(context, this);
    }

    /**
     * Like View.resolveSize but without state bits. For example, AT_MOST 500 with 800 desired
     * gives 500, EXACTLY gives the spec size, and UNSPECIFIED gives 800.
     */
    private int resolveMeasureSpec(int measureSpec, int desiredSize) {
        int result;
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (MeasureSpec.getMode(measureSpec)) {
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(specSize, desiredSize);
                break;

            case MeasureSpec.UNSPECIFIED:
            default:
                result = desiredSize;
        }
        return result;
    }

    /**
     * Example: a 1080x1920 view with no padding and a 2000x1000 image gives ratios 0.54 and 1.92,
     * so the ratio is 0.54. The fitted size is 1080x540, topOffset is 690, and the Y range becomes
     * 690..1230.
     */
    private void fitToBounds() {
        if (drawable == null || !sizeKnown) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();

        // The floor of 1 avoids division by zero while the base size is -1 (no drawable or no
        // intrinsic size) or 0.
        int imageWidth = Math.max((int) transformData.getBaseWidth(), 1);
        int imageHeight = Math.max((int) transformData.getBaseHeight(), 1);

        float paddedWidth = width - paddingLeft - paddingRight;
        float paddedHeight = height - paddingTop - paddingBottom;

        // Bounds are in image pixels; the matrix does all the scaling and moving.
        drawable.setBounds(0, 0, imageWidth, imageHeight);

        float ratio = Math.min(paddedWidth / imageWidth, paddedHeight / imageHeight);
        // The cap matches applyScale's upper bound of 4, so minScale never exceeds the largest
        // allowed scale.
        ratio = Math.min(ratio, 4.0f);
        minScale = ratio;
        float fittedWidth = imageWidth * ratio;
        float leftOffset = (paddedWidth - fittedWidth) / 2f;
        float fittedHeight = imageHeight * ratio;
        float topOffset = (paddedHeight - fittedHeight) / 2f;
        transformData.setRangeX(leftOffset + paddingLeft, width - leftOffset - paddingRight);
        transformData.setRangeY(topOffset + paddingTop, height - topOffset - paddingBottom);

        // The order matters. The forced applyScale recomputes the offset limits for the new
        // minScale even if the scale is unchanged, translateBy(0, 0) then clamps the current
        // center to those limits, and only then is the matrix rebuilt.
        applyScale(transformData.getScale(), true);
        translateBy(0, 0);
        updateMatrix();
    }

    /**
     * The offset is a fraction of the scaled image. The point at offsetX * scaledWidth is placed
     * at getSizedCenterX(), and likewise for Y. displayRect ends up as the image's on-screen rectangle.
     */
    protected boolean updateMatrix() {
        // Returns false only when both ranges are non-positive, while onDraw already skips drawing
        // when either one is.
        if (transformData.getRangeX() <= 0 && transformData.getRangeY() <= 0) {
            return false;
        }

        float scale = transformData.getScale();
        matrix.setScale(scale, scale);
        float xOffset = transformData.getSizedCenterX() - transformData.getCenterX() * transformData.getScaledWidth();
        float yOffset = transformData.getSizedCenterY() - transformData.getCenterY() * transformData.getScaledHeight();
        matrix.postTranslate(xOffset, yOffset);

        displayRect.set(0, 0, transformData.getBaseWidth(), transformData.getBaseHeight());
        matrix.mapRect(displayRect);

        return true;
    }

    /**
     * The arguments are fractions of the scaled image, not pixels. For example, with limits
     * 0.25..0.75, an offsetX of 0.9 becomes 0.75. The method always returns true.
     */
    protected boolean clampTranslation(float offsetX, float offsetY) {
        offsetX = Math.max(offsetX, minOffsetX);
        offsetX = Math.min(offsetX, maxOffsetX);

        offsetY = Math.max(offsetY, minOffsetY);
        offsetY = Math.min(offsetY, maxOffsetY);

        transformData.setCenter(offsetX, offsetY);
        return true;
    }

    /**
     * Returns false when the scale is unchanged and not forced, or when the scaled size is not
     * positive. In that second case the new scale is already stored but the offset limits keep
     * their old values.
     */
    protected boolean applyScale(float scale, boolean force) {
        if (supportZoom) {
            scale = Math.max(scale, minScale);
            scale = Math.min(scale, 4.0f);
        } else {
            scale = minScale;
        }

        if (!force && scale == transformData.getScale()) {
            return false;
        }

        transformData.setScale(scale);

        float scaledWidth = transformData.getScaledWidth();
        float scaledHeight = transformData.getScaledHeight();
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return false;
        }

        // The limits keep the image edge from passing getSizedCenterX() / scaledWidth. Example: centerX
        // 540 and a scaled width of 2160 give 0.25..0.75, so the left edge never moves right of x
        // = 0. When the image is narrower than twice centerX, both limits become 0.5 and the image
        // stays centred.
        minOffsetX = Math.min(Math.max(transformData.getSizedCenterX() / scaledWidth, 0f), 0.5f);
        maxOffsetX = 1 - minOffsetX;

        minOffsetY = Math.min(Math.max(transformData.getSizedCenterY() / scaledHeight, 0f), 0.5f);
        maxOffsetY = 1 - minOffsetY;

        return true;
    }

    /**
     * Returns true only while the detector reports a gesture in progress, so single-finger drags
     * fall through to the panning code in onTouchEvent.
     */
    protected boolean handleScaleTouch(MotionEvent event) {
        boolean handled = false;

        if (supportZoom) {
            zoomDetector.onTouchEvent(event);
            handled = zoomDetector.isInProgress();
        }

        return handled;
    }

    @Override
    public boolean onRotationStart(ScaleGestureEvent event) {
        return supportZoom;
    }

    /**
     * Called after a pinch and on UP, CANCEL and OUTSIDE, so the next move does not jump by the
     * distance the finger travelled meanwhile.
     */
    protected void resetLastTouch() {
        lastTouch.x = lastTouch.y = -1;
    }

    /**
     * dx and dy - pixel deltas
     *
     * @param dx x delta pixel offset
     * @param dy y delta pixel offset
     * @return true if was applied
     */
    protected boolean translateBy(float dx, float dy) {
        // Pixel deltas are turned into fractions of the scaled image. For example, dx = 216 with a
        // scaled width of 2160 adds 0.1 to the center. translateBy(0, 0) is used just to re-clamp
        // the current center.
        float scaledWidth = transformData.getScaledWidth();
        float scaledHeight = transformData.getScaledHeight();
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            return false;
        }

        // A zero scaled size was rejected above, so these divisions are finite.
        float offsetX = dx / scaledWidth + transformData.getCenterX();
        float offsetY = dy / scaledHeight + transformData.getCenterY();

        return clampTranslation(offsetX, offsetY);
    }

    @Override
    public boolean onRotate(ScaleGestureEvent event) {
        if (supportZoom) {
            float value = event.getScaleFactor();
            if (value != 0 && applyScale(value * transformData.getScale(), false)) {
                // A new scale changes the offset limits, so the center is clamped again before the
                // matrix is rebuilt.
                translateBy(0, 0);
                updateMatrix();
                invalidate();
            }
        }

        return true;
    }

    @Override
    public void onRotationEnd(ScaleGestureEvent event) {
    }

    public TransformData getTransformData() {
        // Builds a new TransformData from the four values, so callers cannot change this view's
        // state through it.
        return new TransformData(transformData.getScale(), transformData.getRotation(), transformData.getCenterX(), transformData.getCenterY());
    }

    public SizedTransformView getUnmodifiableSizedTransformData() {
        return transformData.toSizedView();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Reports overlapping content only when a background is set and its current drawable is
        // not null.
        return getBackground() != null && getBackground().getCurrent() != null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (drawable != null) {
            // Keeps the drawable's visibility in step with the view's; the second argument false
            // asks for no restart.
            drawable.setVisible(getVisibility() == VISIBLE, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawable != null) {
            drawable.setVisible(false, false);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Drawable d = drawable;
        // Same condition used by updateMatrix, but here either range being non-positive is enough
        // to skip drawing.
        if (d == null || (transformData.getRangeX() <= 0 || transformData.getRangeY() <= 0)) {
            return;
        }

        // Saving the count and restoring to it undoes the matrix concat for anything drawn after
        // this view.
        int count = canvas.getSaveCount();
        canvas.save();

        canvas.concat(matrix);

        d.draw(canvas);

        canvas.restoreToCount(count);
        canvas.clipRect(displayRect);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;

        // Desired aspect ratio of the view's contents (not including padding)
        float desiredAspect = 0.0f;

        // We are allowed to change the view's width
        boolean resizeWidth = false;

        // We are allowed to change the view's height
        boolean resizeHeight = false;

        // Get the padding of the view
        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int ptop = getPaddingTop();
        int pbottom = getPaddingBottom();

        if (drawable == null) {
            // If no drawable, its intrinsic size is 0.
            w = h = 0;
        } else {
            // Uses the same floor of 1 as fitToBounds, so desiredAspect below never divides by
            // zero.
            w = Math.max((int) transformData.getBaseWidth(), 1);  // our intrinsic width
            h = Math.max((int) transformData.getBaseHeight(), 1); // our intrinsic height

            int widthMode = MeasureSpec.getMode(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);

            if (widthMode != MeasureSpec.EXACTLY) {
                resizeWidth = true;
            }


            if (heightMode != MeasureSpec.EXACTLY) {
                resizeHeight = true;
            }

            desiredAspect = (float) w / (float) h;
        }

        // Reconcile our calculated size with the widthMeasureSpec and heightMeasureSpec
        int widthSize;
        int heightSize;

        if (resizeWidth || resizeHeight) {
            // If we get here, it means we want to resize to match the drawables aspect ratio, and we have
            // the freedom to change at least one dimension.

            widthSize = resolveMeasureSpec(widthMeasureSpec, w + pleft + pright);
            heightSize = resolveMeasureSpec(heightMeasureSpec, h + ptop + pbottom);

            // Constraints fixed?
            if (desiredAspect != 0.0f) {
                float actualAspect = (float) (widthSize - pleft - pright) /
                        (heightSize - ptop - pbottom);

                // Tolerance for float rounding, so an aspect that already matches is left alone.
                if (Math.abs(actualAspect - desiredAspect) > 0.0000001) {
                    boolean done = false;

                    // Try adjusting width to be proportional to height
                    if (resizeWidth) {
                        int newWidth = (int) (desiredAspect * (heightSize - ptop - pbottom)) +
                                pleft + pright;

                        // Allow the width to outgrow its original estimate if height is fixed.
                        if (!resizeHeight && !legacySdk) {
                            // On newer SDKs, with the height fixed, the width may go past its
                            // first estimate, up to the spec limit.
                            widthSize = resolveMeasureSpec(widthMeasureSpec, newWidth);
                        }

                        // The proportional width is only taken if it fits; otherwise the height is
                        // tried next.
                        if (newWidth <= widthSize) {
                            widthSize = newWidth;
                            done = true;
                        }
                    }

                    // Try adjusting height to be proportional to width
                    if (!done && resizeHeight) {
                        int newHeight = (int) ((widthSize - pleft - pright) / desiredAspect) +
                                ptop + pbottom;

                        // Allow the height to outgrow its original estimate if width is fixed.
                        if (!resizeWidth && !legacySdk) {
                            heightSize = resolveMeasureSpec(heightMeasureSpec, newHeight);
                        }

                        if (newHeight <= heightSize) {
                            heightSize = newHeight;
                        }
                    }
                }
            }
        } else {
            // We are either don't want to preserve the drawables aspect ratio, or we are not
            // allowed to change view dimensions. Just measure in the normal way.
            w += pleft + pright;
            h += ptop + pbottom;

            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());
            // resolveSizeAndState only exists from Honeycomb on, so older versions fall back to
            // resolveSize.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                widthSize = resolveSize(w, widthMeasureSpec);
                heightSize = resolveSize(h, heightMeasureSpec);
            } else {
                widthSize = resolveSizeAndState(w, widthMeasureSpec, 0);
                heightSize = resolveSizeAndState(h, heightMeasureSpec, 0);
            }

        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The first size change marks the size as known, and every size change refits the image to
        // the new bounds.
        super.onSizeChanged(w, h, oldw, oldh);

        sizeKnown = true;
        fitToBounds();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns false without consuming anything while zoom is off, so the view neither pans nor
        // zooms.
        if (!supportZoom) {
            return false;
        }

        boolean processed = false;
        if (handleScaleTouch(event)) {
            processed = true;
            resetLastTouch();
        } else {
            // getAction is not masked, so secondary-pointer actions carry index bits and reach the
            // default branch.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    processed = true;
                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    processed = true;
                    resetLastTouch();
                    break;

                case MotionEvent.ACTION_MOVE:
                    processed = true;
                    float oldX = lastTouch.x;
                    float oldY = lastTouch.y;
                    lastTouch.x = event.getX();
                    lastTouch.y = event.getY();
                    // The delta is old minus new. Dragging right lowers the center fraction, which
                    // moves the image right with the finger.
                    if (oldX >= 0 && oldY >= 0 && translateBy(oldX - lastTouch.x, oldY - lastTouch.y)) {
                        updateMatrix();
                        invalidate();
                    }
                    break;

                default:
                    processed = true;
                    break;
            }
        }

        return processed;
    }

    public void setImageBitmap(Bitmap bitmap) {
        Resources res = getContext().getResources();
        // Passing the resources lets BitmapDrawable use the display density for its intrinsic
        // size.
        setImageDrawable(new BitmapDrawable(res, bitmap));
    }

    public void setImageDrawable(Drawable drawable) {
        // The view is relaid out only when the intrinsic size changes. Every new drawable is
        // fitted, which gives it its bounds; a same-size drawable keeps the current zoom and offset.
        if (this.drawable != drawable) {
            this.drawable = drawable;
            int w = drawable == null ? -1 : drawable.getIntrinsicWidth();
            int h = drawable == null ? -1 : drawable.getIntrinsicHeight();
            // A layout is requested only when the intrinsic size differs from the stored base
            // size, because onMeasure depends on that size alone.
            if (w != transformData.getBaseWidth() || h != transformData.getBaseHeight()) {
                transformData.setBaseWidth(w);
                transformData.setBaseHeight(h);
                requestLayout();
            }
            fitToBounds();

            invalidate();
        }
    }

    /**
     * Turning zoom off pins the scale to minScale and re-clamps the center; turning it on keeps
     * the current scale within 1x..4x of the fit.
     */
    public void setSupportZoom(boolean supportZoom) {
        if (this.supportZoom != supportZoom) {
            this.supportZoom = supportZoom;
            applyScale(transformData.getScale(), true);
            translateBy(0, 0);
            updateMatrix();
        }
    }

    /**
     * WARNING!!!! If Drawable was changed then you need to call setTransformData AFTER drawable change not BEFORE!
     */
    public void setTransformData(TransformView transform) {
        // The stored values are only clamped by fitToBounds. If there is no drawable or the size
        // is not yet known, they stay unclamped until onSizeChanged or setImageDrawable runs
        // fitToBounds.
        if (transform != null) {
            transformData.setScale(transform.getScale());
            transformData.setRotation(transform.getRotation());
            transformData.setCenter(transform.getCenterX(), transform.getCenterY());

            fitToBounds();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility changes are forwarded to the drawable, as on attach and detach.
        super.setVisibility(visibility);
        if (drawable != null) {
            drawable.setVisible(visibility == VISIBLE, false);
        }
    }

}
