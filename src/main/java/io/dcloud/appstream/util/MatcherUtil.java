package io.dcloud.appstream.util;

import android.text.TextUtils;

public class MatcherUtil {
	public static boolean isDigit(String str) {
		boolean b = false;
		if (!TextUtils.isEmpty(str)&&11==str.length()) {
			// Length 11 is checked before trim, and parseLong also accepts a leading sign.
			try {
				Long.parseLong(str.trim());
				b = true;
			} catch (NumberFormatException e) {
				// 不是纯数字
			}
		}
		return b;
	}

}
