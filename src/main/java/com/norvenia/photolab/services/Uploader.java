/*
 * Android service that uploads images one at a time and remembers each local Uri's remote Uri.
 * Requests arrive through onStartCommand or enqueueUpload and run as UploadTask on a single-thread
 * executor. An image already recorded in RecentDao is reused. Otherwise it is decoded, re-encoded
 * as JPEG and posted as multipart. awaitUploads swaps in a new executor, drains the old one, stops
 * the service and returns the collected mapping. For file Uris, a MediaScanner is started whose
 * UploadCompleteListener updates the record once scanning ends.
 */
package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.norvenia.photolab.db.RecentDao;
import com.norvenia.photolab.events.UploadErrorEvent;
import com.norvenia.photolab.models.StreamHolder;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.MediaScanner;
import com.norvenia.photolab.utils.SizedInputStreamBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Uploader extends Service
{
    /**
     * The URL comes from the "photolab.upload_url" system property when set. The image goes in a
     * part named "image", and a non-200 status throws IllegalStateException with the reason
     * phrase. The body is parsed into a Uri, which processUpload checks for null. abort in finally
     * releases the connection even after the body has been read.
     */
    static Uri uploadToServer(StreamHolder holder) throws IOException {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost post = null;
        try{
            post = new HttpPost(System.getProperty("photolab.upload_url", "http://uploads.example/upload.php?o_resize=1"));
            MultipartEntity entity = new MultipartEntity();
            entity.addPart("image", new SizedInputStreamBody(holder.stream, holder.length, "image/*", "file.jpeg"));
            post.setEntity(entity);
            HttpResponse response = httpClient.execute(post);
            int status = response.getStatusLine().getStatusCode();
            if(status != HttpStatus.SC_OK){
                throw new IllegalStateException(response.getStatusLine().getReasonPhrase());
            }
            String body = EntityUtils.toString(response.getEntity());
            return DeviceUtils.parseUri(body);
        }finally {
            if(post != null){
                post.abort();
            }
        }
    }

    /**
     * The image is loaded scaled for imageSize, passing 1 on high-end devices and 2 otherwise. It
     * is compressed to JPEG at quality 90 and its bitmap recycled. The whole encoding is held in
     * memory so its exact length can be given to the multipart body.
     */
    private StreamHolder encodeBitmap(Uri originalUri, int imageSize) throws IOException {
        Bitmap bitmap = BitmapUtils.loadUri(getApplicationContext(), originalUri,
                imageSize, DeviceUtils.isHighEndDevice(this) ? 1 : 2).getBitmap();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            bitmap.recycle();
            StreamHolder holder = new StreamHolder();
            holder.length = out.size();
            holder.stream = new ByteArrayInputStream(out.toByteArray());
            return holder;
        } finally {
            out.close();
        }
    }

    final void reportError(double sessionId, Uri uri, Throwable ex){
        EventBus.getDefault().postSticky(new UploadErrorEvent(sessionId, uri, ex));
    }

    /**
     * With one thread and an unbounded queue, uploads run strictly in submission order, one at a
     * time, and submission is not refused by capacity.
     */
    private static ThreadPoolExecutor createExecutor(){
        return new ThreadPoolExecutor(1, 1, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    private final UploaderBinder binder = new UploaderBinder(this);
    /**
     * Filled by the worker thread and read by the awaitUploads caller, so a concurrent map is
     * used. awaitUploads returns an unmodifiable view of it, not a copy.
     */
    private final ConcurrentMap<Uri, Uri> uploadedUris = new ConcurrentHashMap<Uri, Uri>();
    private MediaScanner fileScanner;
    /**
     * volatile because awaitUploads reads the executor outside the lock before replacing it inside
     * the lock.
     */
    private volatile ThreadPoolExecutor executor = createExecutor();

    /**
     * @param timeoutNanos max time to await for all images, when time expired will return null and will shutdown Uploader
     * @return map from current device Uri to remote server Uri
     * @throws InterruptedException
     */
    public Map<Uri, Uri> awaitUploads(long timeoutNanos) throws InterruptedException{
        // A pool size of 0 means no task has started on this executor, so there is nothing to wait
        // for. After one enqueue the size is 1, because the core thread never times out.
        if(executor.getPoolSize() > 0){
            ThreadPoolExecutor local;
            // The swap happens under the same lock as enqueueUpload, so later uploads go to the
            // new executor. shutdown lets the old executor's queued tasks still finish.
            synchronized (this){
                local = executor;
                executor = createExecutor();
                local.shutdown();
            }
            final boolean finished = local.awaitTermination(timeoutNanos, TimeUnit.NANOSECONDS);
            // On timeout, shutdownNow interrupts the running upload and drops queued ones, and the
            // service stops and returns null.
            if(!finished){
                local.shutdownNow();
                stopSelf();
                return null;
            }
        }
        stopSelf();
        return Collections.unmodifiableMap(uploadedUris);
    }

    /**
     * Cancels and forgets the current scanner under the lock. Any Throwable from cancelling is
     * swallowed.
     */
    public void cancelFileScan(){
        try{
            synchronized (this){
                if(fileScanner != null){
                    fileScanner.cancel();
                    fileScanner = null;
                }
            }
        }catch (Throwable ignored){}
    }

    public void enqueueUpload(double sessionId, Uri uri){
        Log.i("Uploader", "upload task pushed " + uri.toString());
        try {
            synchronized (this){
                // Submission shares the lock with the executor swap in awaitUploads. Anything
                // thrown by execute becomes an UploadErrorEvent instead of propagating to the
                // caller.
                executor.execute(new UploadTask(this, uri, sessionId));
            }
        } catch (Throwable ex) {
            reportError(sessionId, uri, ex);
        }
    }

    protected void processUpload(Uri originalUri) throws IOException
    {
        RecentDao recentDao = new RecentDao(this);
        Uri remoteUri = recentDao.getUri(originalUri);
        // An image already uploaded is unhidden in the recent list and recorded without being sent
        // again.
        if(remoteUri != null){
            recentDao.unhide(originalUri);
            uploadedUris.put(originalUri, remoteUri);
            return;
        }

        StreamHolder uploadStream = null;
        try{
            int imageSize = DeviceUtils.getImageSizeForMemory(getApplicationContext());
            uploadStream = encodeBitmap(originalUri, imageSize);
            remoteUri = uploadToServer(uploadStream);
        }finally {
            // The encoded stream is closed whether or not the upload succeeded.
            if(uploadStream != null){
                uploadStream.stream.close();
            }
        }
        // A body that did not parse to a Uri fails the task, and UploadTask reports it.
        if(remoteUri == null){
            throw new IllegalStateException("Invalid image remote URI");
        }
        //report about success upload
        uploadedUris.put(originalUri, remoteUri);
        // For file Uris, the record is stored hidden and any earlier scan is cancelled. The new
        // scanner's listener then writes the media Uri and closes the DAO. Other schemes are
        // stored directly and closed here.
        if("file".equals(originalUri.getScheme())){
            recentDao.insertHidden(originalUri, remoteUri);
            cancelFileScan();
            synchronized (this){
                fileScanner = new MediaScanner(this, originalUri.getPath(),
                        new UploadCompleteListener(this, recentDao, remoteUri, originalUri));
            }
        }else{
            recentDao.put(originalUri, remoteUri);
            recentDao.close();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        cancelFileScan();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);
        // The intent is null when the system restarts the sticky service, so only intents carrying
        // a data Uri enqueue work. A missing session id becomes -1.
        if(intent != null && intent.getData() != null)
        {
            enqueueUpload(intent.getDoubleExtra("session_id", -1), intent.getData());
        }
        return START_STICKY;
    }
}
