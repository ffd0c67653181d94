package com.norvenia.photolab.activities;

import android.graphics.Bitmap;
import android.util.Log;

import com.norvenia.photolab.events.ErrorEvent;
import com.norvenia.photolab.utils.AsyncTask;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ExternalStorageAbsent;

import de.greenrobot.event.EventBus;

/**
 * Loads an image off the main thread and hands it to the stickers activity, or posts an error
 * event tagged with the session id when loading gives nothing.
 */
class StickerImageLoadTask extends AsyncTask<String, Void, Bitmap>
{
    final StickersActivity activity;
    final double sessionId;

    StickerImageLoadTask(final StickersActivity activity, final double sessionId)
    {
        this.activity = activity;
        this.sessionId = sessionId;
    }

    @Override
    protected Bitmap doInBackground(final String... args)
    {
        Bitmap bitmap = null;

        try
        {
            // Skips loading when the activity is finishing, or destroyed on API 17 and up, which
            // leaves the result null.
            if (!this.activity.isFinishing() &&
                    (!DeviceUtils.isJellyBeanMr1() || !this.activity.isDestroyed()))
                bitmap = BitmapUtils.loadBitmap(this.activity, args[0]);
        } catch (final Throwable error)
        {
            Log.e(StickersActivity.TAG, "could not open", error);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(final Bitmap result)
    {
        // A cancelled task neither applies a bitmap nor posts an error.
        if (this.isCancelled())
            return;

        if (result != null)
            this.activity.applyBitmap(result);
        else
            if (!DeviceUtils.isExternalStorageAvailable())
                EventBus.getDefault().post(new ErrorEvent(this.sessionId, new ExternalStorageAbsent()));
            else
                EventBus.getDefault().post(new ErrorEvent(this.sessionId, new BitmapUtils.CouldNotOpenImageException()));
    }
}
