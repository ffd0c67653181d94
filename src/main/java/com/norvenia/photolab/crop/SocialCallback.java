/*
 * Receives the social dialog's answer for the chooser fragment. A cancel, or a pick after the
 * fragment has detached, enables the social button again. A pick starts SocialMainActivity for
 * FROM_CLOUD from the fragment itself, so onActivityResult gets the result. It passes the chosen
 * type as an int, which onActivityResult later maps back to a SocialType by index. It also passes
 * getMaxCount, which is 1 on the single screen and the number of free slots on the multi screen.
 */
package com.norvenia.photolab.crop;

import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvenia.photolab.social.SocialMainActivity;

class SocialCallback implements BitmapCache {

    final PhotoChooserFragment fragment;

    SocialCallback(PhotoChooserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCancel() {
        fragment.fromFbButton.setEnabled(true);
    }

    @Override
    public void onSocialSelected(int socialType) {
        final SherlockFragmentActivity context = fragment.getSherlockActivity();
        if (context == null) {
            // detached
            onCancel();
        } else {
            Intent chooser = new Intent(context, SocialMainActivity.class);
            chooser.putExtra("SOCIAL_TYPE", socialType);
            chooser.putExtra("EXTRA_MAX_COUNT", fragment.getMaxCount());
            fragment.startActivityForResult(chooser, PhotoChooserFragment.FROM_CLOUD);
        }
    }
}
