package com.norvenia.photolab.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Keeps the last loaded cursor and redelivers it on restart. Every cursor it drops is unregistered
 * from the observer and closed, so a content change triggers a reload only while a cursor is held.
 */
public abstract class AbstractCursorLoader<T> extends AsyncTaskLoader {
  protected final ForceLoadContentObserver observer;
  protected final T query;
  protected Cursor cursor;

  public AbstractCursorLoader(final Context context, final T query) {
    super(context);
    this.query = query;
    observer = new ForceLoadContentObserver();
  }

  public abstract Cursor queryCursor(T query);

  @Override
  protected void onStartLoading() {
    if (cursor != null) {
      swapCursor(cursor);
    }
    // Reloads if content changed while stopped or nothing has loaded yet. Otherwise the held
    // cursor is only redelivered.
    if (takeContentChanged() || cursor == null) {
      forceLoad();
    }
  }

  public Cursor queryAndRegister() {
    Cursor cursor = queryCursor(query);
    if (cursor != null) {
      // Ensure the cursor window is filled
      cursor.getCount();
      // The observer is attached only after the count is read, so a change marks the loader for
      // reload rather than arriving mid-fill.
      registerObserver(cursor, observer);
    }
    return cursor;
  }

  void registerObserver(Cursor cursor, ContentObserver observer) {
    // Always registers the loader's own observer, the parameter is not used
    cursor.registerContentObserver(this.observer);
  }

  @Override
  public void deliverResult(Object data) {
    swapCursor((Cursor) data);
  }

  @Override
  public void onCanceled(Object cursor) {
    // A cancelled load is never delivered, so its cursor has no other owner and is closed here.
    releaseCursor((Cursor) cursor);
  }

  public void releaseCursor(Cursor cursor) {
    if (cursor != null && !cursor.isClosed()) {
      cursor.unregisterContentObserver(observer);
      cursor.close();
    }
  }

  @Override
  public Object loadInBackground() {
    return queryAndRegister();
  }

  /**
   * Swaps the new cursor into the task loader. The provided new cursor may be null.
   *
   * @param newCursor the new cursor
   */
  public void swapCursor(Cursor newCursor) {
    if (isReset()) {
      // An async query came in while the loader is reset. We
      // don't need the result.
      if (newCursor != null) {
        newCursor.unregisterContentObserver(observer);
        newCursor.close();
      }
      return;
    }
    Cursor oldCursor = cursor;
    cursor = newCursor;
    // The cursor is kept even when stopped, so onStartLoading can deliver it later.
    if (isStarted()) {
      super.deliverResult(newCursor);
    }
    // Release the previous cursor, if it
    // exists.
    if (oldCursor != null && oldCursor != newCursor && !oldCursor.isClosed()) {
      oldCursor.unregisterContentObserver(observer);
      oldCursor.close();
    }
  }

  @Override
  protected void onReset() {
    super.onReset();

    // Ensure the loader is stopped
    onStopLoading();

    // Observer and cursor go together, so a closed cursor cannot force a reload.
    if (cursor != null && !cursor.isClosed()) {
      cursor.unregisterContentObserver(observer);
      cursor.close();
    }
    cursor = null;
  }

  @Override
  protected void onStopLoading() {
    // Attempt to cancel the current load task if possible
    cancelLoad();
  }
}
