/*
 * decodeBitmap records the cache check in blocked, and deliverBitmap, which runs after it, reads
 * that flag to choose between delivering the bitmap and handing off. The hand-off task reuses the
 * same cache, key and image view, but has no loading or error placeholders.
 */
package com.norvenia.photolab.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.social.data.ImageCache;

import java.io.IOException;

/**
 * Decodes only images ImageCache reports cached; for others it starts a second task built with
 * background and skipCheck.
 */
public class SocialImageLoadTask extends MediaThumbnailTask<Uri> {

    private boolean blocked = false;
    private boolean skipCheck = false;

    public SocialImageLoadTask(Context context, android.support.v4.util.LruCache<Uri, Bitmap> cache, ImageView imageView, Uri uri, Bitmap loadingHolder, Bitmap errorHolder) {
        super(context, cache, imageView, uri, loadingHolder, errorHolder);
    }

    private SocialImageLoadTask(Context context, android.support.v4.util.LruCache<Uri, Bitmap> cache, ImageView imageView, Uri key, Bitmap loadingHolder, Bitmap errorHolder, boolean background) {
        super(context, cache, imageView, key, loadingHolder, errorHolder, background);
        // Only this private constructor sets skipCheck, so only hand-off tasks decode without the
        // check, and a hand-off never starts another.
        skipCheck = true;
    }

    @Override
    protected Bitmap decodeBitmap() throws IOException {
        Bitmap result = null;
        if (skipCheck) {
            result = super.decodeBitmap();
        } else {
            // blocked is written here and read later in deliverBitmap; on a cache miss result
            // stays null.
            blocked = !ImageCache.isCached(context, key);
            if (!blocked) {
                result = super.decodeBitmap();
            }
        }
        return result;
    }

    @Override
    protected void deliverBitmap(Bitmap bitmap) {
        if (blocked && !skipCheck) {
            // A cancelled task, for example one whose row moved to another URI, starts no
            // hand-off.
            if (!isCancelled()) {
                if (imageRef != null) {
                    new SocialImageLoadTask(context, cache, imageRef.get(), key, null, null, true).execute();
                }
            }
        } else {
            super.deliverBitmap(bitmap);
        }

    }
}
