/*
 * Draws a text sticker over a transformed layout and supports editing it: the text along a
 * straight path, plus, while the sticker is active, a two-tone rectangular border with corner
 * dots. updateTextPath must run after any change to the text, scale, position or rotation, because
 * it alone rebuilds the path, the text paint, the border points and the hit-test corners that draw
 * and containsPoint read. Sticker centers are kept in unit coordinates (0..1 across the layout)
 * and projected to pixels through the layout's sized center and scaled size. Scale limits and the
 * allowed center range are recomputed from the measured text on each update, and moves and scaling
 * are clamped to them.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.models.SizedTransformView;
import com.norvenia.photolab.utils.TextSticker;

import org.xmlpull.v1.XmlPullParser;

public class StickerBorderDrawable extends Drawable {

    public static final String TAG = StickerBorderDrawable.class.getSimpleName();

    /**
     * Allowed range for the sticker center in unit coordinates; it starts as the whole layout and
     * is narrowed by updateBounds to keep the center at least half of the text's smaller on-screen
     * side away from each edge.
     */
    private final RectF unitBounds = new RectF(0f, 0f, 1f, 1f);
    private final TextSticker sticker;
    private final Path textPath = new Path();
    private final Paint textPaint = new Paint();
    /**
     * Hit-test quad as four x,y pairs in the same corner order as borderPoints (top-left,
     * top-right, bottom-right, bottom-left before rotation), read by containsPoint.
     */
    private final float[] cornerPoints = new float[8];
    private final float borderOffset;
    private final float borderWidth;
    /**
     * Corners of the text bounds grown by borderOffset on each side, where the white outline and
     * the corner dots are drawn.
     */
    private final float[] borderPoints = new float[8];
    /**
     * The same rectangle grown again by borderWidth on each side, so the black outline sits just
     * outside the white one.
     */
    private final float[] outerBorderPoints = new float[8];
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint blackPointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float blackPointRadius;
    private final float whitePointRadius;
    private Context context;
    private float minScale;
    private float maxScale;
    /**
     * Horizontal offset for drawTextOnPath: the negated left edge of the text bounds, so the first
     * glyph's ink starts at the start of the path.
     */
    private float textOffset;

    private SizedTransformView layout;

    public StickerBorderDrawable(Context context, TextSticker sticker, SizedTransformView layout) {

        if (sticker == null) {
            throw new IllegalArgumentException("TextSticker = null");
        }

        this.context = context;
        this.sticker = sticker;
        setLayout(layout);

        borderOffset = context.getResources().getDimensionPixelSize(R.dimen.sticker_border_offset);
        // Both outlines use a stroke a quarter of the border size dimension.
        borderWidth = context.getResources().getDimensionPixelSize(R.dimen.sticker_border_size) / 4f;

        blackBorderPaint.setColor(Color.BLACK);
        blackBorderPaint.setStyle(Paint.Style.STROKE);
        blackBorderPaint.setStrokeWidth(borderWidth);

        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);

        blackPointPaint.setColor(Color.BLACK);
        this.blackPointRadius = context.getResources().getDimensionPixelSize(R.dimen.sticker_border_black_point_radius);

        whitePointPaint.setColor(Color.WHITE);
        this.whitePointRadius = context.getResources().getDimensionPixelSize(R.dimen.sticker_border_white_point_radius);

    }

    @Override
    public int getOpacity() {
        // Reports a transparent format, so the drawable is not treated as covering what lies under
        // it.
        return PixelFormat.TRANSPARENT;
    }

    public TextSticker getSticker() {
        return sticker;
    }

    /**
     * Turns the sticker by degrees. The sticker's scale is not touched here.
     */
    public void rotateBy(float degrees) {
        sticker.rotateBy(degrees);
    }

    /**
     * Clamps each coordinate into unitBounds before storing it: with bounds 0.03..0.97 an x of 1.2
     * is stored as 0.97.
     */
    public void setPosition(float x, float y) {
        sticker.setPosition(Math.min(Math.max(x, unitBounds.left), unitBounds.right),
                Math.min(Math.max(y, unitBounds.top), unitBounds.bottom));
    }

    /**
     * Draws nothing for an inactive sticker. The black outline goes first so the white one lies
     * over it, then each of the four corners gets a black dot with a white dot drawn over it, all
     * from the points of the last updateTextPath.
     */
    public void drawBorder(Canvas canvas) {
        if (sticker.isActive()) {
            canvas.drawLine(outerBorderPoints[0], outerBorderPoints[1], outerBorderPoints[2], outerBorderPoints[3], blackBorderPaint);
            canvas.drawLine(outerBorderPoints[2], outerBorderPoints[3], outerBorderPoints[4], outerBorderPoints[5], blackBorderPaint);
            canvas.drawLine(outerBorderPoints[4], outerBorderPoints[5], outerBorderPoints[6], outerBorderPoints[7], blackBorderPaint);
            canvas.drawLine(outerBorderPoints[6], outerBorderPoints[7], outerBorderPoints[0], outerBorderPoints[1], blackBorderPaint);

            canvas.drawLine(borderPoints[0], borderPoints[1], borderPoints[2], borderPoints[3], borderPaint);
            canvas.drawLine(borderPoints[2], borderPoints[3], borderPoints[4], borderPoints[5], borderPaint);
            canvas.drawLine(borderPoints[4], borderPoints[5], borderPoints[6], borderPoints[7], borderPaint);
            canvas.drawLine(borderPoints[6], borderPoints[7], borderPoints[0], borderPoints[1], borderPaint);
            canvas.drawCircle(borderPoints[0], borderPoints[1], blackPointRadius, blackPointPaint);
            canvas.drawCircle(borderPoints[0], borderPoints[1], whitePointRadius, whitePointPaint);
            canvas.drawCircle(borderPoints[2], borderPoints[3], blackPointRadius, blackPointPaint);
            canvas.drawCircle(borderPoints[2], borderPoints[3], whitePointRadius, whitePointPaint);
            canvas.drawCircle(borderPoints[4], borderPoints[5], blackPointRadius, blackPointPaint);
            canvas.drawCircle(borderPoints[4], borderPoints[5], whitePointRadius, whitePointPaint);
            canvas.drawCircle(borderPoints[6], borderPoints[7], blackPointRadius, blackPointPaint);
            canvas.drawCircle(borderPoints[6], borderPoints[7], whitePointRadius, whitePointPaint);
        }
    }

    /**
     * Only swaps the reference; the cached points keep the old layout's projection until
     * updateTextPath runs again.
     */
    public void setLayout(SizedTransformView layout) {
        if (this.layout != layout) {
            this.layout = layout;
        }
    }

    public void updateTextPath() {
        if (layout.getRangeX() <= 0 || layout.getRangeY() <= 0) {
            // The layout view has not yet been measured, so there's nothing interesting we can do.
            return;
        }

        final String text = sticker.getText();
        final int textLength = text.length();
        // Scale limits are measured with the paint as the sticker creates it, before the sticker
        // and layout scales are applied to the copy below.
        final Paint stickerPaint = sticker.createPaint(context);
        final Rect r = new Rect();
        stickerPaint.getTextBounds(text, 0, textLength, r);
        final float unrotatedWidth = r.width();
        final float unrotatedHeight = r.height();
        if (unrotatedWidth <= 0 || unrotatedHeight <= 0) {
            // The text is too short to measure, so there's nothing interesting we can do.
            return;
        }

        final Paint.FontMetrics fm = stickerPaint.getFontMetrics();
        // The height passed on is the full font line height from top to bottom, not the ink height
        // of this text.
        updateScaleLimits(unrotatedWidth, fm.bottom - fm.top);

        this.textPaint.set(stickerPaint);

        // On-screen text size multiplies the base size by the sticker's and the layout's scale,
        // e.g. 40 * 1.5 * 0.5 = 30 px.
        this.textPaint.setTextSize(sticker.getTextSize() * sticker.getScale() * layout.getScale());

        final Rect tr = new Rect();
        this.textPaint.getTextBounds(text, 0, textLength, tr);
        textOffset = -tr.left;
        final float width = tr.width();
        final float height = tr.height();
        if (width <= 0 || height <= 0) {
            // The text is too short to measure, so there's nothing interesting we can do.
            return;
        }

        // Narrows the allowed center range for this on-screen size and re-clamps the center, so
        // the projection below uses the clamped center.
        updateBounds(width, height);

        final float hw = width / 2;
        final float hh = height / 2;
        // Maps the unit center to pixels: sized center 500, layout center 0.5, sticker center 0.6
        // and scaled width 1000 give 500 + 0.1 * 1000 = 600.
        final float projectedCenterX = layout.getSizedCenterX() + (sticker.getCenterX() - layout.getCenterX()) * layout.getScaledWidth();
        final float projectedCenterY = layout.getSizedCenterY() + (sticker.getCenterY() - layout.getCenterY()) * layout.getScaledHeight();
        final float x0 = projectedCenterX - hw;
        final float x1 = projectedCenterX + hw;
        // Corners run top-left (0,1), top-right (2,3), bottom-right (4,5), bottom-left (6,7), each
        // pushed out by borderOffset from a box of the text's size centered on the projected
        // center.
        borderPoints[0] = x0 - borderOffset;
        borderPoints[6] = x0 - borderOffset;
        borderPoints[1] = projectedCenterY - borderOffset - hh;
        borderPoints[3] = projectedCenterY - borderOffset - hh;
        borderPoints[2] = x1 + borderOffset;
        borderPoints[4] = x1 + borderOffset;
        borderPoints[5] = projectedCenterY + borderOffset + hh;
        borderPoints[7] = projectedCenterY + borderOffset + hh;
        outerBorderPoints[0] = borderPoints[0] - borderWidth;
        outerBorderPoints[6] = borderPoints[0] - borderWidth;
        outerBorderPoints[1] = borderPoints[1] - borderWidth;
        outerBorderPoints[3] = borderPoints[1] - borderWidth;
        outerBorderPoints[2] = borderPoints[2] + borderWidth;
        outerBorderPoints[4] = borderPoints[2] + borderWidth;
        outerBorderPoints[5] = borderPoints[5] + borderWidth;
        outerBorderPoints[7] = borderPoints[5] + borderWidth;
        // Baseline from x0 to x1, placed so the text bounds center on the projected center: bounds
        // top -30 and bottom 10 give the integer (-30 + 10) / 2 = -10, so the baseline sits 10 px
        // below the center and the ink spans 20 px above and below it.
        final float[] points =
                new float[]{x0, projectedCenterY - ((tr.top + tr.bottom) / 2), x1, projectedCenterY - ((tr.top + tr.bottom) / 2)};
        // Refills fm from the resized copy, since the earlier metrics came from the sticker's own
        // paint.
        this.textPaint.getFontMetrics(fm);
        cornerPoints[0] = cornerPoints[6] = x0;
        cornerPoints[2] = cornerPoints[4] = x1;
        // The hit-test corners span the full font line height around the baseline. They are
        // rotated with the border below.
        cornerPoints[3] = cornerPoints[1] = points[1] + fm.top;
        cornerPoints[7] = cornerPoints[5] = points[3] + fm.bottom;
        // Brings the combined rotation into 0..360: Java's % keeps the sign, so -30 stays -30 and
        // becomes 330.
        float angle = (layout.getRotation() + sticker.getRotation()) % 360f;
        if (angle != 0) {
            if (angle < 0) angle += 360f;
            final Matrix m = new Matrix();
            // All four point sets turn about the projected center, so border, hit-test quad and
            // baseline stay aligned.
            m.postRotate(angle, projectedCenterX, projectedCenterY);
            m.mapPoints(borderPoints);
            m.mapPoints(outerBorderPoints);
            m.mapPoints(cornerPoints);
            m.mapPoints(points);
            // These nudges keep the two ends apart on each axis, so the slope division below never
            // divides by zero.
            if (points[0] == points[2]) {
                points[2] = points[2] + 0.0001f;
            }
            if (points[1] == points[3]) {
                points[3] = points[3] + 0.0001f;
            }

            // Moves the end so its x lies one text width from the start, in the same direction,
            // and slides its y along the same line: start (0,0), end (70.7,70.7) and width 100
            // give end (100,100).
            final float savedx1 = points[2];
            final float savedy1 = points[3];
            points[2] = savedx1 > points[0] ? points[0] + hw * 2 : points[0] - hw * 2;
            points[3] = points[1] + (savedy1 - points[1]) * (points[2] - points[0]) / (savedx1 - points[0]);
            // Repeats the nudge for the recomputed end.
            if (points[0] == points[2]) {
                points[2] = points[2] + 0.0001f;
            }
            if (points[1] == points[3]) {
                points[3] = points[3] + 0.0001f;
            }
        }

        // The path is one straight segment that draw lays the text along.
        textPath.reset();
        textPath.moveTo(points[0], points[1]);
        textPath.lineTo(points[2], points[3]);

    }

    /**
     * Multiplies the current scale by the factor and caps it at maxScale; the floor is the smaller
     * of the current scale and minScale, so a sticker already below minScale is not pushed up but
     * cannot shrink further. Current 2, factor 1.5 and maxScale 2.5 give 2.5; current 0.2,
     * minScale 0.5 and factor 0.5 give max(0.1, 0.2) = 0.2.
     */
    public void setScaleClamped(float scale) {
        float current = sticker.getScale();
        scale = Math.max(Math.min(current * scale, maxScale), Math.min(current, minScale));
        sticker.setScale(scale);
    }

    /**
     * Takes the pixel values as a displacement: each is divided by the layout's scaled size and
     * added to the current unit center, then clamped, so 50 px on a 1000 px scaled width moves x
     * by 0.05.
     */
    public void moveToPixel(float pixelX, float pixelY) {
        float scaledWidth = layout.getScaledWidth();
        float scaledHeight = layout.getScaledHeight();
        if (scaledWidth <= 0 || scaledHeight <= 0) {
            // The layout view has not yet been measured, so there's nothing interesting we can do.
            return;
        }
        setPosition(pixelX / scaledWidth + sticker.getCenterX(), pixelY / scaledHeight + sticker.getCenterY());
    }

    /**
     * Bounds of the text at the sticker's scale only; unlike updateTextPath, the layout scale is
     * not applied.
     */
    public Rect measureText() {
        Rect r = new Rect();
        String text = sticker.getText();
        Paint p = sticker.createPaint(context);
        p.setTextSize(sticker.getTextSize() * sticker.getScale());
        p.getTextBounds(text, 0, text.length(), r);
        return r;
    }

    /**
     * Half the smaller text side becomes a margin in unit coordinates per axis: width 200 and
     * height 60 give 30 px, which on a 1000 px scaled width is 0.03, so x is kept within
     * 0.03..0.97; the current center is then re-clamped.
     */
    public void updateBounds(float width, float height) {
        final float minDim = Math.min(width, height) / 2;
        float x = minDim / layout.getScaledWidth();
        float y = minDim / layout.getScaledHeight();
        unitBounds.left = x;
        unitBounds.right = 1f - x;
        unitBounds.top = y;
        unitBounds.bottom = 1f - y;
        setPosition(sticker.getCenterX(), sticker.getCenterY());
    }

    /**
     * Throws, like the other overrides below that throw UnsupportedOperationException, so this
     * drawable is driven only through draw and this class's own methods.
     */
    @Override
    public void clearColorFilter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;
        }
        // Text first, then the border over it, so the outline is not hidden by the glyphs.
        canvas.drawTextOnPath(sticker.getText(), textPath, textOffset, 0f, textPaint);
        drawBorder(canvas);
    }

    /**
     * Cross product of the edge (x0,y0)->(x1,y1) with the vector from (x1,y1) to the point; its
     * sign tells which side of the edge's line the point lies on, and zero means on the line.
     */
    private static float sideSign(final float x0, final float y0, final float x1, final float y1, final float x, final float y) {
        return (x1 - x0) * (y - y1) - (y1 - y0) * (x - x1);
    }

    /**
     * minScale is the scale at which the smaller of text width and line height reaches the minimum
     * size dimension on screen after the layout scale, never below 0.001. maxScale lets the larger
     * of the two reach 90% of the smaller base side, never below minScale: base 1000x800, width
     * 200 and line height 50 give 720 / 200 = 3.6. Re-clamping with a factor of 1 lowers a scale
     * above maxScale to maxScale and leaves one below minScale as it is.
     */
    public void updateScaleLimits(float textWidth, float lineHeight) {
        final float min = context.getResources().getDimensionPixelSize(R.dimen.sticker_min_size);
        minScale = Math.max(0.001f, min / layout.getScale() / Math.min(textWidth, lineHeight));
        final float max = 0.9f * Math.min(layout.getBaseWidth(), layout.getBaseHeight());
        maxScale = Math.max(minScale, max / Math.max(textWidth, lineHeight));
        setScaleClamped(1f);
    }

    /**
     * Treats the corner quad as convex: the point is inside when, for every edge, it lies on the
     * same side as the third corner does of the first edge; points on an edge's line count as
     * inside.
     */
    public boolean containsPoint(float x, float y) {
        final float d1 = sideSign(cornerPoints[0], cornerPoints[1], cornerPoints[2],
                cornerPoints[3], x, y);
        // A zero only means the point is on the line through that edge, so the inside is the side
        // of the first edge on which the third corner lies.
        boolean expectPositive = sideSign(cornerPoints[0], cornerPoints[1], cornerPoints[2],
                cornerPoints[3], cornerPoints[4], cornerPoints[5]) > 0;
        if (d1 != 0 && (d1 > 0) != expectPositive) {
            return false;
        }
        final float d2 = sideSign(cornerPoints[2], cornerPoints[3], cornerPoints[4],
                cornerPoints[5], x, y);
        if (d2 != 0 && (d2 > 0) != expectPositive) {
            return false;
        }
        final float d3 = sideSign(cornerPoints[4], cornerPoints[5], cornerPoints[6],
                cornerPoints[7], x, y);
        if (d3 != 0 && (d3 > 0) != expectPositive) {
            return false;
        }
        final float d4 = sideSign(cornerPoints[6], cornerPoints[7], cornerPoints[0],
                cornerPoints[1], x, y);
        return d4 == 0 || (d4 > 0) == expectPositive;
    }

    @Override
    public void setAlpha(int alpha) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setColorFilter(int color, PorterDuff.Mode mode) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isStateful() {
        // Reports stateful, while getState derives the state from the sticker and setState throws.
        return true;
    }

    @Override
    public boolean setState(int[] stateSet) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int[] getState() {
        // FOCUSE, MOVE and GROW_AND_ROTATE report window-focused and focused; every other sticker
        // state reports an empty set.
        switch (sticker.getState()) {
            case FOCUSE:
            case MOVE:
            case GROW_AND_ROTATE:
                return new int[]{
                        android.R.attr.state_window_focused,
                        android.R.attr.state_focused
                };
            default:
                return new int[0];
        }
    }

    @Override
    public Drawable mutate() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Region getTransparentRegion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void invalidateSelf() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void jumpToCurrentState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unscheduleSelf(Runnable what) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setChangingConfigurations(int configs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setBounds(Rect bounds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAutoMirrored(boolean mirrored) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDither(boolean dither) {
        throw new UnsupportedOperationException();
    }

}
