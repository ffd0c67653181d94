/*
 * Pairs a bitmap with a rotation angle kept in [0, 360). From these it derives the rotated size
 * and a matrix that draws the bitmap rotated about its center into the rotated bounds.
 */
package com.norvenia.photolab.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class RotatableBitmap
{
    private final Bitmap bitmap;
    private int rotation;

    public RotatableBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.rotation = 0;
    }

    public RotatableBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        setRotation(rotation);
    }

    public int getRotation() {
        return this.rotation;
    }

    public void setRotation(int angle) {
        // Normalizes into [0, 360): -90 becomes 270 and 450 becomes 90.
        this.rotation = (angle % 360);
        if (this.rotation < 0)
            this.rotation += 360;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public Matrix getRotationMatrix() {
        Matrix m = new Matrix();
        if (this.rotation != 0) {
            // Moves the center to the origin, rotates, then moves it to the center of the rotated
            // bounds; the halves use integer division.
            m.preTranslate(-(this.bitmap.getWidth() / 2), -(this.bitmap.getHeight() / 2));
            m.postRotate(this.rotation);
            m.postTranslate(getRotatedWidth() / 2, getRotatedHeight() / 2);
        }
        return m;
    }

    public boolean isSwapped() {
        // Odd multiples of 90 swap width and height: 90 and 270 do and 180 does not, while 135
        // counts like 90 since 135 / 90 is 1.
        return this.rotation / 90 % 2 != 0;
    }

    public int getRotatedHeight() {
        return isSwapped() ? this.bitmap.getWidth() : this.bitmap.getHeight();
    }

    public int getRotatedWidth() {
        return isSwapped() ? this.bitmap.getHeight() : this.bitmap.getWidth();
    }
}
