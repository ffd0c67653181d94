/*
 * Passes a tapped photo to the hosting activity, which must implement SocialCallbacks. It then
 * redraws the grid so the changed selection shows in the cell backgrounds.
 */
package com.norvenia.photolab.social;

import android.view.View;
import android.widget.AdapterView;

import com.norvenia.photolab.social.data.Photo;

class PhotoItemClickListener implements AdapterView.OnItemClickListener {
    final PhotosFragment fragment;

    PhotoItemClickListener(PhotosFragment fragment) {
        this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Photo photo = (Photo) fragment.gridView.getItemAtPosition(position);
        ((SocialCallbacks) fragment.getActivity()).onPhotoSelected(photo);
        fragment.adapter.notifyDataSetChanged();
    }
}
