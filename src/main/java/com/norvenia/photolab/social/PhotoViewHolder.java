/*
 * Keeps a grid cell's image view. It is stored as the view's tag so a recycled cell skips the
 * lookup.
 */
package com.norvenia.photolab.social;

import android.widget.ImageView;

class PhotoViewHolder {
    final PhotoAdapter adapter;
    ImageView imageView;

    PhotoViewHolder(PhotoAdapter adapter) {
        this.adapter = adapter;
    }
}
