/*
 * Script-callable feature that opens, preloads, removes and reconfigures stream apps, and forwards
 * traffic calls to a loaded module. open turns a JSON options object into an Intent and first
 * offers it to the app manager through processEvent; it starts an activity itself only when that
 * call returns false. setRestoreState rewrites extras on the current app's own intent. preload
 * moves files from one app folder to another and starts a download service, and remove deletes an
 * installed app by id. onStart stores the instance in a static field so that getMgr can reach the
 * feature manager from static code.
 */
package io.dcloud.appstream.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.FeatureMessageDispatcher;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.constant.IntentConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamAppFeatureImpl extends StandardFeature {
	private static StreamAppFeatureImpl sInstance;


	public void open(IWebview webview, JSONArray array) {
		// Runs only when the calling app is a stream app or BaseInfo.ISDEBUG is false; otherwise
		// the call does nothing. Argument 0 is read as the options object.
		if (webview.obtainApp().isStreamApp() || !BaseInfo.ISDEBUG) {
			JSONObject optJSONObject = array.optJSONObject(0);
			String appid = optJSONObject.optString("appid");
			String direct_page = optJSONObject.optString("direct_page");
			String title = optJSONObject.optString("title");

			String icon = optJSONObject.optString("icon");
			// A relative icon path is resolved against the webview's current URL.
			icon = webview.obtainApp().convert2AbsFullPath(webview.obtainFullUrl(), icon);
			String extras = optJSONObject.optString("extras");
			String launcher = optJSONObject.optString("launcher");
			// appmode defaults to "test" only when checkTestOpenFile is true; later, only a value
			// equal to "test", ignoring case, sets __am to true.
			String appmode = optJSONObject.optString("appmode", (BaseInfo.checkTestOpenFile() ? "test" : ""));
			String splash_mode = optJSONObject.optString("splash");

			JSONObject styles = optJSONObject.optJSONObject("styles");

			String shortcut = optJSONObject.optString("shortcut");
			String shortcutQuit = optJSONObject.optString("shortcutQuit");
			Intent i = new Intent();
			if (!TextUtils.isEmpty(shortcut)) {
				i.putExtra("shortcut", shortcut);
			}
			if (!TextUtils.isEmpty(shortcutQuit)) {
				i.putExtra("shortcutQuit", shortcutQuit);
			}
			i.putExtra("__start_from__", 1);
			String packgerName = webview.getContext().getPackageName();
			i.setClassName(packgerName, BaseInfo.getRunningActivity(webview.getContext()));
			i.putExtra("appid", appid);
			if (!TextUtils.isEmpty(icon)) {
				i.putExtra("app_icon", icon);
			}
			if (!TextUtils.isEmpty(title)) {
				i.putExtra("__name__", title);
			}
			if (!TextUtils.isEmpty(direct_page)) {
				i.putExtra("direct_page", direct_page);
			}
			if (!TextUtils.isEmpty(extras)) {
				i.putExtra("__extras__", extras);
			}

			// Only "auto" and "default" pass through unchanged; empty, blank or any other value
			// becomes "auto", so "none" gives "auto".
			if(splash_mode == null || "".equals(splash_mode.trim())==true) {
				i.putExtra("__splash_mode__", "auto");
			}else if("auto".equals(splash_mode) || "default".equals(splash_mode)==true) {
				i.putExtra("__splash_mode__", splash_mode);
			}else {
				i.putExtra("__splash_mode__", "auto");
			}


			// Without a launcher, __launcher__ is "stream" and from is the caller's app id. With
			// one, both extras get the URL-encoded launcher, so "my app" becomes "my+app".
			i.putExtra("__launcher__", TextUtils.isEmpty(launcher) ? "stream" : URLEncoder.encode(launcher));
			i.putExtra("__am", "test".equalsIgnoreCase(appmode));
			i.putExtra("from", TextUtils.isEmpty(launcher) ? webview.obtainApp().obtainAppId() : URLEncoder.encode(launcher));
			i.putExtra("__from_stream_open_flag__", webview.obtainApp().obtainAppId());
			if (styles != null) {
				i.putExtra("__launch_path__", styles.optString("launch_path"));
				i.putExtra("__from_stream_open_style__", styles.toString());
			}
			array.optString(1);

			// This listener removes itself on its first "app_open" message and does nothing else.
			FeatureMessageDispatcher.registerListener(new FeatureMessageDispatcher.StrongMessageListener("app_open") {
				@Override
				public void onReceiver(Object msg) {
					FeatureMessageDispatcher.unregisterListener(this);
				}
			});
			// Only when the manager returns false does this method start the activity itself.
			if (!(Boolean) mFeatureMgr.processEvent(IMgr.MgrType.AppMgr, 20, new Object[]{webview.getActivity(), i, appid})) {


				Activity activity = webview.getActivity();
				// A MultiProcessBaseActivity caller retargets the intent to the transfer activity;
				// any other caller starts the class given by getRunningActivity.
				if(activity instanceof MultiProcessBaseActivity) {
					i.setClassName(activity.getPackageName(), "io.dcloud.appstream.OpenStreamAppTransferActivity");
					activity.startActivity(i);
				}else {
					webview.getContext().startActivity(i);
				}
				// Animation ids of 0 suppress the transition animation.
				webview.getActivity().overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * Changes the running app's intent in place. The launch path and style extras are always
	 * removed first, so leaving out styles clears them. The splash mode is also cleared and set
	 * again only when "splash" is present, and unlike in open its value is not limited to auto or
	 * default.
	 */
	public void setRestoreState(IWebview webview, JSONArray array) {
		JSONObject optJSONObject = array.optJSONObject(0);
		JSONObject styles = optJSONObject.optJSONObject("styles");
		Intent intent = webview.obtainApp().obtainWebAppIntent();
		intent.removeExtra("__launch_path__");
		intent.removeExtra("__from_stream_open_style__");
		if (styles != null) {
			// If styles lacks launch_path, the launch path stays removed while the style string is
			// still stored.
			if(styles.has("launch_path")) {
				intent.putExtra("__launch_path__", styles.optString("launch_path"));
			}
			intent.putExtra("__from_stream_open_style__", styles.toString());
		}

		// A present "extras" key, even an empty string, replaces the previous extras.
		if (optJSONObject.has("extras")) {
			IntentConst.removeArgs(intent, webview.obtainApp().obtainAppId());
			intent.putExtra("__extras__", optJSONObject.optString("extras"));
		}
		JSONObject splashscreen = optJSONObject.optJSONObject("splashscreen");
		if (splashscreen != null) {
			if(splashscreen.has("autoclose")) {
				intent.putExtra("__from_stream_open_autoclose__", splashscreen.optBoolean("autoclose"));
			}
			if(splashscreen.has("timeout")) {
				intent.putExtra("__from_stream_open_timeout__", splashscreen.optInt("timeout"));
			}
		}

		intent.removeExtra("__splash_mode__");
		if(optJSONObject.has("splash")) {
			String splash_mode = optJSONObject.optString("splash");
			intent.putExtra("__splash_mode__", splash_mode);
		}
	}

	public void remove(IWebview webview, JSONArray array) {
		try {
			String appid = array.getString(0);
			// Only the folder of that app: an id that is empty or leaves the apps folder deletes nothing.
			if (isInsideFolder(BaseInfo.sCacheFsAppsPath, appid)) {
				StreamAppManager.getInstance().deleteInstalledAppID(appid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Skipped when appid is null, blank or the caller's own id. The id must resolve inside both
	 * app folders; otherwise the method returns early.
	 */
	public void preload(IWebview webview, JSONArray array) {
		try {
			String appid = array.getString(0);
			if (appid != null && !"".equals(appid.trim()) && !appid.equals(webview.obtainApp().obtainAppId())) {
				if (!isInsideFolder(BaseInfo.sCacheFsAppsPath, appid) || !isInsideFolder(BaseInfo.sBaseFsAppsPath, appid)) {
					return;
				}
				String sAppPath = BaseInfo.sCacheFsAppsPath + appid + "/www/";
				File hFileHandle = new File(sAppPath);
				// A cached copy with a non-empty manifest returns early without starting the
				// service. A www folder whose manifest is missing or empty falls through to the
				// service start.
				if (hFileHandle.exists()) {
					File hJsonPath = new File(sAppPath + "/manifest.json");
					if (hJsonPath.exists() && hJsonPath.length() > 0) {
						return;
					}
				} else {
					// When the cached www folder is missing, a complete older copy (non-empty
					// manifest plus flag file) is copied over. The old www folder and flag are
					// then deleted on a background thread, while appstream.json is copied but not
					// deleted.
					String oldAppsPath = BaseInfo.sBaseFsAppsPath;
					File appidManifestFile = new File(oldAppsPath + appid + "/www/manifest.json");
					File appComplateFlag = new File(oldAppsPath + appid + "/flag_complete.flag");
					if (appidManifestFile.exists() && appidManifestFile.length() > 0 && appComplateFlag.exists()) {
						DHFile.copyFile(oldAppsPath + appid + "/www/", BaseInfo.sCacheFsAppsPath + appid + "/www/", false, true);
						DHFile.copyFile(oldAppsPath + appid + "/flag_complete.flag", BaseInfo.sCacheFsAppsPath + appid + "/flag_complete.flag", false, true);
						DHFile.copyFile(oldAppsPath + appid + "/appstream.json", BaseInfo.sCacheFsAppsPath + appid + "/appstream.json", false, true);
						new Thread(new Runnable() {

							@Override
							public void run() {
								try {
									DHFile.deleteFile(oldAppsPath + appid + "/www/");
									DHFile.deleteFile(oldAppsPath + appid + "/flag_complete.flag");
								} catch (IOException e) {
									e.printStackTrace();
								}

							}
						}).start();
					}
				}
				// Every path that reaches this line starts the download service in silent mode for
				// this id.
				Intent intent = new Intent(webview.getActivity(), DCloudAdapterUtil.getDownloadServiceClass());
				intent.putExtra("mode", "silent");
				intent.putExtra("appid", appid);
				webview.getActivity().startService(intent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Canonical paths resolve ".." and symbolic links, and the child must start with the base plus
	 * a separator and be longer than it. With base "/data/apps/", the name "../x" gives "/data/x"
	 * and the result is false. An empty name gives the base itself and is also false. The name is
	 * appended directly, so a base without a trailing separator joins onto the last segment. A
	 * null base counts as "". Throws IOException when a canonical path fails; callers catch it.
	 */
	private static boolean isInsideFolder(String base, String name) throws IOException {
		String basePath = new File(base == null ? "" : base).getCanonicalPath();
		String childPath = new File((base == null ? "" : base) + name).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return childPath.startsWith(prefix) && childPath.length() > prefix.length();
	}

	/**
	 * Each traffic method forwards to the first loaded module, cast to BaseTrafficFree; when no
	 * module is loaded, it does nothing.
	 */
	public void freetrafficRequest(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			((BaseTrafficFree)loadModules.get(0)).freetrafficRequest(pWebview, array);
		}
	}

	public void freetrafficBind(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			((BaseTrafficFree)loadModules.get(0)).freetrafficBind(pWebview, array);
			// bind and info also record the module in TrafficHolder so it can be reached later.
			TrafficHolder.getInstance().setBaseTrafficFree((BaseTrafficFree) loadModules.get(0));
		}
	}

	public void freetrafficRelease(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			((BaseTrafficFree)loadModules.get(0)).freetrafficRelease(pWebview, array);
		}
	}

	public void freetrafficInfo(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			((BaseTrafficFree)loadModules.get(0)).freetrafficInfo(pWebview, array);
			TrafficHolder.getInstance().setBaseTrafficFree((BaseTrafficFree) loadModules.get(0));
		}
	}

	public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			return ((BaseTrafficFree) loadModules.get(0)).freetrafficIsValid(pWebview, array);
		}
		// With no module loaded, the call reports valid.
		return true;
	}
	
	public void activate(IWebview webview, JSONArray array) {
		// Commits an activation timing with the app id and the URL-encoded version name.
		TestUtil.PointTime.commitActivate(DCloudAdapterUtil.getIActivityHandler(webview.getActivity()), webview.obtainApp().obtainAppId(), PdrUtil.encodeURL(webview.obtainApp().obtainAppVersionName()));
	}


	@Override
	public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
		super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
		// The instance is published before the module check runs, so getMgr works from this point
		// on.
		setsInstance(this);
		ArrayList<BaseFeature.BaseModule> loadModules = loadModules();
		if(loadModules != null && loadModules.size() > 0) {
			((BaseTrafficFree)loadModules.get(0)).checkTrafficFreeInterface();
		}
	}


	private static StreamAppFeatureImpl getsInstance() {
		return sInstance;
	}

	private static void setsInstance(StreamAppFeatureImpl pInstance) {
		sInstance = pInstance;
	}

	/**
	 * Returns null before any onStart has run.
	 */
	public static AbsMgr getMgr() {
		return sInstance!=null?sInstance.mFeatureMgr:null;
	}

}
