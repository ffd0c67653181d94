/*
 * Handles the OK button: passes the field's current text to the dialog's TextEntryListener, if one
 * is set, and dismisses the dialog fragment even when none is set.
 */
package com.norvenia.photolab.crop;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final TextEntryDialog dialog;

    PositiveClickListener(TextEntryDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (this.dialog.listener != null) {
            this.dialog.listener.onTextEntered(this.dialog.editText.getText().toString());
        }
        this.dialog.dismiss();
    }
}
