package com.norvenia.photolab.social.data;

import com.norvenia.photolab.social.SocialType;

/**
 * What the social picker remembers of its last use for one network: the album photos were picked
 * from.
 */
public class Macros {

    private final SocialType type;

    private Album album;

    public Macros(SocialType type) {
        this.type = type;
    }

    public SocialType getType() {
        return type;
    }

    public Album getAlbum() {
        return album;
    }

    public void setAlbum(Album album) {
        this.album = album;
    }
}
