/*
 * Runs an AsyncTask's background step: flags the task as invoked, drops the thread to background
 * priority, runs doInBackground on the inherited mParams and returns postResult's value.
 */
package com.norvenia.photolab.utils;

import android.os.Process;

class AsyncTaskWorker extends TaskCallable {
    final AsyncTask task;

    AsyncTaskWorker(AsyncTask task) {
        this.task = task;
    }

    @Override
    public Object call() {
        task.mTaskInvoked.set(true);
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        //noinspection unchecked
        Object result = task.doInBackground(mParams);
        return task.postResult(result);
    }
}
