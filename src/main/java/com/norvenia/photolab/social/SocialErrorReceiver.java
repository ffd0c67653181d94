/*
 * Handles broadcasts for the activity. An error broadcast shows a dialog with its message and
 * critical flag. A state-change broadcast calls the activity's onError with null.
 */
package com.norvenia.photolab.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class SocialErrorReceiver extends BroadcastReceiver {

    final SocialMainActivity activity;

    SocialErrorReceiver(SocialMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SocialMainActivity.ACTION_SOCIAL_ERROR.equals(intent.getAction())) {
            // While a dialog is open, further errors are dropped. The dismiss listener clears
            // errorDialog so the next error can show.
            if (activity.errorDialog == null) {
                activity.errorMessage = intent.getStringExtra(SocialMainActivity.ERROR_MESSAGE);
                activity.criticalError = intent.getBooleanExtra(SocialMainActivity.CRITICAL_ERROR, false);
                activity.showErrorDialog();
            }
        }
        else if (SocialMainActivity.ACTION_SOCIAL_STATE_CHANGED.equals(intent.getAction())) {
            activity.onError(null);
        }
    }
}
