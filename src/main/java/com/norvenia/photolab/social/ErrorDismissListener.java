/*
 * When the error dialog closes, a critical error finishes the activity. In every case the message,
 * flag and dialog are cleared, so the next error broadcast can show a new dialog.
 */
package com.norvenia.photolab.social;

import android.content.DialogInterface;

class ErrorDismissListener implements DialogInterface.OnDismissListener {
    final SocialMainActivity activity;

    ErrorDismissListener(SocialMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (activity.criticalError) {
            activity.finish();
        }
        activity.errorMessage = null;
        activity.criticalError = false;
        activity.errorDialog = null;
    }
}
