/*
 * Receives a load task's key when it loads, fails or is cancelled.
 */
package com.norvenia.photolab.loader;

public interface LoadCallback {
  void onLoaded(Object key);

  void onFailed(Object key);

  void onCancelled(Object key);
}
