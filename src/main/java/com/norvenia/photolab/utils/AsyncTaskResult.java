package com.norvenia.photolab.utils;

/**
 * A finished task and its result, carried to the main thread by ResultHandler.
 */
class AsyncTaskResult {
    final AsyncTask mTask;
    final Object mData;

    AsyncTaskResult(AsyncTask task, Object data) {
        mTask = task;
        mData = data;
    }
}
