package com.norvenia.photolab.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.norvenia.photolab.utils.BitmapUtils;

import java.io.IOException;

/**
 * Thumbnail at a path built from resource and key. The base class gets the application context,
 * while decoding uses the context passed in.
 */
public class ResourceBitmapTask extends BitmapLoadTask<Integer> {
  final private Context context4;
  private final String path;
  private final int size;

  public ResourceBitmapTask(Context context, int resource, LruCache<Integer, Bitmap> cache, ImageView imageView,
                            int thumbnailSize, Integer key, Bitmap loadingHolder) {
    super(context.getApplicationContext(), cache, imageView, key, loadingHolder);
    this.context4 = context;
    this.path = BitmapUtils.getPreviewPath(resource, key);
    this.size = thumbnailSize;
  }

  @Override
  protected Bitmap decodeBitmap() throws IOException {
    // A null from loadAsset throws here, and loadBitmap reports that as a failure.
    return BitmapUtils.loadAsset(this.context4, path, this.size, 6).getBitmap();
  }
}
