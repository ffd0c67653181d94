/*
 * Callback interface that hands a loaded Bitmap to its receiver.
 */
package com.norvenia.photolab.controls;

import android.graphics.Bitmap;

public interface OnBitmapLoadedListener {
    void onBitmapLoaded(Bitmap bitmap);
}
