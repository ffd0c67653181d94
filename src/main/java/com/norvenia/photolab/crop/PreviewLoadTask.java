/*
 * Loads the large template preview in the background and puts it into the preview_large image of
 * the chooser's view. The asset path comes from the screen density and the template id passed to
 * execute. It returns null when the activity is gone or finishing or the load throws, and
 * onPostExecute then leaves the view as it is.
 */
package com.norvenia.photolab.crop;

import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.RotatableBitmap;

class PreviewLoadTask extends AsyncTask<Long, Void, RotatableBitmap> {

    final PhotoChooserFragment fragment;
    final View rootView;

    PreviewLoadTask(PhotoChooserFragment fragment, View rootView) {
        this.fragment = fragment;
        this.rootView = rootView;
    }

    @Override
    protected RotatableBitmap doInBackground(Long... params) {
        try {
            FragmentActivity context = fragment.getActivity();
            if (context == null || context.isFinishing()) return null;
            final int dpi = context.getResources().getDisplayMetrics().densityDpi;
            final long templateId = params[0];
            final String path = BitmapUtils.getPreviewPath(dpi, templateId);
            return BitmapUtils.loadAsset(context, path, 0, 0);
        } catch (Throwable e) {
            Log.e(PhotoChooserFragment.LOG_TAG, "loading preview", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(RotatableBitmap bitmap) {
        // A null or recycled bitmap is skipped, as is a layout without preview_large.
        if (bitmap != null
                && !bitmap.getBitmap().isRecycled()
                && rootView != null
                ) {
            ImageView largePreview = (ImageView) rootView.findViewById(R.id.preview_large);
            if (largePreview != null) {
                largePreview.setImageBitmap(bitmap.getBitmap());
            }
        }
    }
}
