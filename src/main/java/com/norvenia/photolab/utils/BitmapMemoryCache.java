/*
 * Holds bitmaps in one process-wide LRU cache whose budget is a quarter of the app's memory class,
 * counted in bytes.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

@SuppressWarnings("unused,rawtypes")
public class BitmapMemoryCache<T> extends LruCache<T, Bitmap> {
    private static volatile BitmapMemoryCache instance = null;

    /**
     * Lazy creation with double-checked locking over a volatile field. The application context is
     * used so the shared cache keeps no activity alive.
     */
    public static BitmapMemoryCache getInstance(Context context) {
        BitmapMemoryCache tmp = instance;
        if(tmp == null) {
            synchronized (BitmapMemoryCache.class) {
                tmp = instance;
                if(tmp == null) {
                    instance = tmp = new BitmapMemoryCache(context.getApplicationContext());
                }
            }
        }
        return tmp;
    }

    private BitmapMemoryCache(Context context) {
        super(DeviceUtils.getMemoryCacheSize(context, 0.25f));
    }

    /**
     * Weighing each entry in bytes matches the byte budget set in the constructor.
     */
    @Override
    protected int sizeOf(T key, Bitmap value) {
        return DeviceUtils.getBitmapByteCount(value);
    }
}
