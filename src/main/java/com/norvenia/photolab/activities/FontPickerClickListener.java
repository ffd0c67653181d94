package com.norvenia.photolab.activities;

import android.view.View;

/**
 * The clicked view becomes the anchor of the font list.
 */
class FontPickerClickListener implements View.OnClickListener {
    final StickersActivity activity;

    FontPickerClickListener(StickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showFontPicker(v);
    }
}
