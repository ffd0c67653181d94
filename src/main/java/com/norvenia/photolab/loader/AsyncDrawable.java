/*
 * Placeholder drawable weakly linked to the task loading its view, so that task can be looked up
 * and cancelled.
 */
package com.norvenia.photolab.loader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
  private final WeakReference<BitmapLoadTask> taskRef;

  public AsyncDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
    super(res, bitmap);
    taskRef = new WeakReference<>(task);
  }

  public BitmapLoadTask getTask() {
    // Null once the task has been garbage collected.
    return taskRef.get();
  }
}
