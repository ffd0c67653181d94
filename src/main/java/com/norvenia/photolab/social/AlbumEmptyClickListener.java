/*
 * Tapping the empty view clears the fragment's stored page result, then reloads the album list
 * from scratch.
 */
package com.norvenia.photolab.social;

import android.view.View;

class AlbumEmptyClickListener implements View.OnClickListener {

    final AlbumsFragment fragment;

    AlbumEmptyClickListener(AlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.albumsResult = null;
        fragment.reload();
    }
}
