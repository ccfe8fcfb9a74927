package io.dcloud.common.util;

import java.net.URLEncoder;

/**
 * Small text helpers.
 */
public class PdrUtil {

	/** True for null and for an empty string. */
	public static boolean isEmpty(Object o) {
		return o == null || (o instanceof String && ((String) o).length() == 0);
	}

	/** The text URL-encoded as UTF-8; "" for null. */
	public static String encodeURL(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/**
	 * A css size as a number: "14px" and "14" give 14 * scale, "120%" gives 1.2 * base; an empty or
	 * unreadable value gives def.
	 */
	public static float parseFloat(String value, float base, float def, float scale) {
		if (value == null) {
			return def;
		}
		String v = value.trim().toLowerCase();
		try {
			if (v.endsWith("%")) {
				return Float.parseFloat(v.substring(0, v.length() - 1).trim()) * base / 100f;
			}
			if (v.endsWith("px")) {
				v = v.substring(0, v.length() - 2).trim();
			}
			return Float.parseFloat(v) * scale;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
