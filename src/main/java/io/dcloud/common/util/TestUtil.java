/*
 * Records timing points for stream-app startup and persists statistics that could not yet be
 * submitted. PointTime keeps a static registry of named timers; each timer starts its clock when
 * created and appends "tag:elapsedMs" strings. PointTimeExt keeps a separate registry keyed by
 * appid and built on the same helper. The static fields mEc and mEt hold the current download's
 * error code and stage, which getErrorInfoString turns into query parameters. savePointData joins
 * these with the startup points into one string stored in a per-app SharedPreferences file.
 */
package io.dcloud.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.common.DHInterface.IActivityHandler;
import io.dcloud.streamdownload.utils.CommitPointData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 统计打点：流应用启动过程中各阶段的耗时，以及未能提交的统计数据
 */
public class TestUtil {
	/** 流应用启动过程的打点 */
	public static final String STREAM_APP_POINT = "stream_app_point";
	/** 流应用启动重试的打点，点数即重试次数 */
	public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

	public static class PointTime {
		/** 应用包解压失败的错误码 */
		public static final int EC_UNZIP = 10;
		/** 当前应用下载失败的错误码（http响应码，20 网络错误，4 无SD卡，9 SD卡空间不足，EC_UNZIP），0 为无；应用开始下载时清零 */
		public static int mEc = 0;
		/** 当前应用下载失败的环节（1 配置文件，2 应用资源下载，3 应用资源解压），0 为无 */
		public static int mEt = 0;

		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();

		/**
		 * Set when the instance is created, which happens on the first point() call for its name,
		 * so the first tag's elapsed time is close to 0.
		 */
		private final long mStartTime = System.currentTimeMillis();
		private final ArrayList<String> mPoints = new ArrayList<String>();

		/** 名为name的打点，没有时为null */
		public static synchronized PointTime getPointTime(String name) {
			return sPointTimes.get(name);
		}

		public static synchronized boolean hasPointTime(String name) {
			return sPointTimes.containsKey(name);
		}

		public static synchronized void destroyPointTime(String name) {
			sPointTimes.remove(name);
		}

		/** 在名为name的打点上记下tag及其距开始的毫秒数；第一个点开始计时 */
		public static synchronized PointTime point(String name, String tag) {
			return point(sPointTimes, name, tag);
		}

		/** 在map中名为name的打点上记下tag */
		static PointTime point(HashMap<String, PointTime> map, String name, String tag) {
			// This helper does not lock the map itself. Each caller holds the lock of the class
			// that owns the map, PointTime.class or PointTimeExt.class.
			PointTime pt = map.get(name);
			if (pt == null) {
				pt = new PointTime();
				map.put(name, pt);
			}
			synchronized (pt) {
				// Locking pt guards mPoints against getPointsString and getIndex, which
				// synchronize on the same instance. For example, a timer started at 1000 ms and
				// tagged "unzip" at 1300 ms adds "unzip:300".
				pt.mPoints.add(tag + ":" + (System.currentTimeMillis() - pt.mStartTime));
			}
			return pt;
		}

		/** 各点以","相连，如"download:120,unzip:300" */
		public synchronized String getPointsString() {
			StringBuilder sb = new StringBuilder();
			for (String p : mPoints) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(p);
			}
			return sb.toString();
		}

		public long getStartTime() {
			return mStartTime;
		}

		/** 已记下的点数 */
		public synchronized int getIndex() {
			return mPoints.size();
		}

		/** 基座版本：本应用的versionName */
		public static String getBaseVer(Context context) {
			try {
				return PdrUtil.encodeURL(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			} catch (Exception e) {
				return "";
			}
		}

		/** 下载失败的错误信息参数，没有错误时为"" */
		public static String getErrorInfoString() {
			// No error is reported only when both values are 0. For example, mEc 404 with mEt 2
			// gives "&ec=404&et=2".
			if (mEc == 0 && mEt == 0) {
				return "";
			}
			return "&ec=" + mEc + "&et=" + mEt;
		}

		/** 应用的统计数据存于"point_time_"+appid（AppidUtils.clearData 清理它） */
		private static SharedPreferences bundle(Context context, String appid) {
			return context.getSharedPreferences("point_time_" + appid, Context.MODE_PRIVATE);
		}

		public static void saveStreamAppStatus(Context context, String appid, String status) {
			saveData(context, appid, "status", status);
		}

		public static void saveData(Context context, String appid, String name, String data) {
			// commit writes synchronously and blocks until the preferences file is stored.
			bundle(context, appid).edit().putString(name, data).commit();
		}

		public static void delData(Context context, String appid, String name) {
			bundle(context, appid).edit().remove(name).commit();
		}

		/** 保存未提交成功的启动打点（点、开始时间、cType）及错误信息 */
		public static void savePointData(Context context, String appid, int cType, String errorS) {
			PointTime pt = getPointTime(STREAM_APP_POINT);
			// Without a startup timer, only "&c=" plus cType and the error string are stored. With
			// one, points "a:5,b:9" started at 1000 give "&t=a%3A5%2Cb%3A9&d=1000&c=" followed by
			// cType.
			String data = (pt == null ? "" : "&t=" + PdrUtil.encodeURL(pt.getPointsString()) + "&d=" + pt.getStartTime())
					+ "&c=" + cType + (errorS == null ? "" : errorS);
			saveData(context, appid, "point_data", data);
		}

		public static void delPointData(Context context, String appid) {
			delData(context, appid, "point_data");
		}

		/** 提交应用的激活统计 */
		public static void commitActivate(IActivityHandler handler, String appid, String version) {
			CommitPointData.commitActivate(handler.getContext(), appid, version);
		}
	}

	/** 按appid记的打点，随统计以"wt"参数提交 */
	public static class PointTimeExt {
		/**
		 * Separate from PointTime's registry, so an appid here never collides with a PointTime
		 * name.
		 */
		private static final HashMap<String, PointTime> sPointTimes = new HashMap<String, PointTime>();

		public static synchronized void point(String appid, String tag) {
			PointTime.point(sPointTimes, appid, tag);
		}

		/** 该appid的各点，没有时为"" */
		public static synchronized String getPointsString(String appid) {
			PointTime pt = sPointTimes.get(appid);
			return pt == null ? "" : pt.getPointsString();
		}

		public static synchronized void del(String appid) {
			sPointTimes.remove(appid);
		}
	}
}
