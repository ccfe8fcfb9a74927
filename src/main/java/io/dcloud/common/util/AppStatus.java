package io.dcloud.common.util;

import java.io.File;

/**
 * Where a stream app stands on this device.
 */
public class AppStatus {
	/** Not on this device. */
	public static final int NONE = 0;
	/** Its folder exists but its resources are not complete. */
	public static final int DOWNLOADING = 1;
	/** Downloaded and complete. */
	public static final int INSTALLED = 2;

	public static int getAppStatus(String appid) {
		if (appid == null || appid.length() == 0 || BaseInfo.sCacheFsAppsPath == null) {
			return NONE;
		}
		File folder = new File(BaseInfo.sCacheFsAppsPath + appid);
		if (!folder.isDirectory()) {
			return NONE;
		}
		return new File(folder, "flag_complete.flag").exists() ? INSTALLED : DOWNLOADING;
	}
}
