/*
 * Removes the currently focused sticker from the StickersActivity's sticker view when the delete
 * button is clicked.
 */
package com.norvenia.photolab.activities;

import android.view.View;

class DeleteStickerListener implements View.OnClickListener {
    final StickersActivity activity;

    DeleteStickerListener(StickersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.stickersView.removeFocusedSticker();
    }
}
