package com.norvenia.photolab.social;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds views for the albums' entry. Kept as the row's tag so recycled rows skip findViewById.
 */
class AlbumViewHolder {

    final AlbumAdapter adapter;

    ImageView imageView;

    TextView titleView;

    TextView subtitleView;

    AlbumViewHolder(AlbumAdapter adapter) {
        this.adapter = adapter;
    }
}
