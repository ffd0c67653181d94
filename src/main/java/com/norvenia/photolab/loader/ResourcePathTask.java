package com.norvenia.photolab.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.norvenia.photolab.utils.BitmapUtils;

import java.io.IOException;

/**
 * Thumbnail at a path built from group and key. The base class gets the application context, while
 * decoding uses the context passed in.
 */
public class ResourcePathTask extends BitmapLoadTask<Integer> {
  final private Context context3;
  private final String path;
  private final int size;

  public ResourcePathTask(Context context, int group, LruCache<Integer, Bitmap> cache, ImageView imageView,
                          int thumbnailSize, Integer key, Bitmap loadingHolder) {
    super(context.getApplicationContext(), cache, imageView, key, loadingHolder);
    this.context3 = context;
    this.path = BitmapUtils.getGroupPath(group, key);
    this.size = thumbnailSize;
  }

  @Override
  protected Bitmap decodeBitmap() throws IOException {
    // A null from loadAsset throws here, and loadBitmap reports that as a failure.
    return BitmapUtils.loadAsset(this.context3, path, this.size, 6).getBitmap();
  }
}
