package com.norvenia.photolab.crop;

import com.norvenia.photolab.loader.LoadCallback;

/**
 * Keeps failedUris in step: a successful load re-enables the row, and a failure or cancel
 * disables it.
 */
class LoadingTracker implements LoadCallback {

    final RecentPhotosAdapter adapter;

    LoadingTracker(RecentPhotosAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onLoaded(Object uri) {
        adapter.failedUris.remove(uri.toString());
    }

    @Override
    public void onFailed(Object uri) {
        adapter.failedUris.add(uri.toString());
    }

    @Override
    public void onCancelled(Object uri) {
        adapter.failedUris.add(uri.toString());
    }
}
