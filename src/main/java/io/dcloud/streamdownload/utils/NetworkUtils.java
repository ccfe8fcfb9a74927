/*
 * Classifies the device's current connection through ConnectivityManager and draws simple
 * decisions from it. These are whether a WAP proxy is needed, whether the link counts as Wi-Fi, 2G
 * or 3G, whether any network is up, and which download contract suits a package of a given size.
 * Two separate codings are used: checkNetworkType returns the proxy codes 4, 5 and 6, while
 * getNetType returns 0 to 4 or 6. So 4 means a cmwap/uniwap/3gwap connection in one and 4G in the
 * other.
 */
package io.dcloud.streamdownload.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class NetworkUtils {

	/**
	 *  流文件下载方式
	 */
	public static final int CONTRACT_DOWNLOAD_TYPE_STREAM = 0;
	public static final int CONTRACT_DOWNLOAD_TYPE_WGT = 1;
	
	/**
	 * 代理协议CMWAP/CTWAP/UNIWAP
	 */
	private static final String CMWAP = "cmwap";

	private static final String CTWAP = "ctwap";

	private static final String UNIWAP = "uniwap";

	private static final String WAP_3G = "3gwap";

	/**
	 * 移动/联通WAP
	 */
	private static final int TYPE_CM_CU_WAP = 4;

	private static final int TYPE_CT_WAP = 5;

	/**
	 * wifi网络和其他联通、电信网络
	 */
	public static final int TYPE_OTHER_NET = 6;
	
	/**
	 * 无网络
	 */
	public static final int UNAVAILABLE_NETWORK = 0;
	/*
	 * WIFI网络
	 */
	public static final int WIFI_NETWORK = 1;

	/**
	 * 2G网络
	 */
	public static final int MOBILE2G_NETWORK = 2;

	/**
	 * 3G网络
	 */
	public static final int MOBILE3G_NETWORK = 3;
	
	/**
	 * 4G网络
	 */
	public static final int MOBILE4G_NETWORK = 4;

	private static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * 下载耗时阈值(s)
	 */
	private static final int DOWNLOAD_TIME_THRESHOLD = 5;
	/**
	 * 网络下载速度(KB)/s
	 */
	private static final int WIFI_DOWNLOAD_SPEED = 200;
	private static final int MOBILE3G_DOWNLOAD_SPEED = 100;
	private static final int MOBILE2G_DOWNLOAD_SPEED = 20;
	private static final int MOBILE4G_DOWNLOAD_SPEED = WIFI_DOWNLOAD_SPEED + 100;

	
	/**
	 * WAP流量代理模式；
	 * @param cx
	 * @return   true：移动/联通WAP网络，需要代理
	 *          false：不需要代理
	 */
	public static boolean isNeedProxyWap(Context cx){
		// Only the cmwap/uniwap/3gwap case asks for a proxy; a ctwap connection (5) and everything
		// else give false.
		switch(checkNetworkType(cx)){
			case TYPE_CM_CU_WAP:
				return true;
			default:
				return false;	
		}
	}
	
	/**
	 * Falls back to TYPE_OTHER_NET (6) for no network, Wi-Fi, unknown types and any exception,
	 * such as reading an APN cursor that has no row.
	 */
	private static int checkNetworkType(Context cx) {
		int netType = TYPE_OTHER_NET;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) cx
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobNetInfoActivity = connectivityManager.getActiveNetworkInfo();
			if (mobNetInfoActivity == null || !mobNetInfoActivity.isAvailable()) {
				// 注意一：
				// NetworkInfo 为空或者不可以用的时候正常情况应该是当前没有可用网络，
				// 但是有些电信机器，仍可以正常联网，
				// 所以当成移动网络
			} else {
				// NetworkInfo 不为null开始判断是网络类型
				int netTypeC = mobNetInfoActivity.getType();
				if (netTypeC == ConnectivityManager.TYPE_WIFI) {
					// WIFI类型
				} else if (netTypeC == ConnectivityManager.TYPE_MOBILE) {
					// 移动网络 判断代理
					Cursor c = cx.getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
					if (c != null) {
						try {
							c.moveToFirst();
							String user = c.getString(c.getColumnIndex("user"));
							if (!TextUtils.isEmpty(user)) {
								// The preferred APN's user field is checked first, so a ctwap user
								// wins before the APN name in the extra info is looked at.
								if (user.startsWith(CTWAP)) {
									return TYPE_CT_WAP;
								}
							}
						} finally {
							c.close();
						}
					}

					// The extra info holds the APN name, which is lowercased and matched exactly
					// against cmwap, 3gwap and uniwap.
					String netMode = mobNetInfoActivity.getExtraInfo();

					if (netMode != null) {
						// 通过apn名称判断是否是联通和移动wap
						netMode = netMode.toLowerCase();
						if (netMode.equals(CMWAP) || netMode.equals(WAP_3G) || netMode.equals(UNIWAP)) {
							return TYPE_CM_CU_WAP;
						}
					}
				} else {
					// 注意二：
					// NetworkInfo 不为空并且可以用的时候并不能完全说明有可用网络，
					// 有可能是一个新类型的网络，比如wimax，那么就当成WIFI和其他电信网络，不必判断代理
				}
			}
		} catch (Exception e) {
			// NetworkInfo 的getType（）方法无法正常获取调用
			e.printStackTrace();
		}
		return netType;
	}
	
	public static boolean is2G3GorWifi(Context cx) {
		int NET_TYPE = TYPE_OTHER_NET;
		try {
			NET_TYPE = getNetType(cx);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Wi-Fi, 3G and 2G give true; 4G (4), other (6) and no network (0) give false, as does any
		// exception, since the default 6 is kept.
		return NET_TYPE == WIFI_NETWORK
				|| NET_TYPE == MOBILE3G_NETWORK
				|| NET_TYPE == MOBILE2G_NETWORK;
	}

	public static boolean is3GorWifi( Context cx ){
		int NET_TYPE = TYPE_OTHER_NET;
		try{
			NET_TYPE = getNetType(cx);
		}catch( Exception e ){
			e.printStackTrace();
		}
		// Only Wi-Fi and 3G count; 2G and 4G give false.
		return NET_TYPE == WIFI_NETWORK
				|| NET_TYPE == MOBILE3G_NETWORK;
	}

	public static boolean isWifi( Context cx){
		int NET_TYPE = TYPE_OTHER_NET;
		try{
			NET_TYPE = getNetType(cx);
		}catch(Exception e){
			e.printStackTrace();
		}
		return NET_TYPE == WIFI_NETWORK;
	}

	/**
	 * 判断网络类型
	 * @param cx
	 */
	public static int getNetType( Context cx ) {
		ConnectivityManager connectivityManager = (ConnectivityManager) cx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo NetInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives UNAVAILABLE_NETWORK (0) before any type is read.
		if ( NetInfo == null ) {
			return UNAVAILABLE_NETWORK;
		}
		int netType = NetInfo.getType();
		int subType = NetInfo.getSubtype();

		// 已连接的WIFI直接返回，其余情况按子类型判断
		if (netType == ConnectivityManager.TYPE_WIFI
				&& NetInfo.isConnected()) {
			return WIFI_NETWORK;
		}
		// LTE and HSPAP count as 4G. Unknown subtypes give TYPE_OTHER_NET (6).
		switch (subType) {
		// A Wi-Fi network that is not yet connected reaches this switch and is classed by its
		// subtype like a mobile link.
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return MOBILE2G_NETWORK;
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
			return MOBILE3G_NETWORK;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
			return MOBILE3G_NETWORK;
		case TelephonyManager.NETWORK_TYPE_LTE:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return MOBILE4G_NETWORK;
		default:
			return TYPE_OTHER_NET;
		}
	}
	
	/**
	 * Returns true as soon as any network, not only the active one, is CONNECTED or CONNECTING; a
	 * null manager or info array gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED || info[i].getState() == NetworkInfo.State.CONNECTING) {
						return true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * 获取下载协议类型
	 * 根据网络速度和要下载文件的大小，确定文件下载耗时为多少，
	 * 当下载文件耗时超过设定阈值的时候需要切换不同的下载协议
	 */
	
	public static int getDownloadType(Context cx,long wgtSize) {
		getNetType(cx);
		// 固定按2G网络速度估算
		int type = MOBILE2G_NETWORK;
		int downloadSpeed = 1;
		switch (type) {
		case WIFI_NETWORK:
			downloadSpeed = WIFI_DOWNLOAD_SPEED;
			break;

		case MOBILE2G_NETWORK:
			downloadSpeed = MOBILE2G_DOWNLOAD_SPEED;
			break;

		case MOBILE3G_NETWORK:
			downloadSpeed = MOBILE3G_DOWNLOAD_SPEED;
			break;
		case MOBILE4G_NETWORK:
			downloadSpeed = MOBILE4G_DOWNLOAD_SPEED;
			break;
		}
		// The speed is always the 2G value of 20. So wgtSize 80 gives 4, which is under the
		// threshold of 5 and picks the WGT contract, while 100 gives 5 and picks the stream
		// contract. Because of integer division, 99 still gives 4.
		int downloadtime = (int)(wgtSize/downloadSpeed);
		return downloadtime < DOWNLOAD_TIME_THRESHOLD ? CONTRACT_DOWNLOAD_TYPE_WGT : CONTRACT_DOWNLOAD_TYPE_STREAM;
	}

}
