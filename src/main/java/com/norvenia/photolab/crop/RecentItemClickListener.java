/*
 * Handles a tap on a recent photo by sending its stored source and result uris to the fragment's
 * onImageSelected, tagged "last_used". Rows whose thumbnail failed to load are disabled in the
 * adapter and ignored here.
 */
package com.norvenia.photolab.crop;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import com.norvenia.photolab.utils.DeviceUtils;

import it.sephiroth.android.library.widget.AdapterView;

class RecentItemClickListener implements AdapterView.OnItemClickListener {

    final PhotoChooserFragment fragment;

    RecentItemClickListener(PhotoChooserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(fragment.recentAdapter.isEnabled(position)) {
            final Cursor cursor = (Cursor)fragment.recentAdapter.getItem(position);
            // Column 0 holds the source uri and column 1 the result uri, both as text parsed with
            // DeviceUtils.parseUri.
            final String source = cursor.getString(0);
            final String result = cursor.getString(1);

            Uri srcUri = DeviceUtils.parseUri(source);
            Uri resultUri = DeviceUtils.parseUri(result);
            fragment.onImageSelected(srcUri, resultUri, "last_used");
        }
    }
}
