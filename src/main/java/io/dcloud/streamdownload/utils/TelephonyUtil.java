/*
 * Returns the device ID from TelephonyManager, cached in sImei after the first lookup.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 提供访问系统TelephonyManager相关操作
 *
 */
public class TelephonyUtil {

    private static String sImei = null;

    public static String getIMEI(Context context) {
        try {
            if (context == null)
                return "";

            if (sImei != null)
                return sImei;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // On an exception the cached value, possibly null, is returned; a null context returns
            // an empty string without touching the cache.
            sImei = telephonyManager.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sImei;
    }
}
