/*
 * Thin wrappers that log through Logger.i under one of three fixed tags; DEBUG is the constant
 * true, so every call logs.
 */
package io.dcloud.streamdownload.utils;

import io.dcloud.common.adapter.util.Logger;

/**
 * 打印流应用统计信息
 */
public class LogUtils {

	public static final boolean DEBUG = true;

	public static final String DOWNLOAD_TAG = "download_manager";
	public static final String STREAM_TAG = "stream_manager";
	public static final String UPDATE_TAG = "update_manager";

	public static void debugDownloadMsg(String msg) {
		if (DEBUG) Logger.i(DOWNLOAD_TAG, msg);

	}

	public static void debugStreamMsg(String msg) {
		if (DEBUG) Logger.i(STREAM_TAG, msg);

	}
	
	public static void debugUpdateMsg(String msg) {
		if (DEBUG) Logger.i(UPDATE_TAG, msg);

	}

}
