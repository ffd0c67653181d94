/*
 * Opens a built-in sample: the button's tag text is parsed as a uri and passed as both source and
 * result, tagged "sample".
 */
package com.norvenia.photolab.crop;

import android.net.Uri;
import android.view.View;

class SampleClickListener implements View.OnClickListener {

    final PhotoChooserFragment fragment;

    SampleClickListener(PhotoChooserFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Uri uri = Uri.parse(v.getTag().toString());
        fragment.onImageSelected(uri, uri, "sample");
    }
}
