package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import com.norvenia.photo.opeapi.ImageItem;
import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.events.CodeEvent;
import com.norvenia.photolab.events.ErrorEvent;
import com.norvenia.photolab.models.CropNRotateModel;
import com.norvenia.photolab.models.TemplateInfo;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.DeviceUtils;

import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * Processes the photos of ResultActivity with its template: binds the Uploader, waits for the
 * uploads (UploadWaitThread), then calls the processing server (OpeApiThread). Progress, errors and
 * the result go out as sticky events carrying the session id. A new start replaces the running
 * session.
 */
public class OpeProcessor extends Service
{
    public static final String logTag = OpeProcessor.class.getSimpleName();

    OpeApiThread apiThread;
    UploadWaitThread uploadWaitThread;
    /** The session being processed; null before the first start. */
    Double sessionId;
    private UploaderConnection connection;

    /**
     * A model whose crop step already gave a remote result uses it; the others use the remote Uri
     * the Uploader got for their source, or, when this Uploader did not upload it (a later run of
     * the same photos), the one the recent photos remember.
     */
    static ImageItem[] resolveModels(OpeProcessor processor, CropNRotateModel[] models, Map<Uri, Uri> remoteMap)
    {
        ImageItem[] items = new ImageItem[models.length];
        for (int i = 0; i < models.length; i++) {
            CropNRotateModel model = models[i];
            if (!DeviceUtils.isEmptyUri(model.imageUriPair.resultUri)) {
                items[i] = model.toApiModel();
            } else {
                Uri remote = remoteMap.get(model.imageUriPair.sourceUri);
                if (remote == null) {
                    RecentDao recentDao = new RecentDao(processor);
                    remote = recentDao.getUri(model.imageUriPair.sourceUri);
                    recentDao.close();
                }
                Log.v(logTag, "resolved " + model.imageUriPair.sourceUri + " -> " + remote);
                items[i] = new ImageItem(remote, model.cropNRotate.cropRect, model.cropNRotate.rotation);
            }
        }
        return items;
    }

    void postProgress(int res, double sid)
    {
        EventBus.getDefault().postSticky(new CodeEvent(sid, res));
    }

    void postError(Throwable throwable, double sid)
    {
        Log.e(logTag, "processing failed, SessionId:" + sid, throwable);
        EventBus.getDefault().postSticky(new ErrorEvent(sid, throwable));
        synchronized (this) {
            if (sessionId == null || sessionId == sid) {
                stopSelf();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        if (intent == null || intent.getExtras() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();
        extras.setClassLoader(getClassLoader());
        double sid = extras.getDouble("session_id");
        Parcelable[] parcels = extras.getParcelableArray("CropNRotateModel");
        CropNRotateModel[] images = ArrayUtils.copyOf(parcels, parcels.length, CropNRotateModel[].class);
        TemplateInfo request = new TemplateInfo(extras);
        Log.i(logTag, "start " + request.name + " with SessionId:" + sid);

        synchronized (this) {
            sessionId = sid;
            stopSession();
            connection = new UploaderConnection(this, images, request, sid);
            bindService(new Intent(this, Uploader.class), connection, BIND_AUTO_CREATE);
        }
        return START_NOT_STICKY;
    }

    /** Drops the running session's threads and its Uploader binding. */
    private void stopSession()
    {
        if (uploadWaitThread != null) {
            uploadWaitThread.interrupt();
            uploadWaitThread = null;
        }
        if (apiThread != null) {
            apiThread.interrupt();
            apiThread = null;
        }
        if (connection != null) {
            unbindService(connection);
            connection = null;
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(logTag, "destroyed, SessionId:" + sessionId);
        synchronized (this) {
            stopSession();
        }
        super.onDestroy();
    }
}
