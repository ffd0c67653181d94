/*
 * Tracks a two-finger rotation and reports it to a RotationGestureListener as start, rotate and
 * end calls. Before a gesture starts, a second finger going down either starts it at once or
 * leaves a pending start, if either finger lies within the edge slop of the screen border. Later
 * moves retry that pending start until both fingers are inside. While in progress, each move
 * recomputes the angle and span between the two pointers relative to prevEvent, the last event the
 * listener accepted. The getters return values cached from the most recently processed event.
 */
package com.norvenia.photolab.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class RotationGestureDetector
        implements ScaleGestureEvent
{
    public static final String CLASS_NAME = RotationGestureDetector.class.getName();
    private final Context context;
    /**
     * Distance in pixels from each screen edge that counts as too close to begin a gesture.
     */
    private final float edgeSlop;
    private final RotationGestureListener listener;
    private boolean inProgress;
    /**
     * True while a start is pending because a finger was near an edge; it is false whenever
     * inProgress is true.
     */
    private boolean started;
    /**
     * Recomputed at each second-finger press from the display size minus edgeSlop.
     */
    private float rightBound;
    private float bottomBound;
    /**
     * scaleFactor, prevSpan and curSpan use -1 as a not-yet-computed marker and are filled in
     * lazily by their getters.
     */
    private float scaleFactor;
    private float prevSpan;
    private float curSpan;
    /**
     * Angles of the vector from pointer 0 to pointer 1, in radians from atan2.
     */
    private double prevAngle;
    private double curAngle;
    private float curPressure;
    private float prevPressure;
    private float prevVectorX;
    private float prevVectorY;
    private float curVectorX;
    private float curVectorY;
    /**
     * The midpoint of the two pointers, the one pointer that is inside or remains, or -1 when both
     * are near an edge.
     */
    private float focusX;
    private float focusY;
    private long timeDelta;

    /**
     * Private copies from MotionEvent.obtain, recycled by this class in updateVectors and reset.
     */
    private MotionEvent curEvent;
    private MotionEvent prevEvent;

    public RotationGestureDetector(Context context, RotationGestureListener listener) {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        this.context = context;
        this.listener = listener;
        this.edgeSlop = viewConfiguration.getScaledEdgeSlop();
    }

    private static float getAdjustedX(MotionEvent motionEvent, int pointerIndex) {
        // rawX minus getX() is the view's offset on screen, so adding pointer i's view coordinate
        // gives its screen coordinate: rawX 500, x 100 and pointer 1 at 250 give 650.
        return motionEvent.getRawX() - motionEvent.getX() + motionEvent.getX(pointerIndex);
    }

    private static float getAdjustedY(MotionEvent motionEvent, int pointerIndex) {
        return motionEvent.getRawY() - motionEvent.getY() + motionEvent.getY(pointerIndex);
    }

    private void updateVectors(MotionEvent event) {
        if (this.curEvent != null)
            this.curEvent.recycle();

        // The framework reuses its event objects, so a copy is kept.
        this.curEvent = MotionEvent.obtain(event);

        // Invalidates the cached spans and scale so the getters recompute them for this event.
        this.prevSpan = -1.0F;
        this.curSpan = this.prevSpan;
        this.scaleFactor = this.prevSpan;

        // prevEvent must be set and both events must hold at least two pointers, or getX(1) throws
        // and onTouchEvent resets.
        MotionEvent prev = this.prevEvent;

        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);
        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1 = event.getX(1);
        float cy1 = event.getY(1);

        float pvx = px1 - px0;
        float pvy = py1 - py0;
        float cvx = cx1 - cx0;
        float cvy = cy1 - cy0;
        this.prevVectorX = pvx;
        this.prevVectorY = pvy;
        this.curVectorX = cvx;
        this.curVectorY = cvy;
        // Example: pointers at (0,0),(100,0) and then at (0,0),(0,100) give angles 0 and π/2, an
        // angle delta of 90 degrees.
        this.prevAngle = Math.atan2(pvy, pvx);
        this.curAngle = Math.atan2(cvy, cvx);
        this.focusX = (cx0 + cvx * 0.5F);
        this.focusY = (cy0 + cvy * 0.5F);
        this.timeDelta = (event.getEventTime() - prev.getEventTime());
        // The pressures of both pointers are summed for the ratio check in onTouchEvent.
        this.curPressure = (event.getPressure(0) + event.getPressure(1));
        this.prevPressure = (prev.getPressure(0) + prev.getPressure(1));
    }

    private void reset() {
        if (this.prevEvent != null) {
            this.prevEvent.recycle();
            this.prevEvent = null;
        }

        if (this.curEvent != null) {
            this.curEvent.recycle();
            this.curEvent = null;
        }

        this.started = false;
        this.inProgress = false;
    }

    @Override
    public float getScaleFactor() {
        // Example: a previous span of 100 and a current span of 150 give 1.5; a previous span of 0
        // yields Infinity or NaN.
        if (this.scaleFactor == -1.0F)
            this.scaleFactor = (getCurrentSpan() / getPrevSpan());

        return this.scaleFactor;
    }

    public boolean onTouchEvent(MotionEvent event) {
        try
        {
            int action = event.getAction();

            // Not yet rotating: wait for a second finger and handle a pending edge-delayed start.
            if (!this.inProgress) {
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_POINTER_DOWN:
                        DisplayMetrics dm =  this.context.getResources().getDisplayMetrics();
                        this.rightBound = dm.widthPixels - this.edgeSlop;
                        this.bottomBound = dm.heightPixels - this.edgeSlop;

                        // Clears any earlier gesture, then uses this event as both previous and
                        // current, so the first deltas are zero.
                        reset();
                        this.prevEvent = MotionEvent.obtain(event);
                        this.timeDelta = 0L;

                        updateVectors(event);

                        float edgeSlop = this.edgeSlop;
                        float rightBound = this.rightBound;
                        float bottomBound = this.bottomBound;
                        float p1RawX = event.getRawX();
                        float p1RawY = event.getRawY();
                        float p2RawX = getAdjustedX(event, 1);
                        float p2RawY = getAdjustedY(event, 1);

                        // a pointer near the screen edge delays the gesture start
                        boolean p1Out = (p1RawX < edgeSlop) || (p1RawY < edgeSlop) || (p1RawX > rightBound) || (p1RawY > bottomBound);
                        boolean p2Out = (p2RawX < edgeSlop) || (p2RawY < edgeSlop) || (p2RawX > rightBound) || (p2RawY > bottomBound);

                        if ((p1Out) && (p2Out)) {
                            this.focusX = -1.0F;
                            this.focusY = -1.0F;
                            this.started = true;
                        }
                        else if (p1Out) {
                            this.focusX = event.getX(1);
                            this.focusY = event.getY(1);
                            this.started = true;
                        } else if (p2Out) {
                            this.focusX = event.getX(0);
                            this.focusY = event.getY(0);
                            this.started = true;
                        } else {
                            // Both fingers are inside the border, so the listener decides whether
                            // tracking begins.
                            this.inProgress = this.listener.onRotationStart(this);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves matter here only while a start is pending.
                        if (!this.started) {
                            break;
                        }
                        edgeSlop = this.edgeSlop;
                        rightBound = this.rightBound;
                        bottomBound = this.bottomBound;
                        p1RawX = event.getRawX();
                        p1RawY = event.getRawY();
                        p2RawX = getAdjustedX(event, 1);
                        p2RawY = getAdjustedY(event, 1);

                        p1Out = (p1RawX < edgeSlop) || (p1RawY < edgeSlop) || (p1RawX > rightBound) || (p1RawY > bottomBound);
                        p2Out = (p2RawX < edgeSlop) || (p2RawY < edgeSlop) || (p2RawX > rightBound) || (p2RawY > bottomBound);

                        if ((p1Out) && (p2Out)) {
                            this.focusX = -1.0F;
                            this.focusY = -1.0F;
                        } else if (p1Out) {
                            this.focusX = event.getX(1);
                            this.focusY = event.getY(1);
                        } else if (p2Out) {
                            this.focusX = event.getX(0);
                            this.focusY = event.getY(0);
                        } else {
                            // Both fingers have moved inside, so the pending start ends and the
                            // listener is asked.
                            this.started = false;
                            this.inProgress = this.listener.onRotationStart(this);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        if (!this.started) {
                            break;
                        }
                        // The lifted pointer's index comes from the action bits, and the focus
                        // moves to the other pointer: index 1 if pointer 0 lifted, else 0.
                        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0;
                        this.focusX = event.getX(pointerIndex);
                        this.focusY = event.getY(pointerIndex);
                }

            } else
                switch (action & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_MOVE:
                        updateVectors(event);
                        // Example: summed pressure falling from 1.0 to 0.6 gives a ratio of 0.6,
                        // so the move is dropped without calling onRotate.
                        float pressureRatio = this.curPressure / this.prevPressure;
                        if ((pressureRatio > 0.67F) && (this.listener.onRotate(this))) {
                            // Only an accepted move becomes the new reference, so after a
                            // rejection the next delta is measured from the older event and
                            // accumulates.
                            this.prevEvent.recycle();
                            this.prevEvent = MotionEvent.obtain(event);
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        // started is false during a rotation, so onRotationEnd is called here.
                        if (!this.started) {
                            this.listener.onRotationEnd(this);
                        }
                        reset();
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        // A pointer-up event still holds both pointers, so the vectors can be
                        // updated one last time before the gesture ends.
                        updateVectors(event);

                        int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT == 0 ? 1 : 0;
                        this.focusX = event.getX(pointerIndex);
                        this.focusY = event.getY(pointerIndex);
                        if (!this.started) {
                            this.listener.onRotationEnd(this);
                        }
                        reset();
                }
        }
        catch (Exception ex) {
            // Any failure, such as reading a second pointer that is gone, is printed and clears
            // all state without calling onRotationEnd.
            ex.printStackTrace();
            reset();
        }
        return true;
    }

    @Override
    public double getAngleDelta() {
        // atan2 angles lie in (-180, 180] degrees and the difference is not wrapped, so going from
        // 170 to -170 gives -340.
        return getCurrentAngle() - getPrevAngle();
    }

    public boolean isInProgress() {
        return this.inProgress;
    }

    @SuppressLint("FloatMath")public float getCurrentSpan() {
        if (this.curSpan == -1.0F)
            this.curSpan = (float) Math.sqrt(this.curVectorX * this.curVectorX + this.curVectorY * this.curVectorY);

        return this.curSpan;
    }

    @SuppressLint("FloatMath") public float getPrevSpan() {
        if (this.prevSpan == -1.0F) {
            this.prevSpan = (float) Math.sqrt(this.prevVectorX * this.prevVectorX + this.prevVectorY * this.prevVectorY);
        }

        return this.prevSpan;
    }

    public double getCurrentAngle() {
        return Math.toDegrees(this.curAngle);
    }

    public double getPrevAngle() {
        return Math.toDegrees(this.prevAngle);
    }
}
