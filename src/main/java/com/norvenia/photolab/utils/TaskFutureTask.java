package com.norvenia.photolab.utils;

import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * The future AsyncTask submits. When it is done, a result the worker did not post itself (the task
 * was cancelled before it ran) is posted here, null for a cancelled task.
 */
class TaskFutureTask extends QueuedTask {
    final AsyncTask task;

    @SuppressWarnings("unchecked")
    TaskFutureTask(AsyncTask task, Callable callable, boolean background) {
        super(callable, background);
        this.task = task;
    }

    @Override
    protected void done() {
        try {
            task.postResultIfNotInvoked(get());
        } catch (InterruptedException e) {
            Log.w("AsyncTask", e);
        } catch (ExecutionException e) {
            throw new RuntimeException("An error occurred while executing doInBackground()",
                    e.getCause());
        } catch (CancellationException e) {
            task.postResultIfNotInvoked(null);
        }
    }
}
