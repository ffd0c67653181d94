package com.norvenia.photolab.social;

import android.content.Context;
import android.util.Log;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.data.Album;
import com.norvenia.photolab.social.data.ListResult;

/**
 * Loads the album list on a background thread. It can resume from an earlier partial result: when
 * that result's getNextPage() is non-null, its value is the point to continue from, and its items are
 * placed in front of the new ones.
 */
public class AlbumListLoader extends android.support.v4.content.AsyncTaskLoader {

    private ListResult<Album> result;
    private ListResult<Album> cachedResult;
    private SocialController controller;
    private boolean skipCache;

    public AlbumListLoader(Context context, SocialController controller, ListResult<Album> cachedResult, boolean skipCache) {
        super(context);
        Log.i("Loader", "AlbumLoader CONSTRUCT");
        this.controller = controller;
        this.cachedResult = cachedResult;
        this.skipCache = skipCache;
    }

    private void releaseResources(ListResult<Album> result) {
        Log.i("Loader", "AlbumLoader.releaseResources");
        // For a simple List, there is nothing to do.
    }

    /**
     * Keeps the newest result and passes it on only while started. A result that arrives after
     * reset is dropped and not stored.
     */
    public void deliverAlbums(ListResult<Album> result) {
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
        ListResult<Album> oldList = this.result;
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
        // Unchecked cast; loadAlbums only ever returns ListResult<Album> or null.
        cancelResult((ListResult<Album>) result);
    }

    public void cancelResult(ListResult<Album> result) {
        Log.i("Loader", "AlbumLoader.onCanceled");

        super.onCanceled(result);

        // Release the resources associated with this Loader.
        releaseResources(result);
    }

    @Override
    public Object loadInBackground() {
        return loadAlbums();
    }

    @Override
    public void deliverResult(Object result) {
        deliverAlbums((ListResult<Album>) result);
    }

    public ListResult<Album> loadAlbums() {
        Log.i("Loader", "AlbumLoader.loadInBackground");

        if (controller == null) {
            return null;
        }

        ListResult<Album> albums;
        // A cached getNextPage() value means more albums follow, so loading continues from it.
        // Without one, loading starts from the first albums.
        if (cachedResult != null && cachedResult.getNextPage() != null) {
            albums = controller.getAlbums(cachedResult.getNextPage());
        } else {
            albums = controller.loadAlbums();
        }

        // When loading continued, cached items go to index 0, so earlier pages stay first. For
        // example, 20 cached plus 20 new gives 40, with the cached ones at 0 to 19.
        if (albums != null && albums.getItems() != null && cachedResult != null && cachedResult.getNextPage() != null) {
            albums.getItems().addAll(0, cachedResult.getItems());
        }

        // An empty list is broadcast as a non-critical error (false), so its dialog does not close
        // the activity.
        if (albums != null && albums.getItems() != null &&
                albums.getItems().isEmpty() && getContext() != null) {
            SocialMainActivity.broadcastError(getContext(), getContext().getString(R.string.list_is_empty), false);
        }

        return albums;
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

        // Shows the cached albums at once unless skipCache is set. deliverAlbums also stores them
        // in result, so the check below forces no load unless content changed.
        if (!skipCache && cachedResult != null) {
            deliverAlbums(cachedResult);
        }

        if (result != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverAlbums(result);
        }

        // Loads when nothing has been delivered yet or when content changed since the last load.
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
