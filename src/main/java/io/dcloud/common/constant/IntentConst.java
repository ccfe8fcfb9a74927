package io.dcloud.common.constant;

import android.content.Intent;

/**
 * Launch intent extras of a stream app.
 */
public class IntentConst {
	/** The arguments a launch hands to the app's page. */
	public static final String EXTRAS = "__extras__";
	public static final String DIRECT_PAGE = "direct_page";

	/**
	 * Drops the launch arguments (extras and direct page) from the intent of the app appid; an
	 * intent that names another app is left as it is.
	 */
	public static void removeArgs(Intent intent, String appid) {
		if (intent == null) {
			return;
		}
		String intentAppid = intent.getStringExtra("appid");
		if (intentAppid != null && appid != null && !intentAppid.equals(appid)) {
			return;
		}
		intent.removeExtra(EXTRAS);
		intent.removeExtra(DIRECT_PAGE);
	}
}
