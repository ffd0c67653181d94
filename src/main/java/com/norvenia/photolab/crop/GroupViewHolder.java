/*
 * Holds a group row's title, new-item count and thumbnail views.
 */
package com.norvenia.photolab.crop;

import android.widget.ImageView;
import android.widget.TextView;

class GroupViewHolder {
    TextView title;
    TextView count;
    ImageView thumbnail;
}
