/*
 * Shows a fixed array of UriProvider items as square thumbnails for a single-choice strip. getView
 * reuses or builds an ImageView with a state-based frame, then fills it from the per-Uri cache. On
 * a cache miss it starts a MediaThumbnailTask that loads into the same cache. The cache holds at
 * most as many bitmaps as there are items and is emptied only by clearCache.
 */
package com.norvenia.photolab.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.loader.BitmapLoadTask;
import com.norvenia.photolab.loader.MediaThumbnailTask;
import com.norvenia.photolab.models.UriProvider;

/**
 * Thumbnails of a fixed set of images for a single-choice strip: the checked row, which the
 * list marks activated, gets a coloured frame. Thumbnails are cached per Uri until clearCache.
 */
public class ImageStackAdapter<T extends UriProvider> extends BaseAdapter {
    private final Context appContext;
    private final T[] items;
    private final int side;
    /**
     * LruCache counts each entry as 1 here, so 5 items allow 5 cached thumbnails. The max keeps
     * the size at 1 or more for an empty array, because LruCache rejects a size of 0.
     */
    private final LruCache<Uri, Bitmap> cache;

    public ImageStackAdapter(Context context, T[] items) {
        // Load tasks are given the application context instead of the caller's context.
        this.appContext = context.getApplicationContext();
        this.items = items;
        this.side = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_side_size);
        // Room for the whole strip: the thumbnails are small and few.
        this.cache = new LruCache<Uri, Bitmap>(Math.max(1, items.length));
    }

    public void clearCache() {
        cache.evictAll();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public T getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, because the array is fixed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view;
        if (convertView instanceof ImageView) {
            view = (ImageView) convertView;
        } else {
            view = new ImageView(parent.getContext());
            view.setLayoutParams(new ViewGroup.LayoutParams(side, side));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The padding exposes the background as a frame; for example, a 96 px side leaves a 6
            // px border.
            int pad = side / 16;
            view.setPadding(pad, pad, pad, pad);
            StateListDrawable frame = new StateListDrawable();
            // The empty state set matches every state, so it must be added after the activated one
            // or the frame would never show.
            frame.addState(new int[] {android.R.attr.state_activated}, new ColorDrawable(0xFFFF8800));
            frame.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            view.setBackgroundDrawable(frame);
        }

        Uri uri = items[position].getUri();
        Bitmap cached = cache.get(uri);
        // Any pending load for this view is cancelled first, so that a late result for the view's
        // previous item cannot replace the cached bitmap.
        if (cached != null) {
            BitmapLoadTask.cancelLoad(view);
            view.setTag(uri);
            view.setImageBitmap(cached);
        } else if (!uri.equals(view.getTag())) {
            BitmapLoadTask.cancelLoad(view);
            new MediaThumbnailTask<Uri>(appContext, cache, view, uri, null, null).execute();
        }
        return view;
    }
}
