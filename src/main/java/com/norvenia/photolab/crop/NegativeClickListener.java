/*
 * Handles the text entry dialog's Cancel button by telling the dialog's TextEntryListener, if one
 * is set, that entry was cancelled.
 */
package com.norvenia.photolab.crop;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final TextEntryDialog dialog;

    NegativeClickListener(TextEntryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onCancelled();
        }
    }
}
