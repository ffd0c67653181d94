/*
 * Caches one PhotoChooserAdapter row's thumbnail and label views; kept as the row's tag.
 */
package com.norvenia.photolab.crop;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
    final PhotoChooserAdapter owner;
    ImageView thumbnail;
    TextView label;

    ViewHolder(PhotoChooserAdapter owner) {
        this.owner = owner;
    }
}
