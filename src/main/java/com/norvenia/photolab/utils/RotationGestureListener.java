package com.norvenia.photolab.utils;

public abstract interface RotationGestureListener
{
    public abstract boolean onRotationStart(ScaleGestureEvent scaleGestureEvent);

    public abstract boolean onRotate(ScaleGestureEvent scaleGestureEvent);

    public abstract void onRotationEnd(ScaleGestureEvent scaleGestureEvent);
}
