/*
 * Forwards a tapped album to the hosting activity, looking the album up by position in the
 * fragment's grid. The host is cast to SocialCallbacks without a check, so it must implement that
 * interface.
 */
package com.norvenia.photolab.social;

import android.view.View;
import android.widget.AdapterView;

import com.norvenia.photolab.social.data.Album;

/**
 * Listens clicks on the albums' items
 */
class AlbumItemClickListener implements AdapterView.OnItemClickListener {
    final AlbumsFragment fragment;

    AlbumItemClickListener(AlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Album album = (Album) fragment.gridView.getItemAtPosition(position);
        ((SocialCallbacks) fragment.getActivity()).onAlbumSelected(album);
    }
}
