/*
 * Contract each social source implements for SocialMainActivity. The activity calls init once in
 * onCreate with itself as host and as callbacks, forwards its pause, resume, destroy,
 * activity-result and save-state events, and asks isLoggedIn and isLoggedOut to choose between the
 * album and login screens. Album and photo lists come back as ListResult pages, and the paging
 * methods take an ObjectHolder for the page to fetch.
 */
package com.norvenia.photolab.social;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.LoadResult;
import com.norvenia.photolab.social.data.ObjectHolder;
import com.norvenia.photolab.social.data.Photo;

public interface SocialController {

    int getNameResId();

    int getIconResId();

    void onPause();

    void onResume();

    void onDestroy();

    void init(SherlockFragmentActivity activity, SocialCallbacks callbacks, Bundle savedInstanceState);

    void logout();

    boolean isLoggedIn();

    boolean isLoggedOut();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onSaveInstanceState(Bundle outState);

    View createLoginView(LayoutInflater inflater);

    ListResult<Photo> getAlbumPhotos(Album album);

    ListResult<Photo> getPhotos(ObjectHolder nextPage);

    ListResult<Album> getAlbums(ObjectHolder nextPage);

    ListResult<Album> loadAlbums();

    LoadResult getUserInfo();

}
