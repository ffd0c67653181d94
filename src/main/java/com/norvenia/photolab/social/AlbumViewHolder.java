package com.norvenia.photolab.social;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds views for the albums' entry
 */
class AlbumViewHolder {

    /**
     * Kept as the row's tag so recycled rows skip findViewById.
     */
    final AlbumAdapter adapter;

    ImageView imageView;

    TextView titleView;

    TextView subtitleView;

    AlbumViewHolder(AlbumAdapter adapter) {
        this.adapter = adapter;
    }
}
