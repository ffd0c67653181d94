/*
 * Forwards a cancel of the text entry dialog to the dialog's TextEntryListener, if one is set,
 * through onCancelled.
 */
package com.norvenia.photolab.crop;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {
    final TextEntryDialog dialog;

    DialogCancelListener(TextEntryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onCancelled();
        }
    }
}
