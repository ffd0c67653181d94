/*
 * Drives the album loader for AlbumsFragment: creating the loader turns on the activity's progress
 * spinner and hands the fragment's controller and last page result to AlbumListLoader, and a
 * finished result replaces the adapter's list and turns the spinner off. It reads and writes the
 * fragment's package-private fields directly, so the fragment's views and adapter must exist
 * before a load finishes.
 */
package com.norvenia.photolab.social;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;

import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;

import java.util.ArrayList;

class AlbumLoaderCallbacks implements LoaderManager.LoaderCallbacks<ListResult<Album>> {

    final AlbumsFragment fragment;

    AlbumLoaderCallbacks(AlbumsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public Loader<ListResult<Album>> onCreateLoader(int id, Bundle args) {
        Log.i("Loader", "onCreateLoader");
        if (id == 112233) {
            Context context = fragment.getActivity();
            fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
            // A missing bundle or NEXT flag means a first-page load; AlbumsFragment.startLoader
            // sets NEXT to true only when called from loadMore.
            boolean loadNext = ((args != null) && (args.getBoolean("NEXT", false)));
            return new AlbumListLoader(context, fragment.controller, fragment.albumsResult, loadNext);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<ListResult<Album>> loader, ListResult<Album> result) {
        Log.i("Loader", "onLoadFinished");
        if (result != null) {
            ArrayList<Album> newAlbums = result.getItems();
            // Results arriving while the fragment is not attached are ignored entirely.
            if (fragment.isAdded()) {
                if (newAlbums != null) {
                    fragment.albumsResult = result;
                    fragment.adapter.setAlbums(newAlbums);
                    fragment.adapter.notifyDataSetChanged();
                }
                // A null item list keeps the previous albums in the adapter but still registers
                // the empty view; a non-empty list removes it by passing null.
                fragment.gridView.setEmptyView(((newAlbums == null) || (newAlbums.isEmpty())) ? fragment.emptyView : null);
                fragment.getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ListResult<Album>> loader) {
        Log.i("Loader", "onLoaderReset");
    }
}
