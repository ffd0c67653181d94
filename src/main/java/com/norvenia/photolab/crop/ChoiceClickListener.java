/*
 * Dismisses the chooser dialog on a tap, then, if the owner has a listener, reports the ordinal of
 * the entry at the tapped index in SOCIAL_TYPES.
 */
package com.norvenia.photolab.crop;

import android.content.DialogInterface;

class ChoiceClickListener implements DialogInterface.OnClickListener {

    final SocialChooserDialog owner;

    ChoiceClickListener(SocialChooserDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (owner.listener != null) {
            owner.listener.onSocialSelected(SocialChooserDialog.SOCIAL_TYPES[which].ordinal());
        }
    }
}
