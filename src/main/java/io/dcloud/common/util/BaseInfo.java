package io.dcloud.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.encryption.ResourceKeyStore;

import java.io.File;
import java.util.HashMap;

/**
 * The engine's settings, folders and environment checks.
 */
public class BaseInfo {
	/** A debug build: StreamAppFeatureImpl.open then serves only stream apps. */
	public static boolean ISDEBUG = false;

	/** The stream apps' folder (DeviceInfo.sBaseFsCachePath + "apps/"), ends with "/". */
	public static String sCacheFsAppsPath = null;
	/** The older apps folder that preload migrates from, ends with "/". */
	public static String sBaseFsAppsPath = null;
	/** The folder of the wap2app template, ends with "/". */
	public static String sBaseWap2AppTemplatePath = null;
	/** The version of the unpacked wap2app template ("" when there is none). */
	public static String sWap2AppTemplateVersion = "";

	public static final String sConfigXML = "manifest.json";
	public static final String APP_WWW_FS_DIR = "www/";
	public static final String WGTU_UPDATE_XML = "update.xml";

	/** Apps run in test mode: appid to the query part that marks it ("__am=t"). */
	public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();

	/** The screen that runs a stream app. */
	public static final String RUNNING_ACTIVITY = "io.dcloud.WebAppActivity";
	/** The engine's launcher screen; its presence marks the stream-app engine. */
	private static final String STREAM_MAIN_ACTIVITY = "io.dcloud.appstream.StreamAppMainActivity";
	/** The Qihoo helper's package: apps it installs run "for the Qihoo helper". */
	private static final String QIHOO_HELPER_PACKAGE = "com.qihoo.appstore";
	/** A file in StringConst.STREAMAPP_KEY_ROOTPATH whose presence opens apps in test mode. */
	public static final String TEST_OPEN_FILE = "test_open.flag";

	/**
	 * True when the app runs in test mode: the "pdr" bundle holds "test_runing" + appid (and it
	 * is not "false").
	 */
	public static boolean checkAppIsTest(String appid) {
		SharedPreferences sp = PlatformUtil.getOrCreateBundle("pdr");
		Object value = sp.getAll().get("test_runing" + appid);
		return value != null && !"false".equalsIgnoreCase(String.valueOf(value));
	}

	/** True when the test-open file exists in the engine's folder. */
	public static boolean checkTestOpenFile() {
		return StringConst.STREAMAPP_KEY_ROOTPATH != null
				&& new File(StringConst.STREAMAPP_KEY_ROOTPATH + TEST_OPEN_FILE).exists();
	}

	/** The class name of the screen that runs stream apps. */
	public static String getRunningActivity(Context context) {
		return RUNNING_ACTIVITY;
	}

	/** How the app was launched: the intent's "__launcher__" extra, "default" when absent. */
	public static String getLaunchType(Intent intent) {
		String launcher = intent == null ? null : intent.getStringExtra("__launcher__");
		return launcher == null || launcher.length() == 0 ? "default" : launcher;
	}

	/** True when this package is the stream-app engine (it declares the engine's launcher screen). */
	public static boolean isStreamApp(Context context) {
		if (context == null) {
			return false;
		}
		try {
			context.getPackageManager().getActivityInfo(new ComponentName(context.getPackageName(), STREAM_MAIN_ACTIVITY), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** True when the Qihoo helper installed this app. */
	public static boolean isForQihooHelper(Context context) {
		try {
			return QIHOO_HELPER_PACKAGE.equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
		} catch (Exception e) {
			return false;
		}
	}

	/** Stream statistics are reported by the stream-app engine. */
	public static boolean useStreamAppStatistic(Context context) {
		return isStreamApp(context);
	}

	/**
	 * The text of an encrypted resource file; null for a plain file (or when it cannot be
	 * decrypted), so the caller reads the bytes as they are.
	 */
	public static String handleEncryption(Context context, byte[] data) {
		return ResourceKeyStore.decryptData(context, data);
	}
}
