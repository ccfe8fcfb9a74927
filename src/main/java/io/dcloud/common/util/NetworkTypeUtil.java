/*
 * Maps the active connection reported by ConnectivityManager onto the NETWORK_TYPE_ codes. No
 * active network, or one that is not connected, gives NONE. Wi-Fi and Ethernet map directly, and
 * mobile connections are split by radio subtype. Any other transport, or any exception thrown
 * while asking, gives UNKNOWN.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on, as reported to the statistics server.
 */
public class NetworkTypeUtil {
	public static final int NETWORK_TYPE_UNKNOWN = 0;
	public static final int NETWORK_TYPE_NONE = 1;
	public static final int NETWORK_TYPE_ETHERNET = 2;
	public static final int NETWORK_TYPE_WIFI = 3;
	public static final int NETWORK_TYPE_2G = 4;
	public static final int NETWORK_TYPE_3G = 5;
	public static final int NETWORK_TYPE_4G = 6;

	public static int getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// A missing ConnectivityManager is treated the same as having no network.
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected()) {
				return NETWORK_TYPE_NONE;
			}
			switch (info.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					return NETWORK_TYPE_WIFI;
				case ConnectivityManager.TYPE_ETHERNET:
					return NETWORK_TYPE_ETHERNET;
				case ConnectivityManager.TYPE_MOBILE:
					switch (info.getSubtype()) {
						case TelephonyManager.NETWORK_TYPE_GPRS:
						case TelephonyManager.NETWORK_TYPE_EDGE:
						case TelephonyManager.NETWORK_TYPE_CDMA:
						case TelephonyManager.NETWORK_TYPE_1xRTT:
						case TelephonyManager.NETWORK_TYPE_IDEN:
							return NETWORK_TYPE_2G;
						case TelephonyManager.NETWORK_TYPE_LTE:
						case TelephonyManager.NETWORK_TYPE_NR:
							return NETWORK_TYPE_4G;
						// Every mobile subtype not listed as 2G or 4G, including ones this switch
						// does not name, counts as 3G.
						default:
							return NETWORK_TYPE_3G;
					}
				default:
					return NETWORK_TYPE_UNKNOWN;
			}
		} catch (Exception e) {
			// e.g. the network-state permission is missing
			return NETWORK_TYPE_UNKNOWN;
		}
	}
}
