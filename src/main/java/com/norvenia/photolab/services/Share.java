package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.actionbarsherlock.widget.ShareHelper;
import com.norvenia.photolab.events.BundleUriEvent;
import com.norvenia.photolab.events.FailureEvent;
import com.norvenia.photolab.models.StreamHolder;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.TextSticker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import de.greenrobot.event.EventBus;

/**
 * Makes the URI a share target needs when ResultActivity has none cached ("result_uri", the
 * stickers, "session_id", "share_intent"). Targets that take the image itself
 * (ShareHelper.isInstOrPinterest) get a local copy of the result with the stickers drawn in; the
 * others get a link: the result's own without stickers, else the one the upload server gives the
 * copy with the stickers drawn in. The reply is a sticky BundleUriEvent (extras holding
 * "share_intent", and the URI) or FailureEvent under the session id. A new start replaces the
 * running one, and stopping the service drops its reply.
 */
public class Share extends Service {
    public static final String TAG = Share.class.getSimpleName();

    private Job job;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        intent.setExtrasClassLoader(getClassLoader());
        synchronized (this) {
            if (job != null) {
                job.interrupt();
            }
            job = new Job(intent, startId);
            job.start();
        }
        return START_NOT_STICKY;
    }

    /** The local copy for stream targets, the link for the others. */
    final Uri makeUri(String resultUri, TextSticker[] stickers, Intent shareIntent) throws IOException {
        String pkg = (shareIntent.getComponent() == null) ? null : shareIntent.getComponent().getPackageName();
        boolean stream = pkg != null && ShareHelper.isInstOrPinterest(pkg);
        boolean noStickers = stickers == null || stickers.length <= 0;
        Uri result = Uri.parse(resultUri);
        if (!stream && noStickers) {
            return result;
        }

        String extension = noStickers ? DownloadToGallery.extensionOf(result.getPath()) : ".jpg";
        File copy = DeviceUtils.getCacheFile(this, "share" + extension);
        DownloadToGallery.writeWithStickers(this, DownloadToGallery.openResult(this, result), stickers, copy);
        if (stream) {
            return Uri.fromFile(copy);
        }

        StreamHolder holder = new StreamHolder();
        holder.length = copy.length();
        holder.stream = new FileInputStream(copy);
        try {
            return Uploader.uploadToServer(holder);
        } finally {
            holder.stream.close();
        }
    }

    final synchronized void finished(Job done, int startId) {
        if (job == done) {
            job = null;
        }
        stopSelf(startId);
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (job != null) {
                job.interrupt();
                job = null;
            }
        }
        super.onDestroy();
    }

    /** One share request; once interrupted (replaced or stopped) it posts nothing. */
    private final class Job extends Thread {
        private final Intent intent;
        private final int startId;

        Job(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }

        @Override
        public void run() {
            double sessionId = intent.getDoubleExtra("session_id", 0);
            Intent shareIntent = intent.getParcelableExtra("share_intent");
            try {
                Uri uri = makeUri(intent.getStringExtra("result_uri"), DownloadToGallery.getStickers(intent), shareIntent);
                if (!isInterrupted()) {
                    Bundle extras = new Bundle();
                    extras.putParcelable("share_intent", shareIntent);
                    EventBus.getDefault().postSticky(new BundleUriEvent(sessionId, extras, uri));
                }
            } catch (Exception e) {
                Log.e(TAG, "share failed", e);
                if (!isInterrupted()) {
                    EventBus.getDefault().postSticky(new FailureEvent(sessionId, e));
                }
            } finally {
                finished(this, startId);
            }
        }
    }
}
