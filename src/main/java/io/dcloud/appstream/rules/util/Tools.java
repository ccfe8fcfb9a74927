package io.dcloud.appstream.rules.util;

import android.net.Uri;

import java.util.Locale;

/**
 * String and URL helpers for the rule managers.
 */
public class Tools {

    public static boolean stringIsEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * The host of an absolute URL, lower-cased; null when the URL has none. The parse is lenient:
     * characters such as "|" or spaces that pages leave in a query do not hide the host.
     */
    public static String getHostInUrl(String url) {
        if (stringIsEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url.trim()).getHost();
        return stringIsEmpty(host) ? null : host.toLowerCase(Locale.US);
    }

    /**
     * 顶域名: the registrable part of a host, e.g. "m.example.com" -> "example.com",
     * "a.example.com.cn" -> "example.com.cn". An IP address is returned as it is.
     */
    public static String getTopDomainInHost(String host) {
        if (stringIsEmpty(host)) {
            return null;
        }
        host = host.toLowerCase(Locale.US);
        if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
            return host;
        }
        String[] labels = host.split("\\.");
        int n = labels.length;
        if (n <= 2) {
            return host;
        }
        int count = 2;
        // 国家域名下的二级域，如 com.cn、co.uk
        if (labels[n - 1].length() == 2 && labels[n - 2].matches("com|net|org|gov|edu|ac|co")) {
            count = 3;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = n - count; i < n; i++) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(labels[i]);
        }
        return sb.toString();
    }
}
