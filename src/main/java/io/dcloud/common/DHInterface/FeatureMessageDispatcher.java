package io.dcloud.common.DHInterface;

import java.util.ArrayList;

/**
 * Delivers the host's messages to the listeners registered for their flag.
 */
public class FeatureMessageDispatcher {
	private static final ArrayList<StrongMessageListener> sListeners = new ArrayList<StrongMessageListener>();

	public static void registerListener(StrongMessageListener listener) {
		synchronized (sListeners) {
			if (listener != null && !sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}
	}

	public static void unregisterListener(StrongMessageListener listener) {
		synchronized (sListeners) {
			sListeners.remove(listener);
		}
	}

	/**
	 * Gives msg to every listener registered for flag. A listener may unregister itself (or
	 * others) while it is called.
	 */
	public static void dispatch(String flag, Object msg) {
		ArrayList<StrongMessageListener> copy;
		synchronized (sListeners) {
			copy = new ArrayList<StrongMessageListener>(sListeners);
		}
		for (StrongMessageListener listener : copy) {
			if (flag != null && flag.equals(listener.flag)) {
				listener.onReceiver(msg);
			}
		}
	}

	/**
	 * A listener held strongly until it is unregistered.
	 */
	public static abstract class StrongMessageListener {
		final String flag;

		public StrongMessageListener(String flag) {
			this.flag = flag;
		}

		public abstract void onReceiver(Object msg);
	}
}
