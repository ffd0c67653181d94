package com.norvenia.photolab.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.DeviceUtils;

/**
 * Base of the thumbnail grids: keeps loaded thumbnails by row key in a memory cache, the
 * placeholder shown while one loads, and the cell size the grid fragment computes on layout.
 */
public abstract class ThumbnailCursorAdapter extends CursorAdapter {
    protected final LayoutInflater inflater;
    protected final LruCache<Integer, Bitmap> cache;
    protected final int densityDpi;
    protected final Bitmap placeholder;
    protected int itemWidth;
    protected int itemHeight;
    protected AbsListView.LayoutParams itemLayoutParams;

    public ThumbnailCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        inflater = LayoutInflater.from(context);
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        placeholder = BitmapFactory.decodeResource(context.getResources(), R.drawable.image_placeholder);
        cache = new LruCache<Integer, Bitmap>(DeviceUtils.getMemoryCacheSize(context, 0.1f)) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return DeviceUtils.getBitmapByteCount(value);
            }
        };
        // Until the grid is laid out, cells are one thumbnail high.
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_side_size);
        itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
    }

    public int getItemWidth() {
        return itemWidth;
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    public int getItemHeight() {
        return itemHeight;
    }

    /**
     * A new height rebinds the cells, which take it from itemLayoutParams.
     */
    public void setItemHeight(int itemHeight) {
        if (this.itemHeight != itemHeight) {
            this.itemHeight = itemHeight;
            itemLayoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight);
            notifyDataSetChanged();
        }
    }

    public void clearCache() {
        cache.evictAll();
    }
}
