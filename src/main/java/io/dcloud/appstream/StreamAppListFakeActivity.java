/*
 * Reads the "appid" extra and, when it is non-empty, opens that stream app with the "__name__"
 * extra as its name; it always finishes at once.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

/**
 * 桌面快捷方式（ShortCutUtil.createShortcutToDeskTop）的目标：打开快捷方式所指的流应用后关闭
 */
public class StreamAppListFakeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String appid = getIntent().getStringExtra("appid");
		// An empty or missing appid opens nothing, but finish still runs.
		if (!TextUtils.isEmpty(appid)) {
			StreamAppDownloadManager.startWebAppActivity(this, appid, false, getIntent().getStringExtra("__name__"));
		}
		finish();
	}
}
