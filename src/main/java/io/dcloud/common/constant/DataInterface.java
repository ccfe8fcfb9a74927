package io.dcloud.common.constant;

import android.content.Context;
import android.content.Intent;

/**
 * The stream server's URLs.
 */
public class DataInterface {

	public static String getIconImageUrl(String appid, String width) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icons/" + appid + ".png?w=" + width;
	}

	/** The update check of an app; "&tv=..." may follow. */
	public static String getAppStreamUpdateUrl(Context context, String root, String appid, String version, String launchType, String sfd) {
		return root + "check/update?appid=" + appid + "&version=" + version + "&launchtype=" + launchType + "&sfd=" + sfd;
	}

	/** Where the stream app was opened from: the launch intent's "from" extra, "" when absent. */
	public static String getStreamappFrom(Intent intent) {
		String from = intent == null ? null : intent.getStringExtra("from");
		return from == null ? "" : from;
	}

	public static String getStatisticsUrl(String appid, String imei, int sType, String baseVer, String model) {
		return StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?appid=" + appid + "&imei=" + imei + "&s=" + sType + "&bv=" + baseVer + "&md=" + model;
	}
}
