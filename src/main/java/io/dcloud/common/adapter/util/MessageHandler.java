package io.dcloud.common.adapter.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public class MessageHandler {
	private static Handler sHandler;

	public interface IMessages {
		void execute(Object args);
	}

	/** Posts msg.execute(args) to the main thread. */
	public static void sendMessage(final IMessages msg, final Object args) {
		synchronized (MessageHandler.class) {
			if (sHandler == null) {
				sHandler = new Handler(Looper.getMainLooper());
			}
		}
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				msg.execute(args);
			}
		});
	}
}
