/*
 * onRotationStart's result decides whether tracking begins; onRotate's result decides whether the
 * reference event advances.
 */
package com.norvenia.photolab.utils;

public interface RotationGestureListener
{
    boolean onRotationStart(ScaleGestureEvent scaleGestureEvent);

    boolean onRotate(ScaleGestureEvent scaleGestureEvent);

    void onRotationEnd(ScaleGestureEvent scaleGestureEvent);
}
