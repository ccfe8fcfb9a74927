/*
 * Scans the running services that ActivityManager reports and matches the requested class by its
 * fully qualified name. A missing ActivityManager or a null list gives false.
 */
package io.dcloud.common.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Services of this app.
 */
public class ServiceUtil {

	/** True when a service of the class is running. */
	public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) {
			return false;
		}
		// Integer.MAX_VALUE asks for as many running services as the system will report.
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (info.service != null && serviceClass.getName().equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
}
