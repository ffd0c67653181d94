/*
 * Reads cropView at each click rather than keeping it.
 */
package com.norvenia.photolab.crop;

import android.view.View;

/**
 * Turns the crop view's image 90 degrees clockwise.
 */
class RotateRightClickListener implements View.OnClickListener {
    final CropNRotateFragment fragment;

    RotateRightClickListener(CropNRotateFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A click before the fragment has a crop view does nothing.
        if (fragment.cropView != null) {
            fragment.cropView.rotate(90);
        }
    }
}
