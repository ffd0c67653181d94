package com.norvenia.photolab.utils;

/**
 * A regular task of SerialExecutor: runs it, then lets the executor start the next one.
 */
class RegularTaskRunnable implements Runnable {
    final SerialExecutor executor;
    final Runnable task;

    RegularTaskRunnable(SerialExecutor executor, Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            task.run();
        } finally {
            executor.scheduleNext();
        }
    }
}
