/*
 * Wraps a Callable in a Runnable that catches and logs its exception, then sends it either to the
 * main thread through a Handler or to a single-thread executor. Any queue value other than MAIN
 * goes to the background. Tasks on the two queues may run in any order relative to each other.
 */
package com.pelverix.android.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks on one of two queues: {@link #MAIN} (the main looper) or {@link #BACKGROUND} (one
 * worker thread, so background tasks run one at a time in the order they were posted).
 */
public final class TaskDispatcher {

	/** The queue of the main looper. */
	public static final int MAIN = 0;

	/** The queue of the single worker thread. */
	public static final int BACKGROUND = 1;

	/**
	 * The worker thread. It is a daemon thread, so a pending background task never keeps the
	 * process alive on its own.
	 */
	private static final ExecutorService background = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable runnable) {
			final Thread thread = new Thread(runnable, "TaskDispatcher-background");
			thread.setDaemon(true);
			return thread;
		}
	});

	private TaskDispatcher() { }

	/**
	 * Posts a task to a queue. An exception thrown by the task is logged and goes no further.
	 *
	 * @param task The task to run.
	 * @param queue {@link #MAIN} or {@link #BACKGROUND}.
	 */
	public static void post(final Callable<Void> task, final int queue) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				// Only Exception is caught, so an Error thrown by a task still propagates.
				try {
					task.call();
				} catch (Exception e) {
					// The project's Logger is package-private in com.pelverix.android, so the
					// failure goes to the system log under the same tag.
					Log.e("Nextpeer", "TaskDispatcher - task failed with exception: " + e);
				}
			}
		};

		if (queue == MAIN) {
			// A new Handler bound to the main looper works from any calling thread, the worker
			// thread included.
			new Handler(Looper.getMainLooper()).post(runnable);
		} else {
			background.execute(runnable);
		}
	}
}
