/*
 * Drives a linear zoom animation by reposting itself on the base view's handler until durationMs
 * has passed. deltaScale is a change per millisecond: each frame zooms to startScale + deltaScale
 * * elapsed around the fixed center, with elapsed capped at durationMs, so the last frame lands
 * exactly on the end scale. For example, start 1, delta 0.002 and duration 300 end at 1.6.
 */
package com.norvenia.photolab.controls;

class ZoomAnimationRunnable implements Runnable {
    final ImageViewTouchBase base;
    final long startTime;
    final float startScale;
    final float centerX;
    final float centerY;
    final float durationMs;
    final float deltaScale;

    ZoomAnimationRunnable(ImageViewTouchBase base,
                          float durationMs,
                          long startTime,
                          float startScale,
                          float deltaScale,
                          float centerX,
                          float centerY) {
        this.base = base;
        this.durationMs = durationMs;
        this.startTime = startTime;
        this.startScale = startScale;
        this.deltaScale = deltaScale;
        this.centerX = centerX;
        this.centerY = centerY;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        float currentMs = Math.min(durationMs, now - startTime);
        float newScale = startScale + deltaScale * currentMs;

        base.zoomTo(newScale, centerX, centerY);

        if (currentMs < durationMs) {
            base.handler.post(this);
        }
    }
}
