package com.norvenia.photolab.utils;

/**
 * What a rotation/scale gesture listener reads from the detector during a gesture.
 */
public interface ScaleGestureEvent {
    float getScaleFactor();

    double getAngleDelta();
}
