/*
 * Holds one template cell's views, looked up once and stored in the cell's tag.
 */
package com.norvenia.photolab.crop;

import android.widget.ImageView;
import android.widget.TextView;

class TemplateViewHolder {
    TextView title;
    ImageView image;
    ImageView frame;
    ImageView faceIcon;
    ImageView animatedIcon;
    ImageView secondaryIcon;
    ImageView badge;
}
