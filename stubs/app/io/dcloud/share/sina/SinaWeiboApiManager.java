/*
 * Stand-in for the Sina Weibo share module (io.dcloud.share.sina.SinaWeiboApiManager): the real module wraps the
 * Sina Weibo SDK, which is not available here. It keeps and logs the last message it was sent.
 */
package io.dcloud.share.sina;

import android.app.Activity;
import android.util.Log;

public class SinaWeiboApiManager {
	/** 最近一次收到的分享消息 (JSON 字符串), 没有时为 null */
	public static volatile String sLastMessage;

	public SinaWeiboApiManager() {
	}

	public void send(Activity activity, String msg) {
		sLastMessage = msg;
		Log.i("SinaWeiboApiManager", "share to Sina Weibo: " + msg);
	}
}
