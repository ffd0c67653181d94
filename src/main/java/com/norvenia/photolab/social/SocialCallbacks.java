/*
 * Lets fragments and adapters report photo and album choices and errors to the hosting activity,
 * and ask which photos are selected.
 */
package com.norvenia.photolab.social;

import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.Photo;

public interface SocialCallbacks {

    public void onPhotoSelected(Photo photo);

    public boolean isPhotoSelected(Photo photo);

    public void onAlbumSelected(Album album);

    public void onError(Exception e);
}
