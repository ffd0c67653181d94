package com.norvenia.photolab.utils;

/**
 * A background task of SerialExecutor: runs it, then lets the executor start the next one.
 */
class BackgroundTaskRunnable extends RegularTaskRunnable {
    BackgroundTaskRunnable(SerialExecutor executor, Runnable task) {
        super(executor, task);
    }
}
