/*
 * Writes messages to Android's log at info, debug or error level; a null message is logged as the
 * text "null", and the one-argument forms use the tag "streamapp".
 */
package io.dcloud.common.adapter.util;

import android.util.Log;

/**
 * The engine's log, on Android's log.
 */
public class Logger {
	public static final String TAG = "streamapp";

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		e(TAG, msg);
	}
}
