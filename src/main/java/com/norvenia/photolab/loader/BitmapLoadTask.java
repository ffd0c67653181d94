/*
 * Loads a bitmap for an ImageView off the main thread, keyed by a value that also indexes a shared
 * LruCache. The constructor tags the view with the key and installs a placeholder that points back
 * at this task. The background step returns a cached bitmap, or waits out any pause and then calls
 * the subclass's decodeBitmap. The result is cached, faded in only if the view still carries the
 * key, and passed to the listener; a null result reports failure.
 */
package com.norvenia.photolab.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.widget.ImageView;

import com.norvenia.photolab.utils.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;

public abstract class BitmapLoadTask<T> extends AsyncTask {

  protected final WeakReference<ImageView> imageRef;
  protected final LruCache<T, Bitmap> cache;
  protected final T key;
  protected final Context context;
  /**
   * Guards the pause wait in loadBitmap; onCancelled notifies it so a waiting worker wakes and
   * exits.
   */
  protected final Object lock = new Object();
  protected boolean paused = false;
  private LoadCallback listener;

  public BitmapLoadTask(Context context, LruCache<T, Bitmap> cache, ImageView imageView, T key, Bitmap loadingHolder) {
    this(context, cache, imageView, key, loadingHolder, false);
  }

  protected BitmapLoadTask(Context context, LruCache<T, Bitmap> cache, ImageView imageView, T key,
                           Bitmap loadingHolder, boolean background) {
    super(background);
    this.cache = cache;
    this.imageRef = new WeakReference<>(imageView);
    this.context = context;
    this.key = key;
    // The tag records which key the view wants now; deliverBitmap draws only while it still equals
    // this key, so a reused view keeps its newer image.
    imageView.setTag(key);
    // The placeholder holds this task weakly, which lets getTask, cancelLoad and cancelIfDifferent
    // find it from the view.
    imageView.setImageDrawable(new AsyncDrawable(context.getResources(), loadingHolder, this));
  }

  public static void cancelLoad(ImageView imageView) {
    BitmapLoadTask task = getTask(imageView);
    if (task != null) {
      task.cancel(true);
    }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return loadBitmap((T[]) params);
  }

  private void showBitmap(ImageView imageView, Bitmap bitmap) {
    Drawable[] layers = new Drawable[2];
    layers[0] = new ColorDrawable(Color.TRANSPARENT);
    layers[1] = new BitmapDrawable(this.context.getResources(), bitmap);
    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
    imageView.setImageDrawable(transitionDrawable);
    // Fades from transparent to the bitmap over 200 ms.
    transitionDrawable.startTransition(200);
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverBitmap((Bitmap) result);
  }

  protected void deliverBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      notifyFailed();
    } else if (!isCancelled() && imageRef != null) {
      // Cached even when the view is gone or now wants another key, so a later request hits the
      // cache.
      cache.put(key, bitmap);
      ImageView imageView = imageRef.get();
      if (imageView != null && key.equals(imageView.getTag())) {
        showBitmap(imageView, bitmap);
      }
      if (listener != null) {
        listener.onLoaded(key);
      }
    }
  }

  public void setListener(LoadCallback listener) {
    this.listener = listener;
  }

  protected final Bitmap loadBitmap(T... params) {
    // A cache hit returns at once, skipping the pause wait and the decode.
    Bitmap bitmap = cache.get(key);
    if (bitmap == null) {
      synchronized (lock) {
        while (paused && !isCancelled()) {
          try {
            // An interrupt is swallowed, and the loop checks paused and cancelled again.
            lock.wait();
          } catch (InterruptedException e) {
            // Ignored
          }
        }
      }
      if (!isCancelled() && imageRef != null && imageRef.get() != null) {
        try {
          // Any throwable here is logged and leaves the result null, which deliverBitmap reports
          // through notifyFailed.
          bitmap = decodeBitmap();
        } catch (Throwable tr) {
          Log.w("ImageViewLoader", "doInBackground", tr);
        }
      }
    }
    return bitmap;
  }

  protected abstract Bitmap decodeBitmap() throws IOException;

  protected void notifyFailed() {
    if (listener != null) {
      listener.onFailed(key);
    }
  }

  private static BitmapLoadTask getTask(ImageView imageView) {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      if (drawable instanceof AsyncDrawable) {
        AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
        return asyncDrawable.getTask();
      }
    }
    return null;
  }

  /**
   * Returns false when the view's task already loads this key or has a null key. Otherwise any
   * other task is cancelled and true is returned: a view loading key 5 that is asked for 7 cancels
   * the first task and returns true.
   */
  public static boolean cancelIfDifferent(Object key, ImageView imageView) {
    BitmapLoadTask task = getTask(imageView);
    if (null != task) {
      Object taskKey = task.key;
      if (taskKey == null || taskKey.equals(key)) {
        return false;
      } else {
        // Cancel previous task
        task.cancel(true);
      }
    }
    return true;
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    if (listener != null) {
      listener.onCancelled(key);
    }
    synchronized (lock) {
      lock.notifyAll();
    }
  }
}
