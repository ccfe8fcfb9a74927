package io.dcloud;

import io.dcloud.appstream.share.StreamShareR;

import java.lang.reflect.Field;

/**
 * Looks up the ids of the generated io.dcloud.R by type and name, so code can name resources that
 * are resolved when the app is built.
 */
public class RInformation implements StreamShareR {

	/**
	 * The int field name of io.dcloud.R$type (e.g. "style", "attr", "styleable"); 0 when absent.
	 */
	public static int getInt(String type, String name) {
		Object value = getField(type, name);
		return value instanceof Integer ? (Integer) value : 0;
	}

	/**
	 * The int[] field name of io.dcloud.R$type (e.g. a styleable); null when absent.
	 */
	public static int[] getIntArray(String type, String name) {
		Object value = getField(type, name);
		return value instanceof int[] ? (int[]) value : null;
	}

	private static Object getField(String type, String name) {
		try {
			Class<?> c = Class.forName("io.dcloud.R$" + type);
			Field field = c.getField(name);
			return field.get(null);
		} catch (Exception e) {
			return null;
		}
	}
}
