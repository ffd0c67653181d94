/*
 * Runs one image-processing request for a session on a background thread and delivers the outcome
 * through the processor or the event bus. It first hashes the app's first signing certificate with
 * SHA and Base64-encodes the digest. It then builds an OpeApiClient from that value and the stored
 * verification data, and sends either a by-id or a by-name request. The response body is saved to
 * a cache file and announced as a sticky ResultEvent, and any failure goes to processor.postError.
 * The finally block releases the HTTP entity and stops the processor only when its session is
 * unset or still equals this thread's session.
 */
package com.norvenia.photolab.services;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.norvenia.ghongay.R;
import com.norvenia.photo.opeapi.ImageItem;
import com.norvenia.photo.opeapi.OpeApiClient;
import com.norvenia.photo.opeapi.ProcessResult;
import com.norvenia.photolab.events.ResultEvent;
import com.norvenia.photolab.models.TemplateInfo;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.VerificationData;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BufferedHttpEntity;

class OpeApiThread extends Thread
{
    private final TemplateInfo request;
    private final ImageItem[] remoteUris;
    private final double sessionId;
    final OpeProcessor processor;

    public OpeApiThread(OpeProcessor processor, ImageItem[] remoteUris, TemplateInfo request, double sessionId) {
        super();
        this.processor = processor;
        // Empty arrays are rejected here because the by-id branch in run reads remoteUris[0]
        // unconditionally.
        if(remoteUris.length < 1){
            throw new IllegalArgumentException("remoteUris are empty");
        }
        this.remoteUris = remoteUris;
        this.request = request;
        this.sessionId = sessionId;
    }

    @Override
    public void run()
    {
        Log.i(OpeProcessor.logTag, "OpeApiThread.run() with SessionId:" + sessionId);

        // If the reflective lookup below throws, the exception is printed, apk keeps its initial
        // value, and the client is still built with it.
        String apk = "";
        try{
            // Both method names are decoded from Base64. The first is invoked with no arguments on
            // the processor. The second is invoked on that result with the package name and
            // PackageManager.GET_SIGNATURES, and its result is cast to PackageInfo.
            String accessorName = new String(Base64.decode("Z2V0UGFja2FnZU1hbmFnZXI=", Base64.DEFAULT));
            String infoMethodName = new String(Base64.decode("Z2V0UGFja2FnZUluZm8=", Base64.DEFAULT));
            Object infoSource = processor.getClass().getMethod(accessorName).invoke(processor);
            final Signature[] signatures = ((PackageInfo)infoSource.getClass().getMethod(infoMethodName, String.class, int.class).invoke(infoSource, processor.getPackageName(), PackageManager.GET_SIGNATURES)).signatures;
            MessageDigest md = MessageDigest.getInstance("SHA");
            md.update(signatures[0].toByteArray());
            // Base64.DEFAULT output ends with a line break, and that break is passed to the client
            // as part of the value.
            apk = Base64.encodeToString(md.digest(), Base64.DEFAULT);
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        final OpeApiClient opeClient = new OpeApiClient(apk, VerificationData.load(processor.getApplicationContext()));
        final int imageSize = DeviceUtils.getImageSizeForMemory(processor.getApplicationContext());
        HttpEntity entity = null;
        try{
            // Progress is posted before the network call, so the UI shows activity while the
            // request is pending.
            processor.postProgress(R.string.progress_unknown, sessionId);
            ProcessResult result;
            // Template ids of 100000 or more are offset ids: for example, 100042 sends id 42 with
            // only the first image. Lower ids send every image by template name together with both
            // text fields.
            if(request.templateId >= 100000){
                result = opeClient.processById(remoteUris[0], request.templateId - 100000,
                        request.isAnimated, imageSize,
                        request.secondaryText);
            }else{
                result = opeClient.processByName(remoteUris,
                        request.name, imageSize,
                        request.text, request.secondaryText,
                        request.isAnimated, request.hasText);
            }
            // A non-200 status becomes an IOException whose message is the status line, and the
            // catch below reports it through postError.
            if(result.response.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
                throw new IOException(result.response.getStatusLine().toString());
            }
            entity = result.response.getEntity();
            // The content type is compared exactly with "image/gif". Any other value, including
            // one with parameters, takes the JPEG branch.
            if("image/gif".equals(entity.getContentType().getValue())){
                // The entity is buffered before copying, and the fixed cache file names mean each
                // result overwrites the previous file of the same kind.
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                File processedFile = DeviceUtils.getCacheFile(processor, "cache.gif");
                DeviceUtils.copyStreamToFile(bufferedEntity.getContent(), processedFile);
                // The event is posted sticky so a subscriber that registers after this thread
                // finishes still receives the result.
                de.greenrobot.event.EventBus.getDefault().postSticky(new ResultEvent(sessionId, ResultEvent.Kind.MOVIE,
                        result.resultUri, processedFile));
            }else{
                BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);
                File processedFile = DeviceUtils.getCacheFile(processor, "cache.jpg");
                DeviceUtils.copyStreamToFile(bufferedEntity.getContent(), processedFile);
                de.greenrobot.event.EventBus.getDefault().postSticky(new ResultEvent(sessionId, ResultEvent.Kind.IMAGE,
                        result.resultUri, processedFile));
            }
        }catch (Throwable ex){
            processor.postError(ex, sessionId);
        }finally {
            if(entity != null){
                try{
                    // consumeContent frees the connection's resources. An IOException raised while
                    // doing so is ignored so that the stop check below still runs.
                    entity.consumeContent();
                }catch (IOException ignored){}
            }
            // This uses the same monitor that UploadWaitThread holds when it replaces apiThread,
            // so the session check cannot interleave with a session switch.
            synchronized (processor){
                if(processor.sessionId == null || processor.sessionId == sessionId){
                    //stop only our session
                    Log.i(OpeProcessor.logTag, "OpeApiThread.run() -> finally {stopSelf()} with SessionId:" + sessionId);
                    processor.stopSelf();
                }
            }
        }
    }
}
