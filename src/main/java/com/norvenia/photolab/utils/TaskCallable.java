package com.norvenia.photolab.utils;

import java.util.concurrent.Callable;

/**
 * The work of one AsyncTask. executeOnExecutor sets the params before the task is queued.
 */
abstract class TaskCallable<Params, Result> implements Callable<Result> {
    Params[] mParams;
}
