/*
 * Starts loading the next album page once the grid is scrolled close to its end, unless the
 * fragment reports a load already in progress.
 */
package com.norvenia.photolab.social;

import android.widget.AbsListView;

class AlbumScrollListener implements AbsListView.OnScrollListener {
    final AlbumsFragment fragment;

    private boolean scrollPending;

    AlbumScrollListener(AlbumsFragment fragment) {
        this.fragment = fragment;
        scrollPending = true;
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // Loading is due once first + visible reaches total - 1: with 20 items, 15 as the first
        // visible and 4 visible, 19 >= 19 holds.
        final boolean shouldLoad = (total > 0) && ((first + visible) >= (total - 1));
        if (shouldLoad && (!fragment.loading)) {
            fragment.loadMore();
            scrollPending = false;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        fragment.loading = false;
    }
}
