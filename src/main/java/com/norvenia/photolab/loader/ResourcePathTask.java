package com.norvenia.photolab.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.norvenia.photolab.utils.BitmapUtils;

import java.io.IOException;

/**
 * Thumbnail at a path built from density and key. The base class gets the application context,
 * while decoding uses the context passed in.
 */
public class ResourcePathTask extends BitmapLoadTask<Integer> {
  final private Context decodeContext;
  private final String path;
  private final int size;

  public ResourcePathTask(Context context, int density, LruCache<Integer, Bitmap> cache, ImageView imageView,
                          int thumbnailSize, Integer key, Bitmap loadingHolder) {
    super(context.getApplicationContext(), cache, imageView, key, loadingHolder);
    this.decodeContext = context;
    this.path = BitmapUtils.getGroupPath(density, key);
    this.size = thumbnailSize;
  }

  @Override
  protected Bitmap decodeBitmap() throws IOException {
    // A null from loadAsset throws here, and loadBitmap reports that as a failure.
    return BitmapUtils.loadAsset(this.decodeContext, path, this.size, 6).getBitmap();
  }
}
