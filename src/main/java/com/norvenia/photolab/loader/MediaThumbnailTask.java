/*
 * Decodes a thumbnail-sized bitmap for a key that is a file path, a Uri or a media id, rotating it
 * upright for the base task to show. Paths, file Uris and non-media content Uris decode directly.
 * An http Uri whose last segment names one of three sample files loads a bundled drawable; other
 * web Uris are downloaded. A media content Uri is decoded as itself once a nonzero id parses from
 * it. A Long key is resolved to the stored mini thumbnail's path, falling back to the platform
 * thumbnail. On failure the view shows the error placeholder.
 */
package com.norvenia.photolab.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.social.data.ImageCache;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.RotatableBitmap;

import java.io.IOException;

public class MediaThumbnailTask<T> extends BitmapLoadTask<T> {

  private final Bitmap errorHolder;

  public MediaThumbnailTask(Context context, LruCache<T, Bitmap> cache, ImageView imageView, T key, Bitmap loadingHolder,
                            Bitmap errorHolder) {
    this(context, cache, imageView, key, loadingHolder, errorHolder, false);
  }

  protected MediaThumbnailTask(Context context, LruCache<T, Bitmap> cache, ImageView imageView, T key,
                               Bitmap loadingHolder, Bitmap errorHolder, boolean background) {
    super(context, cache, imageView, key, loadingHolder, background);
    this.errorHolder = errorHolder;
  }

  @Override
  protected Bitmap decodeBitmap() throws IOException {
    ContentResolver cr = context.getContentResolver();
    if (cr == null) {
      throw new NullPointerException("ContentResolver");
    }
    RotatableBitmap rotatableBitmap = null;
    Uri image = null;
    long mediaId = 0;

    // Target side length in pixels passed to every BitmapUtils load below.
    int thumbnailDimensionSize = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_side_size);

    if (this.key instanceof String) {
      rotatableBitmap = BitmapUtils.loadFile(this.context, (String) this.key, thumbnailDimensionSize, 2);
    } else if (this.key instanceof Uri) {
      Uri uri = (Uri) this.key;
      String scheme = uri.getScheme();
      if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
        String path = uri.getLastPathSegment();
        if ("media".equals(uri.getHost())) {
          // For a content Uri with host media, the last segment is the row id, so
          // .../images/media/42 gives 42. A non-numeric segment throws NumberFormatException,
          // which loadBitmap catches, so the load counts as failed.
          mediaId = Long.parseLong(path);
        } else {
          rotatableBitmap = BitmapUtils.loadUri(this.context, uri, thumbnailDimensionSize, 2);
        }
      } else if ("file".equals(scheme)) {
        rotatableBitmap = BitmapUtils.loadFile(this.context, uri.getPath(), thumbnailDimensionSize, 2);
      } else if ("http".equals(scheme)) {
        String name = uri.getLastPathSegment();
        int resId = 0;
        if ("1.jpg".equals(name)) {
          resId = R.drawable.sample1;
        } else if ("2.jpg".equals(name)) {
          resId = R.drawable.sample2;
        } else if ("3.jpg".equals(name)) {
          resId = R.drawable.sample3;
        }
        if (resId != 0) {
          rotatableBitmap = BitmapUtils.loadResource(this.context, resId, thumbnailDimensionSize, 2);
        }
      }

      // Runs for https keys and for http keys that matched no sample name. A download error
      // returns null at once, skipping the media id steps.
      if (rotatableBitmap == null && ("https".equals(scheme) || "http".equals(scheme))) {
        try {
          Bitmap bitmap = ImageCache.downloadBitmap(this.context, uri);
          rotatableBitmap = new RotatableBitmap(bitmap);
        } catch (Throwable tr) {
          tr.printStackTrace();
          return null;
        }
      }

      // The key itself is decoded when nothing else was found
      image = uri;
    } else if (this.key instanceof Long) {
      mediaId = (Long) this.key;
    }

    // Reached only with a nonzero id and no bitmap yet. A Long key of 0 or an unhandled scheme
    // leaves the result null, and the load is reported as failed.
    if (rotatableBitmap == null && !this.isCancelled() && mediaId != 0) {
      // Only a Long key gets here with image unset, since every Uri key assigned it above. The
      // query maps the id to the mini thumbnail's file path.
      if (image == null) {
        Cursor cursor = null;
        try {
          cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, mediaId,
                  MediaStore.Images.Thumbnails.MINI_KIND, null);
          if (cursor != null && cursor.moveToFirst()) {
            image = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA)));
            // Closed and nulled here so the finally block does not close it again. Query errors
            // are printed and leave image null, so the platform thumbnail is tried instead.
            cursor.close();
            cursor = null;
          }
        } catch (Throwable tr) {
          tr.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
            cursor = null;
          }
        }
      }

      if (image != null) {
        rotatableBitmap = BitmapUtils.loadUri(this.context, image, thumbnailDimensionSize, 2);
      } else {
        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Screens denser than medium (160 dpi) get the larger MINI_KIND thumbnail, the rest
        // MICRO_KIND.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaId,
                dm.densityDpi > DisplayMetrics.DENSITY_MEDIUM ? MediaStore.Images.Thumbnails.MINI_KIND :
                        MediaStore.Images.Thumbnails.MICRO_KIND,
                null);
        if (bitmap != null) {
          rotatableBitmap = new RotatableBitmap(bitmap);
        }
      }
    }
    Bitmap result = rotatableBitmap != null ? rotatableBitmap.getBitmap() : null;
    // A rotation of 90 on a 200x100 bitmap yields a 100x200 copy. The source is recycled only when
    // createBitmap returned a different object, since it can hand back the same one.
    if (result != null && rotatableBitmap.getRotation() != 0) {
      Matrix mat = new Matrix();
      mat.postRotate(rotatableBitmap.getRotation());
      Bitmap rotated = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), mat, true);
      if (rotated != result) {
        result.recycle();
      }
      return rotated;
    }
    return result;
  }

  @Override
  protected void notifyFailed() {
    super.notifyFailed();
    ImageView imageView = imageRef.get();
    // The failure image is the errorHolder argument, not the loadingHolder passed to the base
    // class. It is skipped once recycled.
    if (imageView != null && errorHolder != null && !errorHolder.isRecycled()) {
      imageView.setImageBitmap(errorHolder);
    }
  }
}
