/*
 * Lists the supported social sources, each with the string and drawable resources for its name and
 * icon. SocialMainActivity passes and stores a source as its ordinal, so declaration order is part
 * of the intent and saved-album contract.
 */
package com.norvenia.photolab.social;

import com.norvenia.ghongay.R;

public enum SocialType {
    FACEBOOK(R.string.social_name_facebook, R.drawable.ic_facebook_color),
    VK(R.string.social_name_vk, R.drawable.ic_vk_color),
    INSTAGRAM(R.string.social_name_instagram, R.drawable.ic_instagram_color);


    private final int nameResId;

    private final int iconResId;

    SocialType(int nameResId, int iconResId) {
        this.nameResId = nameResId;
        this.iconResId = iconResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getNameResId() {
        return nameResId;
    }
}
