package io.dcloud.common.adapter.util;

import android.content.SharedPreferences;

import java.lang.reflect.Method;

/**
 * Preferences bundles and calls by name.
 */
public class PlatformUtil {

	public static SharedPreferences getOrCreateBundle(String bundle) {
		return SP.getOrCreateBundle(bundle);
	}

	/** Removes every value of the bundle. */
	public static void clearBundle(String bundle) {
		getOrCreateBundle(bundle).edit().clear().commit();
	}

	public static void removeBundleData(String bundle, String key) {
		SP.removeBundleData(bundle, key);
	}

	/**
	 * Calls the method of className on target (null for a static method).
	 * @return its result, or null when the class or method is absent or the call fails
	 */
	public static Object invokeMethod(String className, String method, Object target, Class[] types, Object[] args) {
		try {
			Class<?> c = Class.forName(className);
			Method m = c.getMethod(method, types == null ? new Class[0] : types);
			return m.invoke(target, args == null ? new Object[0] : args);
		} catch (Exception e) {
			return null;
		}
	}
}
