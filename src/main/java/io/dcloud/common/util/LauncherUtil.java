package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

/**
 * The device's home screen.
 */
public class LauncherUtil {

	/** The package of the default home screen, null when none is found. */
	public static String getLauncherPackageName(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
		if (res == null || res.activityInfo == null) {
			return null;
		}
		// "android" is the system's chooser: no default home screen is set.
		if ("android".equals(res.activityInfo.packageName)) {
			return null;
		}
		return res.activityInfo.packageName;
	}
}
