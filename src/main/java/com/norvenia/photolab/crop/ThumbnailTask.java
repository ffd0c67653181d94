/*
 * Builds a group's cover thumbnail in the background, then sets it as the action bar icon. Both
 * steps first check that the fragment's activity exists, is not finishing and, on API 17 and
 * later, is not destroyed. The background step returns null when that check fails or loading
 * throws, and the result step then does nothing.
 */
package com.norvenia.photolab.crop;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import com.norvenia.photolab.activities.MainActivity;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;

class ThumbnailTask extends AsyncTask<Long, Void, BitmapDrawable> {

    final TemplateGridFragment fragment;

    ThumbnailTask(TemplateGridFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected BitmapDrawable doInBackground(Long... params) {
        BitmapDrawable actionBarIcon = null;
        try {
            Activity context = fragment.getActivity();
            // isDestroyed exists only from API 17 on, so the version check must come before the
            // call.
            if (context != null && !context.isFinishing() && !(DeviceUtils.isJellyBeanMr1() && context.isDestroyed())) {
                // params[0] is the group id; the path also depends on the screen density.
                actionBarIcon = BitmapUtils.createThumbnail(context, BitmapUtils.getGroupPath(fragment.getResources().getDisplayMetrics().densityDpi, params[0]));
            }
        } catch (Throwable e) {
            // Any failure is logged and leaves the result null, so no icon is set.
            e.printStackTrace();
        }
        return actionBarIcon;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void onPostExecute(BitmapDrawable coverDrawable) {
        // The activity is checked again, because it may have gone away while the background step
        // ran.
        if (coverDrawable != null) {
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing() && !(DeviceUtils.isJellyBeanMr1() && activity.isDestroyed())) {
                if (activity instanceof MainActivity) {
                    ((MainActivity) activity).setActionBarIcon(coverDrawable);
                } else {
                    throw new IllegalStateException("This fragment must be contained in a " + MainActivity.class.getSimpleName());
                }
            }
        }
    }
}
