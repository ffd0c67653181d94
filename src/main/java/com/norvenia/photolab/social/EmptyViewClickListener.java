/*
 * A tap on the empty view drops the loaded pages, so the reload asks for the album from its first
 * page.
 */
package com.norvenia.photolab.social;

import android.view.View;

class EmptyViewClickListener implements View.OnClickListener {
    final PhotosFragment fragment;

    EmptyViewClickListener(PhotosFragment fragment) {
        this.fragment = fragment;
    }

    public void onClick(View view) {
        fragment.result = null;
        fragment.reloadPhotos();
    }
}
