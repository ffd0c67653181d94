package com.norvenia.photolab.social;

import android.content.Context;
import android.util.Log;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;
import com.norvenia.photolab.social.data.Photo;

/**
 * Loads one album's photos on a background thread. Paging works as in AlbumListLoader: the cached
 * result's getNextPage() value marks where the next page starts, and its items are kept in front.
 */
public class PhotoListLoader extends android.support.v4.content.AsyncTaskLoader {

    private ListResult<Photo> result;
    private ListResult<Photo> cachedResult;
    private SocialController controller;
    private Album album;
    private boolean skipCache;

    public PhotoListLoader(Context context, SocialController controller, ListResult<Photo> cachedResult,
                           Album album, boolean skipCache) {
        super(context);
        Log.i("Loader", "AlbumLoader CONSTRUCT");
        this.controller = controller;
        this.cachedResult = cachedResult;
        this.album = album;
        this.skipCache = skipCache;
    }

    private void releaseResources(ListResult<Photo> result) {
        Log.i("Loader", "AlbumLoader.releaseResources");
        // For a simple List, there is nothing to do.
    }

    /**
     * Stores the newest result and forwards it only while started. After reset, a late result is
     * dropped.
     */
    public void deliverPhotoList(ListResult<Photo> result) {
        Log.i("Loader", "AlbumLoader.deliverResult");

        // The Loader is in a reset state, so we should not deliver the
        // result.
        if (isReset()) {
            releaseResources(result);

            // Since this Loader's data is now invalid, simply return.
            return;
        }

        // Hold a reference to the old data so it doesn't get garbage collected.
        // We must protect it until the new data has been delivered.
        ListResult<Photo> oldList = this.result;
        this.result = result;

        if (isStarted()) {
            // If the Loader is in a started state, deliver the results to the
            // client.  The superclass method does this for us.
            super.deliverResult(result);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldList != null && oldList != result) {
            releaseResources(oldList);
        }
    }

    @Override
    public void onCanceled(Object result) {
        // Unchecked cast; loadPhotos only returns ListResult<Photo> or null.
        cancelResult((ListResult<Photo>) result);
    }

    public void cancelResult(ListResult<Photo> result) {
        Log.i("Loader", "AlbumLoader.onCanceled");

        super.onCanceled(result);

        // Release the resources associated with this Loader.
        releaseResources(result);
    }

    @Override
    public Object loadInBackground() {
        return loadPhotos();
    }

    @Override
    public void deliverResult(Object result) {
        deliverPhotoList((ListResult<Photo>) result);
    }

    public ListResult<Photo> loadPhotos() {
        Log.i("Loader", "AlbumLoader.loadInBackground");

        if (controller == null) {
            return null;
        }

        ListResult<Photo> photos;
        // A cached getNextPage() value continues paging from that point. Without one, the album is
        // loaded from its start.
        if (cachedResult != null && cachedResult.getNextPage() != null) {
            photos = controller.getPhotos(cachedResult.getNextPage());
        } else {
            photos = controller.getAlbumPhotos(album);
        }

        if (photos != null && photos.getItems() != null && cachedResult != null && cachedResult.getNextPage() != null) {
            // When paging continued, earlier pages are inserted at index 0, so order is kept. For
            // example, 30 cached plus 30 new gives 60, with the cached photos at 0 to 29.
            photos.getItems().addAll(0, cachedResult.getItems());
        }

        // An empty photo list is broadcast as a non-critical error, so its dialog leaves the
        // activity open.
        if (photos != null && photos.getItems() != null &&
                photos.getItems().isEmpty() && getContext() != null) {
            SocialMainActivity.broadcastError(getContext(), getContext().getString(R.string.list_is_empty), false);
        }

        return photos;
    }

    @Override
    protected void onReset() {
        Log.i("Loader", "AlbumLoader.onReset");
        // Ensure the loader is stopped
        onStopLoading();

        // Release the current result.
        if (result != null) {
            releaseResources(result);
            result = null;
        }
    }

    @Override
    protected void onStartLoading() {
        Log.i("Loader", "AlbumLoader.onStartLoading");

        // Shows the cached photos at once unless skipCache is set. deliverPhotoList also stores
        // them in result, so no load is forced below unless content changed.
        if (!skipCache && cachedResult != null) {
            deliverPhotoList(cachedResult);
        }

        if (result != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverPhotoList(result);
        }

        // Starts a load when nothing has been delivered yet or when content changed since the last
        // one.
        if (takeContentChanged() || result == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        Log.i("Loader", "AlbumLoader.onStopLoading");
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

}
