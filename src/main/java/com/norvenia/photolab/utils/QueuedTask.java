package com.norvenia.photolab.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A future that SerialExecutor queues as background work when {@link #background} is set, behind
 * all regular tasks.
 */
class QueuedTask<V> extends FutureTask<V> {
    final boolean background;

    QueuedTask(Callable<V> callable, boolean background) {
        super(callable);
        this.background = background;
    }
}
