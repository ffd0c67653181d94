/*
 * Turns a failed Graph request into one error broadcast through SocialMainActivity. The text is
 * chosen in order: the SDK's user-action message if it has one, then the no-connection text for
 * client-side errors, otherwise the unknown-error text filled with the error message.
 */
package com.norvenia.photolab.social.fb;

import android.app.Activity;
import android.content.res.Resources;

import com.facebook.FacebookRequestError;
import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.SocialMainActivity;

class FbErrors{
  public static void showError(Activity activity, FacebookRequestError error) {

    // Nothing is shown for a missing or finishing activity.
    if((activity == null) || activity.isFinishing()) {
      return;
    }

    Resources resources = activity.getResources();

    if (error.getUserActionMessageId() > 0) {
      SocialMainActivity.broadcastError(activity, resources.getString(error.getUserActionMessageId()), false);
    } else if (error.getCategory() == FacebookRequestError.Category.CLIENT) {
      SocialMainActivity.broadcastError(activity, resources.getString(R.string.no_connection), false);
    }
    else {
      SocialMainActivity.broadcastError(activity, resources.getString(R.string.error_unknown, error.getErrorMessage()), false);
    }
  }
}
