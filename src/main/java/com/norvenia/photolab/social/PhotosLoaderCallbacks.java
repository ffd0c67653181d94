/*
 * Connects PhotosFragment to its loader. onCreateLoader builds a PhotoListLoader from the
 * fragment's controller, current result and album. onLoadFinished copies a finished result back
 * into the fragment and its adapter. The NEXT flag in the bundle becomes the loader's skipCache,
 * so a next-page load does not first redeliver the old pages.
 */
package com.norvenia.photolab.social;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.Photo;

import java.util.ArrayList;

class PhotosLoaderCallbacks implements LoaderManager.LoaderCallbacks<ListResult<Photo>> {

    final PhotosFragment fragment;

    PhotosLoaderCallbacks(PhotosFragment fragment) {
        this.fragment = fragment;
    }

    public void deliverPhotos(Loader<ListResult<Photo>> loader, ListResult<Photo> result) {
        Log.i("Loader", "onLoadFinished");

        // A null result, as when the loader has no controller, changes nothing and leaves the
        // progress indicator on.
        if (result == null) {
            return;
        }

        ArrayList<Photo> photos = result.getItems();

        if (fragment.isAdded()) {
            // A result with null items keeps the previous pages and result, but still shows the
            // empty view.
            if (photos != null) {
                fragment.result = result;
                fragment.adapter.setPhotos(photos);
                fragment.adapter.notifyDataSetChanged();
            }
            // The empty view is attached only for a missing or empty list; otherwise it is
            // detached from the grid.
            fragment.gridView.setEmptyView(photos == null || photos.isEmpty() ? fragment.emptyView : null);

            fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
        }
    }


    @Override
    public Loader<ListResult<Photo>> onCreateLoader(int id, Bundle bundle) {
        Log.i("Loader", "onCreateLoader");

        Loader<ListResult<Photo>> loader;

        switch (id) {
            case 445566:
                FragmentActivity activity = fragment.getActivity();
                fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
                loader = new PhotoListLoader(activity, fragment.controller,
                        fragment.result, fragment.album, (bundle != null && bundle.getBoolean("NEXT", false)));
                break;


            default:
                loader = null;
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ListResult<Photo>> loader, ListResult<Photo> result) {
        deliverPhotos(loader, result);
    }

    @Override
    public void onLoaderReset(Loader<ListResult<Photo>> loader) {
        Log.i("Loader", "onLoaderReset");
    }
}
