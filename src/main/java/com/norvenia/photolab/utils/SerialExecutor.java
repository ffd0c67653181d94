/*
 * Queues tasks in two lanes and passes them to AsyncTask.THREAD_POOL_EXECUTOR, always offering
 * regular tasks before background ones.
 */
package com.norvenia.photolab.utils;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> regularTasks = new ArrayDeque<Runnable>();
    final ArrayDeque<Runnable> backgroundTasks = new ArrayDeque<Runnable>();
    Runnable active;

    /**
     * A background task runs only when no regular task is waiting. active becomes null when both
     * queues are empty.
     */
    protected synchronized void scheduleNext() {
        if ((active = regularTasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        } else if ((active = backgroundTasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    @Override
    public synchronized void execute(final Runnable r) {
        if(r instanceof QueuedTask && ((QueuedTask) r).background) {
            backgroundTasks.offer(new BackgroundTaskRunnable(this, r));
        } else {
            regularTasks.offer(new RegularTaskRunnable(this, r));
        }
        // A task is started here only when none is marked active; otherwise it waits until
        // scheduleNext runs again.
        if (active == null) {
            scheduleNext();
        }
    }

}
