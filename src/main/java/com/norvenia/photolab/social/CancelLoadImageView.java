/*
 * Ties a pending thumbnail load to the view's time on screen: after the base class finishes
 * detaching, this view is handed to BitmapLoadTask.cancelLoad, so work started for it is not left
 * running.
 */
package com.norvenia.photolab.social;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norvenia.photolab.loader.BitmapLoadTask;

/**
 * Cancels load of image on detached from window
 */

public class CancelLoadImageView extends ImageView {

    public CancelLoadImageView(Context context) {
        super(context);
    }

    public CancelLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BitmapLoadTask.cancelLoad(this);
    }

}
