/*
 * A single-use background job. executeOnExecutor moves the status from PENDING to RUNNING, calls
 * onPreExecute on the calling thread, stores the params in the worker and hands the future that
 * wraps the worker to an executor. Results come back through postResult, which wraps this task and
 * its result in a message for the shared static handler. finish then calls onCancelled(result) or
 * onPostExecute, depending on the cancelled flag, and marks the task FINISHED.
 */
package com.norvenia.photolab.utils;

import android.os.Message;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background task whose result is posted through a handler to #onPostExecute(),
 * or to #onCancelled() if the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result>
{
	private static final ThreadFactory sThreadFactory = new TaskThreadFactory();

	private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);

	/**
	 * Five core threads take work first, then up to 10 runnables queue, then threads grow to 128.
	 * Past that, the discard-oldest policy drops the head of the queue to admit the new runnable.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			5, 128, 1, TimeUnit.SECONDS,
			sPoolWorkQueue, sThreadFactory,
			new ThreadPoolExecutor.DiscardOldestPolicy());

	public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

	public static final Executor DUAL_THREAD_EXECUTOR = Executors.newFixedThreadPool(2, sThreadFactory);

	private static final ResultHandler sHandler = new ResultHandler();
	/**
	 * execute() submits here, and it starts as the serial executor.
	 */
	private static volatile Executor sDefaultExecutor = SERIAL_EXECUTOR;

	private volatile Status mStatus = Status.PENDING;

	private final AtomicBoolean mCancelled = new AtomicBoolean();
	/**
	 * Package-visible so postResultIfNotInvoked can check it. Once set, that method posts nothing.
	 */
	final AtomicBoolean mTaskInvoked = new AtomicBoolean();

	private final TaskCallable<Params, Result> mWorker = new AsyncTaskWorker(this);

	private final FutureTask<Result> mFuture;

	static final int MESSAGE_POST_RESULT = 0x1;

	public enum Status {
		PENDING,
		RUNNING,
		FINISHED
	}

	public AsyncTask()
	{
		this(false);
	}

	protected AsyncTask(boolean background)
	{
		// The background flag is forwarded to the future wrapper along with the worker.
		mFuture = new TaskFutureTask(this, mWorker, background);
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled(Result result) {
		onCancelled();
	}

	protected void onCancelled() {
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {

		// to call onCancelled
		mCancelled.set(true);

		// FutureTask returns false if the work already completed or was cancelled. The flag stays
		// set either way, so finish still chooses onCancelled.
		return mFuture.cancel(mayInterruptIfRunning);
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(sDefaultExecutor, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec,
			Params... params) {
		// Only a PENDING task proceeds: RUNNING or FINISHED throws, so each instance executes at
		// most once.
		if (mStatus != Status.PENDING) {
			switch (mStatus) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							+ " the task has already been executed "
							+ "(a task can be executed only once)");
				default:
					break;
			}
		}

		mStatus = Status.RUNNING;

		onPreExecute();

		// Params must be stored before the future is handed over, because a pool thread may start
		// the worker at once.
		mWorker.mParams = params;
		exec.execute(mFuture);

		return this;
	}

	void postResultIfNotInvoked(Result result) {
		if (!mTaskInvoked.get()) {
			postResult(result);
		}
	}

	/**
	 * The message carries what = MESSAGE_POST_RESULT. The result is returned unchanged so a caller
	 * can post and return it in one step.
	 */
	Result postResult(Result result) {
		@SuppressWarnings("unchecked")
		Message message = sHandler.obtainMessage(MESSAGE_POST_RESULT,
				new AsyncTaskResult(this, result));
		message.sendToTarget();
		return result;
	}

	final void finish(Result result) {
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		// Status becomes FINISHED only after the chosen callback returns.
		mStatus = Status.FINISHED;
	}
}
