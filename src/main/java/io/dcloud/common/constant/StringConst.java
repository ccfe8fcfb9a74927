package io.dcloud.common.constant;

/**
 * The stream engine's folders and server addresses.
 */
public class StringConst {
	/** The engine's own folder (splash images, update info), ends with "/"; set by DeviceInfo.initPath. */
	public static String STREAMAPP_KEY_ROOTPATH = null;

	/**
	 * The stream server's base URL, ends with "/": the system property "streamapp.server", else
	 * the server on this machine.
	 */
	public static String STREAMAPP_KEY_BASESERVICEURL() {
		return System.getProperty("streamapp.server", "http://127.0.0.1:8090/");
	}

	/**
	 * The backup server's base URL (ends with "/"): the system property "streamapp.server.backup";
	 * null when none is set.
	 */
	public static String STREAMAPP_KEY_BACKUPSERVICEURL() {
		return System.getProperty("streamapp.server.backup");
	}

	/** True when url is on the stream server and a backup server is set. */
	public static boolean canChangeHost(String url) {
		String backup = STREAMAPP_KEY_BACKUPSERVICEURL();
		return url != null && backup != null && !backup.equals(STREAMAPP_KEY_BASESERVICEURL())
				&& url.startsWith(STREAMAPP_KEY_BASESERVICEURL());
	}

	/** The same url on the backup server (url unchanged when canChangeHost is false). */
	public static String changeHost(String url) {
		if (!canChangeHost(url)) {
			return url;
		}
		return STREAMAPP_KEY_BACKUPSERVICEURL() + url.substring(STREAMAPP_KEY_BASESERVICEURL().length());
	}
}
