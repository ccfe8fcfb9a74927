package io.dcloud.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The engine's background threads.
 */
public class ThreadPool {
	private static ThreadPool sSelf;
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "streamapp-pool");
			// the pool does not keep the process alive
			t.setDaemon(true);
			return t;
		}
	});

	public static synchronized ThreadPool self() {
		if (sSelf == null) {
			sSelf = new ThreadPool();
		}
		return sSelf;
	}

	/** Runs the task on a background thread. */
	public void addThreadTask(Runnable task) {
		mExecutor.execute(task);
	}
}
