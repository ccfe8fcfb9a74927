package io.dcloud.common.util;

import org.json.JSONObject;

/**
 * JSON lookups that give null instead of throwing.
 */
public class JSONUtil {

	/** The value of key as a string, null when json is null or has no such key. */
	public static String getString(JSONObject json, String key) {
		if (json == null || key == null || !json.has(key) || json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	/** The object at key, null when absent or not an object. */
	public static JSONObject getJSONObject(JSONObject json, String key) {
		return json == null || key == null ? null : json.optJSONObject(key);
	}
}
