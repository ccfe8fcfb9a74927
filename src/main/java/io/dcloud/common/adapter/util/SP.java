package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's SharedPreferences; the bundle names the preferences file.
 * Needs DeviceInfo.initPath first.
 */
public class SP {

	public static SharedPreferences getOrCreateBundle(String bundle) {
		return DeviceInfo.sApplicationContext.getSharedPreferences(bundle, Context.MODE_PRIVATE);
	}

	public static void setBundleData(String bundle, String key, String value) {
		getOrCreateBundle(bundle).edit().putString(key, value).commit();
	}

	public static void removeBundleData(String bundle, String key) {
		getOrCreateBundle(bundle).edit().remove(key).commit();
	}
}
