/*
 * Decodes a GIF off the calling thread and writes the result into the owning GifView's shared
 * fields. It skips all work if the view is already stopped, then reads the stream into a new
 * decoder. It sets gifType to 1 when either decoded dimension is zero and to 2 otherwise, asks for
 * a redraw, then stamps startTime and marks the view ready. Read or decode failures go to
 * onDecodeError instead.
 */
package com.norvenia.photolab.controls;

import android.util.Log;

import com.norvenia.photolab.utils.GifDecoder;

import java.io.FileNotFoundException;

class GifDecodeThread extends Thread {
    final GifView gifView;

    GifDecodeThread(GifView gifView) {
        this.gifView = gifView;
    }

    @Override
    public void run() {
        if (gifView.stopped)
            return;

        try {
            gifView.decoder = new GifDecoder();
            try {
                gifView.decoder.read(gifView.getInputStream());
            } catch (FileNotFoundException e) {
                Log.e("GifView", "read from stream");
                gifView.onDecodeError();
                return;
            }
            if (gifView.decoder.width == 0 || gifView.decoder.height == 0)
                gifView.gifType = 1;
            else
                gifView.gifType = 2;

            try {
                // postInvalidate is the form of invalidate callable from a worker thread; any
                // Throwable it raises is swallowed so the ready state below is still set.
                gifView.postInvalidate();
            } catch (Throwable ignored) {
            }

            gifView.startTime = System.currentTimeMillis();
            gifView.status = GifView.STATUS_READY;
        } catch (Exception e) {
            gifView.onDecodeError();
        }
    }
}
