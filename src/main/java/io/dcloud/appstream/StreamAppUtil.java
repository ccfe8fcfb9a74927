/*
 * Static helpers: the app label, the installed versionName, and an ASCII-only escape of a string.
 */
package io.dcloud.appstream;

import android.content.Context;
import android.content.pm.PackageManager;

public class StreamAppUtil
{
	public static String getAppName(Context context)
	{
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}

	/**
	 * 当前安装包的 versionName（与更新 JSON 的 "version" 比较）
	 */
	public static String getPackageVersionCode(Context context)
	{
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName, or a package that cannot be found, gives "" rather than null.
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 非 ASCII 字符转为 \\uXXXX，JSON 仍可解析
	 */
	public static String stringToUnicode(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c > 0x7f) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
