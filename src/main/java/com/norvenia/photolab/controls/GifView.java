package com.norvenia.photolab.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.norvenia.photolab.utils.GifDecoder;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Plays a GIF file: GifDecodeThread decodes it off the UI thread, then each draw shows the frame
 * due at the time played so far and schedules the next draw for the frame's end. The picture is
 * fitted into the view, centred, keeping its aspect.
 */
public class GifView extends View {
    private static final String TAG = "GifView";

    /** Nothing to play. */
    static final int STATUS_NONE = 0;
    /** setGif was called, decoding is pending or running. */
    static final int STATUS_DECODING = 1;
    /** Decoded, the frames can be played. */
    static final int STATUS_READY = 2;
    static final int STATUS_ERROR = -1;

    /** Checked by GifDecodeThread before it starts. */
    volatile boolean stopped;
    volatile GifDecoder decoder;
    /** 1 when the GIF has no size, 2 when it can be drawn. */
    volatile int gifType;
    /** When playing started, moved forward by the time spent paused. */
    volatile long startTime;
    volatile int status = STATUS_NONE;

    private String path;
    private GifDecodeThread decodeThread;
    private boolean paused;
    private long pauseTime;
    private final Rect dst = new Rect();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGif(String path) {
        release();
        this.path = path;
        stopped = false;
        startDecoding();
    }

    private void startDecoding() {
        status = STATUS_DECODING;
        decodeThread = new GifDecodeThread(this);
        decodeThread.start();
    }

    InputStream getInputStream() throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(path), 16384);
    }

    void onDecodeError() {
        Log.e(TAG, "could not decode " + path);
        status = STATUS_ERROR;
        postInvalidate();
    }

    public void pause() {
        if (!paused) {
            paused = true;
            pauseTime = System.currentTimeMillis();
        }
    }

    public void resume() {
        stopped = false;
        if (status == STATUS_DECODING && path != null && (decodeThread == null || !decodeThread.isAlive())) {
            // a stop before the decoder started made it skip the file
            startDecoding();
        }
        if (paused) {
            paused = false;
            if (pauseTime >= startTime) {
                startTime += System.currentTimeMillis() - pauseTime;
            }
        }
        invalidate();
    }

    public void stop() {
        stopped = true;
        pause();
    }

    public void release() {
        stopped = true;
        GifDecoder old = decoder;
        decoder = null;
        status = STATUS_NONE;
        gifType = 0;
        if (old != null) {
            old.recycle();
        }
    }

    /**
     * The index of the frame due now, or -1 while there is nothing to show. A GIF with a loop
     * count stays on its last frame when the loops are over.
     */
    public int getFrameIndex() {
        GifDecoder gif = decoder;
        if (status != STATUS_READY || gifType != 2 || gif == null || gif.getFrameCount() == 0) {
            return -1;
        }
        int count = gif.getFrameCount();
        long total = totalDuration(gif);
        long elapsed = (paused ? pauseTime : System.currentTimeMillis()) - startTime;
        if (elapsed < 0 || count == 1) {
            return 0;
        }
        int loops = gif.getLoopCount();
        if (loops > 0 && elapsed >= total * loops) {
            return count - 1;
        }
        long t = elapsed % total;
        for (int i = 0; i < count; i++) {
            t -= gif.getDelay(i);
            if (t < 0) {
                return i;
            }
        }
        return count - 1;
    }

    private static long totalDuration(GifDecoder gif) {
        long total = 0;
        for (int i = 0; i < gif.getFrameCount(); i++) {
            total += gif.getDelay(i);
        }
        return total;
    }

    /** Milliseconds until the frame due now ends. */
    private long timeToNextFrame(GifDecoder gif, int frame) {
        long t = (System.currentTimeMillis() - startTime) % totalDuration(gif);
        long end = 0;
        for (int i = 0; i <= frame; i++) {
            end += gif.getDelay(i);
        }
        return Math.max(10, end - t);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        GifDecoder gif = decoder;
        int frame = getFrameIndex();
        if (frame < 0 || gif == null) {
            return;
        }
        Bitmap bitmap = gif.getFrame(frame);
        if (bitmap.isRecycled()) {
            return;
        }

        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float scale = Math.min((float) vw / gif.width, (float) vh / gif.height);
        int w = Math.round(gif.width * scale);
        int h = Math.round(gif.height * scale);
        int left = getPaddingLeft() + (vw - w) / 2;
        int top = getPaddingTop() + (vh - h) / 2;
        dst.set(left, top, left + w, top + h);
        canvas.drawBitmap(bitmap, null, dst, paint);

        if (!paused && !stopped && gif.getFrameCount() > 1) {
            int loops = gif.getLoopCount();
            if (loops == 0 || System.currentTimeMillis() - startTime < totalDuration(gif) * loops) {
                postInvalidateDelayed(timeToNextFrame(gif, frame));
            }
        }
    }
}
