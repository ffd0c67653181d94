/*
 * Requests the next page when the grid nears its end. loadingMore blocks repeat requests until the
 * scroll state changes.
 */
package com.norvenia.photolab.social;

import android.widget.AbsListView;

class PhotoScrollListener implements AbsListView.OnScrollListener {
    final PhotosFragment fragment;

    PhotoScrollListener(PhotosFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visible, int total) {
        // Near the end means the last visible item is at most one short of the last item. With
        // total 40, first 30 and visible 9, 39 reaches 39.
        boolean loadMore = total > 0 && (first + visible >= total - 1);
        if (loadMore && !fragment.loadingMore) {
            fragment.loadNextPage();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        fragment.loadingMore = false;
    }
}
