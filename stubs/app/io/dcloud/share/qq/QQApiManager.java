/*
 * Stand-in for the QQ share module (io.dcloud.share.qq.QQApiManager): the real module wraps the
 * QQ SDK, which is not available here. It keeps and logs the last message it was sent.
 */
package io.dcloud.share.qq;

import android.app.Activity;
import android.util.Log;

public class QQApiManager {
	/** 最近一次收到的分享消息 (JSON 字符串), 没有时为 null */
	public static volatile String sLastMessage;

	public QQApiManager() {
	}

	public void send(Activity activity, String msg) {
		sLastMessage = msg;
		Log.i("QQApiManager", "share to QQ: " + msg);
	}
}
