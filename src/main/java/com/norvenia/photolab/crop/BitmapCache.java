package com.norvenia.photolab.crop;

/**
 * Listener of SocialChooserDialog: the dialog was cancelled, or a network was chosen (its
 * SocialType ordinal).
 */
interface BitmapCache {

    void onCancel();

    void onSocialSelected(int socialType);
}
