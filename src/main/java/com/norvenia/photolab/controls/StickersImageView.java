/*
 * Layers movable, rotatable text stickers over the image shown by the parent view and routes
 * touch, rotation and double-tap input to them. The stickers list is ordered top first and
 * getFocusedSticker looks only at its first element. Drawing walks the list from the end so the
 * first sticker is painted last, and getStickers and setStickers reverse that order so a saved
 * array rebuilds the same stack. Touch handling shares downPoint, lastPoint and pressTime with
 * StickerLongPressRunnable and StickersDoubleTapListener. Focus changes go to the optional
 * OnStickerStateChangeListener.
 */
package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.norvenia.photolab.models.SizedTransformView;
import com.norvenia.photolab.utils.FontLoader;
import com.norvenia.photolab.utils.ScaleGestureEvent;
import com.norvenia.photolab.utils.TextSticker;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * {@link SimpleImageView} implementation adding pure stickers support.<br/>
 * <p/>
 * {@link #stickers} - list of available stickers on the image<br/>
 * {@link #getFocusedSticker()} - returns currently focused {@link com.norvenia.photolab.utils.TextSticker}
 */
public class StickersImageView extends SimpleImageView {

    public static final String TAG = StickersImageView.class.getSimpleName();

    /**
     * Top sticker first. The code paths that focus a lower sticker (long press, tap) move it to
     * index 0, because focus is read only there.
     */
    final LinkedList<StickerBorderDrawable> stickers = new LinkedList<>();

    private boolean editable = true;

    /**
     * Token for StickerLongPressRunnable: it holds the down time while a long press is pending and
     * -1 once a move past the slop, an up, a cancel, a rotation or a double tap voids it.
     */
    long pressTime = -1L;
    /**
     * Half the platform touch slop, in pixels; taps and drags are told apart against it.
     */
    private int touchSlop;
    /**
     * Where the current pointer went down, while lastPoint tracks its latest position. Both are
     * set negative to stop the rest of a gesture from being read as a drag or tap.
     */
    final PointF downPoint = new PointF(-1, -1);
    final PointF lastPoint = new PointF(-1, -1);

    /**
     * Optional; every call site checks it for null.
     */
    OnStickerStateChangeListener stickerListener;
    private GestureDetector gestureDetector;

    public StickersImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public StickersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StickersImageView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Integer division halves the platform value, so a scaled slop of 15 px gives 7 and drags
     * start after a shorter movement than the system default.
     */
    protected static int computeTouchSlop(final Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        return configuration.getScaledTouchSlop() / 2;
    }

    private void init(final Context context) {
        touchSlop = computeTouchSlop(context);
        // The detector only sees events that onTouchEvent passes on, which it does while editable
        // with at least one sticker.
        gestureDetector = new GestureDetector(context, new StickersDoubleTapListener(this));
    }

    public StickerBorderDrawable addSticker(TextSticker sticker) {
        return addStickerWithFocus(sticker, true);
    }

    /**
     * With needFocus false the sticker is only put on top. No state change, listener call, path
     * update or fit happens; setStickers does those once for the whole batch.
     */
    public StickerBorderDrawable addStickerWithFocus(TextSticker sticker, boolean needFocus) {
        final StickerBorderDrawable newSticker = new StickerBorderDrawable(getContext(), sticker,
                getUnmodifiableSizedTransformData());
        // Only index 0 is checked for focus, so the old top loses its active state before the new
        // drawable is pushed in front of it.
        if (needFocus) {
            // un-focus the previously focused sticker
            if (!stickers.isEmpty()) {
                final StickerBorderDrawable prevSticker = stickers.getFirst();
                final TextSticker prevTextSticker = prevSticker.getSticker();
                if (prevTextSticker.isActive()) {
                    prevTextSticker.setState(TextSticker.State.NONE);
                    if (stickerListener != null) {
                        stickerListener.onStickerUnfocused(prevSticker);
                    }
                }
            }

            // append new sticker at the beginning of the stickers collection
            if (editable) {
                sticker.setState(TextSticker.State.FOCUSE);
                // The listener runs before the drawable is in the list, so getFocusedSticker
                // called from inside it returns null.
                if (stickerListener != null) stickerListener.onStickerFocused(newSticker);
            }

            stickers.addFirst(newSticker);
            newSticker.updateTextPath();
            // Zooms the image out if needed so the new focused sticker's text fits.
            fitToBounds();
        } else {
            stickers.addFirst(newSticker);
        }
        return newSticker;
    }

    /**
     * Sizes the text to fit 75% of the visible range divided by the current zoom; for example,
     * rangeX 1200 at scale 2 allows a width of 1200 * 0.75 / 2 = 450. It uses font index 0 and the
     * default color, places the sticker at the data center, and adds it focused.
     */
    public StickerBorderDrawable addTextSticker(String text) {
        final int color = TextSticker.DEFAULT_COLOR;
        final Typeface typeface = FontLoader.getTypeface(getContext(), 0);
        final Paint basePaint = TextSticker.copyBasePaint();
        basePaint.setColor(color);
        basePaint.setTypeface(typeface);
        final SizedTransformView data = super.getUnmodifiableSizedTransformData();
        final float scale = data.getScale();
        final float textSize = TextSticker.fitTextSize(basePaint, text,
                (data.getRangeX() * 0.75f) / scale,
                (data.getRangeY() * 0.75f) / scale);
        return addSticker(new TextSticker(text, textSize, color, 0, 1f, 0, data
                .getCenterX(), data.getCenterY()));
    }

    /**
     * Returns the sticker it unfocused, or null when the top sticker is missing or inactive. The
     * update and invalidate flags let callers put off the path rebuild and redraw.
     */
    public StickerBorderDrawable deselectFocusedSticker(boolean update, boolean invalidate) {
        final StickerBorderDrawable sticker = getFocusedSticker();
        if (sticker != null) {
            final TextSticker textSticker = sticker.getSticker();
            if (textSticker.isActive()) {
                textSticker.setState(TextSticker.State.NONE);

                if (stickerListener != null) {
                    stickerListener.onStickerUnfocused(sticker);
                    stickerListener.onStickersChanged();
                }
                if (update) {
                    sticker.updateTextPath();
                }
                if (invalidate) {
                    invalidate();
                }
                return sticker;
            }
        }
        return null;
    }

    /**
     * Stacks the items above the existing stickers, items[0] lowest and the last item on top,
     * matching the order getStickers returns. Null or empty input changes nothing. The previous
     * focus is dropped first. Paths are rebuilt and the view redrawn only when the transform has a
     * positive range on both axes.
     */
    public void setStickers(final TextSticker[] items) {
        if (items != null && items.length > 0) {
            final int count = items.length;
            final SizedTransformView data = super.getUnmodifiableSizedTransformData();
            final boolean hasBounds = data.getRangeX() > 0 && data.getRangeY() > 0;
            final StickerBorderDrawable preFocusedSticker = getFocusedSticker();
            if (preFocusedSticker != null) {
                final TextSticker textSticker = preFocusedSticker.getSticker();
                if (textSticker.isActive()) {
                    textSticker.setState(TextSticker.State.NONE);
                    if (stickerListener != null)
                        stickerListener.onStickerUnfocused(preFocusedSticker);
                    if (hasBounds) {
                        preFocusedSticker.updateTextPath();
                    }
                }
            }

            for (TextSticker item : items) {
                addStickerWithFocus(item, false);
            }

            // The new top item counts as focused only if it arrived in an active state; otherwise
            // the listener just hears that the set changed.
            if (stickerListener != null) {
                final StickerBorderDrawable focusedSticker = getFocusedSticker();
                if (focusedSticker == null) {
                    stickerListener.onStickersChanged();
                } else {
                    stickerListener.onStickerFocused(focusedSticker);
                }
            }

            if (hasBounds) {
                // The first count entries are exactly the items just added, so only their paths
                // are rebuilt.
                int i = 0;
                for (StickerBorderDrawable sticker : stickers) {
                    sticker.updateTextPath();

                    if (++i >= count) {
                        break;
                    }
                }

                invalidate();
            }
        }
    }

    /**
     * When the parent reports a changed matrix, every sticker's path is rebuilt so the stickers
     * follow zoom and pan; returns whether anything changed.
     */
    @Override
    protected boolean updateMatrix() {
        if (super.updateMatrix()) {
            final int count = stickers.size();
            int i = 0;
            for (StickerBorderDrawable sticker : stickers) {
                sticker.updateTextPath();

                if (++i >= count) {
                    break;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Clearing the points and any pending long press keeps a two-finger gesture from also being
     * read as a drag, tap or long press. With a focused sticker the gesture is claimed for it;
     * otherwise the parent handles it.
     */
    @Override
    public boolean onRotationStart(ScaleGestureEvent event) {
        downPoint.x = lastPoint.x = -1;
        downPoint.y = lastPoint.y = -1;
        pressTime = -1L;
        if (editable && !stickers.isEmpty()) {
            final StickerBorderDrawable sticker = getFocusedSticker();
            if (sticker != null) {
                sticker.getSticker().setState(TextSticker.State.GROW_AND_ROTATE);
                sticker.updateTextPath();
                invalidate();
                return true;
            }
        }
        return super.onRotationStart(event);
    }

    @Override
    public boolean onRotate(ScaleGestureEvent event) {
        if (editable && !stickers.isEmpty()) {
            final StickerBorderDrawable sticker = getFocusedSticker();
            if (sticker != null) {
                boolean invalidate = false;
                float scale = event.getScaleFactor();
                // A factor of 1 changes nothing and 0 would collapse the sticker, so both are
                // skipped.
                if (scale != 1f && scale != 0f) {
                    invalidate = true;
                    sticker.setScaleClamped(scale);
                }

                // The angle is a per-event delta, so rotation builds up across the gesture.
                float rotate = (float) event.getAngleDelta();
                if (rotate != 0f) {
                    invalidate = true;
                    sticker.rotateBy(rotate);
                }

                if (invalidate) {
                    sticker.updateTextPath();
                    invalidate();
                }
                return true;
            }
        }
        return super.onRotate(event);
    }

    /**
     * Zooms out when the focused sticker's text is too large for the visible range, then clamps
     * translation around the sticker's center. It does nothing without a focused sticker.
     */
    protected void fitToBounds() {
        final StickerBorderDrawable sticker = getFocusedSticker();
        if (sticker != null) {
            final TextSticker textSticker = sticker.getSticker();
            final Rect bounds = sticker.measureText();
            final SizedTransformView data = getUnmodifiableSizedTransformData();

            final float rangeX = data.getRangeX();
            final float rangeY = data.getRangeY();
            // Example: a range of 1000 x 800 and text bounds of 2000 x 400 give min(0.5, 2) * 0.9
            // = 0.45. At current scale 1 the image zooms to 0.45; at 0.3 nothing changes, since
            // only zooming out is applied. With a positive range, a zero text width or height
            // makes that ratio infinite, so the other axis decides.
            final float scale = Math.min(rangeX / bounds.width(), rangeY / bounds.height()) * 0.9f;

            if (scale < data.getScale()) {
                applyScale(scale, true);
            }

            // Translation is clamped using the sticker center, and the matrix and paths are
            // refreshed only if that changed something.
            clampTranslation(textSticker.getCenterX(), textSticker.getCenterY());
            if (updateMatrix()) {
                invalidate();
            }
        }
    }

    /**
     * Only a sticker left in GROW_AND_ROTATE by onRotationStart returns to FOCUSE here; any other
     * end of rotation goes to the parent.
     */
    @Override
    public void onRotationEnd(ScaleGestureEvent event) {
        if (editable && !stickers.isEmpty()) {
            pressTime = -1L;
            final StickerBorderDrawable sticker = getFocusedSticker();
            if (sticker != null) {
                final TextSticker textSticker = sticker.getSticker();
                if (TextSticker.State.GROW_AND_ROTATE.equals(textSticker.getState())) {
                    textSticker.setState(TextSticker.State.FOCUSE);
                    sticker.updateTextPath();
                    invalidate();
                    return;
                }
            }
        }
        super.onRotationEnd(event);
    }

    /**
     * Deselecting first makes the listener hear the unfocus; the clear itself sends no callback.
     */
    public void clearStickers() {
        deselectFocusedSticker(true, false);
        stickers.clear();
        invalidate();
    }

    public void removeFocusedSticker() {
        final StickerBorderDrawable sticker = getFocusedSticker();
        if (sticker != null) {
            // removeFirst is valid because getFocusedSticker only ever returns the first element.
            stickers.removeFirst();
            if (stickerListener != null) {
                stickerListener.onStickerRemoved(sticker);
                stickerListener.onStickersChanged();
            }
            invalidate();
        }
    }

    /**
     * Null when the list is empty or the top sticker is inactive.
     */
    public StickerBorderDrawable getFocusedSticker() {
        if (!stickers.isEmpty()) {
            final StickerBorderDrawable sticker = stickers.getFirst();
            if (sticker.getSticker().isActive()) {
                return sticker;
            }
        }
        return null;
    }

    /**
     * Returns null, not an empty array, when there are no stickers. The array is filled from its
     * end, so list [A top, B, C bottom] gives [C, B, A], which setStickers turns back into A on
     * top.
     */
    public TextSticker[] getStickers() {
        final int count = stickers.size();
        if (count <= 0) return null;

        final TextSticker[] ret = new TextSticker[count];
        Iterator<StickerBorderDrawable> it = stickers.iterator();
        for (int i = count - 1; i >= 0; i--) {
            ret[i] = it.next().getSticker();
        }
        return ret;
    }

    public int getStickersCount() {
        return stickers.size();
    }

    /**
     * Stickers are drawn after the image and in reverse list order, so the top sticker is painted
     * last and covers the others.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw stickers
        ListIterator<StickerBorderDrawable> iterator = stickers.listIterator(stickers.size());
        while (iterator.hasPrevious()) {
            iterator.previous().draw(canvas);
        }
    }

    /**
     * Sticker handling runs only while editable with at least one sticker. Cases that break out of
     * the switch still pass the event to the parent, while cases that return true keep it from the
     * parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editable && !stickers.isEmpty()) {

            // A handled double tap voids both points and the pending long press, so the same
            // events do not also act as a tap or drag.
            if (gestureDetector.onTouchEvent(event)) {
                downPoint.x = lastPoint.x = -Integer.MAX_VALUE;
                downPoint.y = lastPoint.y = -Integer.MAX_VALUE;
                pressTime = -1L;
                return true;
            }

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    final float x = event.getX();
                    final float y = event.getY();
                    // A long press is scheduled for the first inactive sticker under the pointer,
                    // front to back. The runnable carries this press time, so a later press voids
                    // it.
                    downPoint.x = lastPoint.x = x;
                    downPoint.y = lastPoint.y = y;
                    // schedule a long press check for the first non-focused sticker under the pointer
                    for (StickerBorderDrawable sticker : stickers) {
                        if (sticker.containsPoint(x, y) && !sticker.getSticker().isActive()) {
                            pressTime = System.currentTimeMillis();
                            postDelayed(new StickerLongPressRunnable(
                                            this,
                                            pressTime,
                                            sticker),
                                    ViewConfiguration.getLongPressTimeout());
                            break;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger voids both points, so neither drag nor tap code acts again
                    // until the next ACTION_DOWN.
                    lastPoint.x = lastPoint.y = downPoint.x = downPoint.y = -Integer.MAX_VALUE;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // lastPoint is updated on every move, so steps below the slop are dropped
                    // rather than saved. With down at (100,100) and slop 8, a move to (104,100)
                    // does nothing; a move to (110,100) is 10 from down and moves the sticker by
                    // only 6.
                    if (lastPoint.x >= 0f && lastPoint.y >= 0f) {
                        final float x = event.getX();
                        final float y = event.getY();
                        final float dx = x - lastPoint.x;
                        final float dy = y - lastPoint.y;
                        lastPoint.x = x;
                        lastPoint.y = y;

                        final StickerBorderDrawable sticker = stickers.getFirst();
                        final TextSticker textSticker = sticker.getSticker();
                        if (textSticker.isActive()) {
                            // The parent's scale touch handling gets the event first; the sticker
                            // moves only when the parent does not use it.
                            if (!super.handleScaleTouch(event)) {
                                if (downPoint.x >= 0f && downPoint.y >= 0f) {

                                    final double ddx = x - downPoint.x;
                                    final double ddy = y - downPoint.y;

                                    final double dShiftFromPressPoint = Math.sqrt(Math.pow(Math
                                            .abs(ddx), 2) + Math.pow(Math.abs(ddy), 2));

                                    final double dShift = Math.sqrt(Math.pow(Math.abs(dx), 2) + Math
                                            .pow(Math.abs(dy), 2));

                                    if (dShiftFromPressPoint > touchSlop || dShift > touchSlop) {
                                        pressTime = -1L;
                                        textSticker.setState(TextSticker.State.MOVE);
                                        sticker.moveToPixel(dx, dy);
                                        fitToBounds();
                                    }
                                }
                            }
                            // While the top sticker is focused, every tracked move is consumed,
                            // even below the slop, so the parent does not receive it.
                            return true;
                        }
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // An up always voids the pending long press. A voided down point, set by a
                    // second finger or a double tap, exits the switch and skips both the tap logic
                    // and the cancel cleanup.
                    pressTime = -1L;

                    if (downPoint.x < 0 || downPoint.y < 0) {
                        break;
                    }

                    final float x = event.getX();
                    final float y = event.getY();
                    final double dShift = Math.sqrt(Math.pow(Math.abs(x - downPoint.x), 2) + Math
                            .pow(Math.abs(y - downPoint.y), 2));
                    final double dShiftFromLastPoint = Math.sqrt(Math.pow(Math
                            .abs(x - lastPoint.x), 2) + Math.pow(Math
                            .abs(y - lastPoint.y), 2));

                    // A tap must stay within the slop from both the down point and the last point;
                    // it is tested at the midpoint of down and up.
                    if (dShift < touchSlop && dShiftFromLastPoint < touchSlop) {

                        PointF tapPoint = new PointF(
                                (event.getX() + downPoint.x) / 2f,
                                (event.getY() + downPoint.y) / 2f);

                        Iterator<StickerBorderDrawable> iterator = stickers.iterator();
                        StickerBorderDrawable sticker = iterator.next();
                        // next() cannot fail here because the list is known to be non-empty. A tap
                        // on the top sticker reports a tap if it is focused and focuses it
                        // otherwise.
                        if (sticker.containsPoint(tapPoint.x, tapPoint.y)) {
                            // pass click events to the top sticker
                            if (!super.handleScaleTouch(event)) {
                                final TextSticker textSticker = sticker.getSticker();
                                if (textSticker.isActive()) {
                                    if (stickerListener != null)
                                        // invoke onStickerTapped event
                                        stickerListener.onStickerTapped(sticker);
                                } else {
                                    textSticker.setState(TextSticker.State.FOCUSE);
                                    // invoke onStickerFocused event
                                    if (stickerListener != null)
                                        stickerListener.onStickerFocused(sticker);
                                    sticker.updateTextPath();
                                    fitToBounds();
                                    invalidate();
                                }
                            }
                            return true;
                        } else {
                            // un-focus the top sticker, if we are here...
                            boolean topUnfocused = false;
                            // The top sticker loses focus first; lower stickers are then searched
                            // front to back for one under the tap.
                            final TextSticker textSticker = sticker.getSticker();
                            if (textSticker.isActive()) {
                                textSticker.setState(TextSticker.State.NONE);
                                topUnfocused = true;
                                if (stickerListener != null)
                                    stickerListener.onStickerUnfocused(sticker);
                                sticker.updateTextPath();
                            }

                            // so now - it's time to check... maybe, user selected the sticker, which
                            // now has been covered by another sticker
                            while (iterator.hasNext()) {
                                sticker = iterator.next();
                                if (sticker.containsPoint(tapPoint.x, tapPoint.y)) {

                                    // ok, found, now remove the sticker from its current position
                                    iterator.remove();

                                    // and place it on the top of stickers
                                    stickers.addFirst(sticker);

                                    // If the parent's scale handling takes the event, the found
                                    // sticker stays at the front but is not focused.
                                    if (!super.handleScaleTouch(event)) {
                                        final TextSticker stickerText = sticker.getSticker();
                                        if (!stickerText.isActive()) {
                                            stickerText.setState(TextSticker.State.FOCUSE);
                                            // invoke onStickerFocused event
                                            if (stickerListener != null)
                                                stickerListener.onStickerFocused(sticker);
                                            sticker.updateTextPath();
                                            fitToBounds();
                                            invalidate();
                                        }
                                    }

                                    return true;
                                }
                            }

                            // Reached only when no sticker was hit; the change is reported only if
                            // the top sticker actually lost focus.
                            if (topUnfocused) {
                                if (stickerListener != null)
                                    stickerListener.onStickersChanged();
                                invalidate();
                            }
                        }

                        break;
                    }
                    // not a tap: finish the gesture the same way as a cancel
                }

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE: {
                    // Also reached by an up that was not a tap, so a drag ends here: a sticker
                    // left in MOVE goes back to FOCUSE.
                    downPoint.x = lastPoint.x = -Integer.MAX_VALUE;
                    downPoint.y = lastPoint.y = -Integer.MAX_VALUE;
                    pressTime = -1L;

                    final StickerBorderDrawable sticker = getFocusedSticker();
                    if (sticker != null) {
                        final TextSticker textSticker = sticker.getSticker();
                        if (!TextSticker.State.FOCUSE.equals(textSticker.getState())) {
                            textSticker.setState(TextSticker.State.FOCUSE);
                            sticker.updateTextPath();
                            invalidate();
                        }
                    }
                    break;
                }
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Turning editing off unfocuses only the first non-idle sticker found; turning it back on
     * refocuses nothing.
     */
    public void setEditable(final boolean isEditable) {
        if (editable != isEditable) {
            editable = isEditable;

            if (!editable) {
                // un-focus the first non-idle sticker and invalidate view
                for (StickerBorderDrawable sticker : stickers) {
                    TextSticker textSticker = sticker.getSticker();
                    if (!TextSticker.State.NONE.equals(textSticker.getState())) {
                        textSticker.setState(TextSticker.State.NONE);
                        if (stickerListener != null) stickerListener.onStickerUnfocused(sticker);
                        sticker.updateTextPath();
                        invalidate();
                        break;
                    }
                }
            }
        }
    }

    public void setOnStickerStateChangeListener(final OnStickerStateChangeListener listener) {
        stickerListener = listener;
    }

}
