/*
 * Opens the sticker text editor dialog in StickersActivity when the edit button is clicked.
 */
package com.norvenia.photolab.activities;

import android.view.View;

class ShowTextEditorListener implements View.OnClickListener {
    final StickersActivity activity;

    ShowTextEditorListener(StickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showTextEditor();
    }
}
