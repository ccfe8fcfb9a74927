/*
 * Stand-in for the WeChat share module (io.dcloud.share.mm.WeiXinApiManager): the real module wraps the
 * WeChat SDK, which is not available here. It keeps and logs the last message it was sent.
 */
package io.dcloud.share.mm;

import android.app.Activity;
import android.util.Log;

public class WeiXinApiManager {
	/** 最近一次收到的分享消息 (JSON 字符串), 没有时为 null */
	public static volatile String sLastMessage;

	public WeiXinApiManager() {
	}

	public void send(Activity activity, String msg) {
		sLastMessage = msg;
		Log.i("WeiXinApiManager", "share to WeChat: " + msg);
	}
}
