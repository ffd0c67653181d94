/*
 * Loads the result image for a ResultImageFragment off the main thread, then hands the bitmap back
 * on the main thread. When loading fails, it posts a sticky ErrorEvent that carries the session
 * id. The error says storage is absent or the image could not be opened.
 */
package com.norvenia.photolab.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.norvenia.photolab.events.ErrorEvent;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ExternalStorageAbsent;

import de.greenrobot.event.EventBus;

class ResultImageLoadTask extends AsyncTask<String, Void, Bitmap> {
    final ResultImageFragment owner;
    /**
     * Copied into every ErrorEvent this task posts.
     */
    final double sessionId;

    ResultImageLoadTask(ResultImageFragment owner, double sessionId) {
        this.owner = owner;
        this.sessionId = sessionId;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bmp = null;

        try {
            Activity activity = owner.getActivity();
            // isDestroyed exists only from API 17, so the destroyed check runs only on those
            // devices.
            if (activity != null && !activity.isFinishing() && (!DeviceUtils.isJellyBeanMr1() || !activity.isDestroyed())) {
                bmp = BitmapUtils.loadBitmap(activity, params[0]);
            }
        } catch (Throwable e) {
            Log.e(ResultImageFragment.TAG, "could not open", e);
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // A result that arrives after cancelling, or after the fragment has left its activity, is
        // dropped.
        if (isCancelled() || owner.getSherlockActivity() == null) {
            return;
        }

        if (bmp != null) {
            owner.bitmap = bmp;
            owner.showBitmap();
            owner.getSherlockActivity().supportInvalidateOptionsMenu();
        } else if (!DeviceUtils.isExternalStorageAvailable()) {
            EventBus.getDefault().postSticky(new ErrorEvent(sessionId, new ExternalStorageAbsent()));
        } else {
            EventBus.getDefault().postSticky(new ErrorEvent(sessionId,
                    new BitmapUtils.CouldNotOpenImageException()));
        }
    }
}
