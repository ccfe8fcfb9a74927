package io.dcloud.common.adapter.util;

import android.content.Context;

import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The app's context and folders. initPath sets them all (here, in BaseInfo and in StringConst).
 */
public class DeviceInfo {
	public static Context sApplicationContext = null;
	/** The app's private files folder, ends with "/". */
	public static String sBaseFsRootPath = null;
	/** The stream apps' root (their "apps/" folder is below it), ends with "/". */
	public static String sBaseFsCachePath = null;

	/**
	 * Sets the app's folders from its private files folder. Calling it again does nothing more.
	 */
	public static synchronized void initPath(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (sApplicationContext == app && sBaseFsCachePath != null) {
			return;
		}
		sApplicationContext = app;
		sBaseFsRootPath = app.getFilesDir().getAbsolutePath() + "/";
		sBaseFsCachePath = sBaseFsRootPath + "cache/";
		BaseInfo.sCacheFsAppsPath = sBaseFsCachePath + "apps/";
		BaseInfo.sBaseFsAppsPath = sBaseFsRootPath + "apps/";
		BaseInfo.sBaseWap2AppTemplatePath = sBaseFsRootPath + "wap2app/";
		StringConst.STREAMAPP_KEY_ROOTPATH = sBaseFsRootPath + "streamapp/";
		new File(BaseInfo.sCacheFsAppsPath).mkdirs();
		new File(BaseInfo.sBaseWap2AppTemplatePath).mkdirs();
		new File(StringConst.STREAMAPP_KEY_ROOTPATH).mkdirs();
		// The version of the template already unpacked, so the update check asks only for a newer one.
		File template = new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/__template.json");
		if (template.exists()) {
			InputStream is = null;
			try {
				is = new FileInputStream(template);
				BaseInfo.sWap2AppTemplateVersion = AppStreamUtils.getTemplateVersion(is);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				io.dcloud.common.util.IOUtil.close(is);
			}
		}
	}
}
