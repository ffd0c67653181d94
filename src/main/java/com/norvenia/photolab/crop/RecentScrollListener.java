/*
 * Removes a recent photo when the user swipes it away, without losing the strip's scroll position.
 * It asks recentStore to hide the row's source uri, then sets the list's adapter to null and back
 * to force a rebuild. Finally it selects the old first visible position and posts a
 * ScrollRestoreTask to restore the pixel offset of the first child.
 */
package com.norvenia.photolab.crop;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.norvenia.photolab.controls.DismissCallback;
import com.norvenia.photolab.utils.DeviceUtils;

import it.sephiroth.android.library.widget.HListView;

class RecentScrollListener implements DismissCallback {

    final PhotoChooserFragment fragment;
    final HListView list;

    RecentScrollListener(PhotoChooserFragment fragment, HListView list) {
        this.fragment = fragment;
        this.list = list;
    }

    @Override
    public void onDismiss(int position) {
        // Ignores a swipe when the adapter is gone or the position is past the current row count.
        if (fragment.recentAdapter == null || fragment.recentAdapter.getCount() <= position) {
            return;
        }

        try {
            int currentPosition = list.getFirstVisiblePosition();
            View view = list.getChildAt(0);
            // The left edge of the first visible child, usually 0 or negative, is saved before the
            // rebuild; a restore is posted only when it is not 0.
            int left = view != null ? view.getLeft() : 0;

            final Cursor cursor = (Cursor) fragment.recentAdapter.getItem(position);
            final String source = cursor.getString(0);
            Uri srcUri = DeviceUtils.parseUri(source);
            if (fragment.recentStore != null && srcUri != null) {
                fragment.recentStore.hide(srcUri);
            }

            list.setAdapter(null);
            list.setAdapter(fragment.recentAdapter);
            list.setSelection(currentPosition);
            if (left != 0) {
                //keep scroll position
                list.post(
                        new ScrollRestoreTask(this, currentPosition, left)
                );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
