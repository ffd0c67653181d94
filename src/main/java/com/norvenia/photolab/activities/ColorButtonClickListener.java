/*
 * Forwards a click on the color button to StickersActivity.showColorPicker, passing the clicked
 * view as the popup anchor.
 */
package com.norvenia.photolab.activities;

import android.view.View;

class ColorButtonClickListener implements View.OnClickListener {
    final StickersActivity activity;

    ColorButtonClickListener(StickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showColorPicker(v);
    }
}
