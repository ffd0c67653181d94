/*
 * Runs on the project's AsyncTask. The background step builds the preview path from the screen
 * density and the template id and loads a thumbnail. The main-thread step applies the thumbnail
 * only if the activity is still alive and still shows the same template.
 */
package com.norvenia.photolab.activities;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;

import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;

/**
 * Loads the preview thumbnail for a template id off the main thread and sets it as the action bar
 * icon.
 */
class IconLoadTask extends AsyncTask<Long, Void, BitmapDrawable> {
    final IconActivity activity;
    /**
     * Set in the background step and read in onPostExecute to check that the result still matches
     * the activity's template.
     */
    private long templateId;

    IconLoadTask(IconActivity activity) {
        this.activity = activity;
    }

    @Override
    protected BitmapDrawable doInBackground(Long... params) {
        try {
            templateId = params[0];
            final DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            final String thumbnailPath = BitmapUtils.getPreviewPath(metrics.densityDpi, templateId);
            return BitmapUtils.createThumbnail(activity, thumbnailPath);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable result) {
        // isDestroyed exists only from Jelly Bean MR1, so the version check guards that call.
        if (result == null || isCancelled() || activity.isFinishing() ||
                (DeviceUtils.isJellyBeanMr1() && activity.isDestroyed())) {
            return;
        }

        // the activity may have been given another template meanwhile
        final Intent intent = activity.getIntent();
        if (intent.getLongExtra(Intent.EXTRA_UID, 0L) != templateId) {
            return;
        }

        activity.getSupportActionBar().setIcon(result);
    }
}
