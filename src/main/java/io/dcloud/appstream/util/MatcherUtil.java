package io.dcloud.appstream.util;

import android.text.TextUtils;

public class MatcherUtil {
	public static boolean isDigit(String str) {
		boolean b = false;
		if (!TextUtils.isEmpty(str)&&11==str.length()) {
			// Every one of the 11 characters must be a digit: parseLong alone also accepts a sign.
			try {
				Long.parseLong(str);
				b = TextUtils.isDigitsOnly(str);
			} catch (NumberFormatException e) {
				// 不是纯数字
			}
		}
		return b;
	}

}
