/*
 * Names each new thread "AsyncTask #" plus a counter from 1; the atomic counter keeps numbers
 * unique when threads are created at the same time.
 */
package com.norvenia.photolab.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads "AsyncTask #1", "AsyncTask #2", ...
 */
class TaskThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, "AsyncTask #" + count.getAndIncrement());
    }
}
