/*
 * Launch screen: shows the app name and version, then initializes device paths, the image loader
 * and all rules, and checks for a downloaded update APK; streamBaseNeedUpdate adds an available
 * version to the shown text.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.dcloud.appstream.rules.RulesManager;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.StorageUtils;

/**
 * 启动界面：启动流应用引擎
 */
public class StreamAppMainActivity extends Activity
{
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTextView = new TextView(this);
		// getPackageVersionCode gives the versionName, so this reads as name plus version, such as
		// "App 1.0".
		mTextView.setText(StreamAppUtil.getAppName(this) + " " + StreamAppUtil.getPackageVersionCode(this));
		setContentView(mTextView);
		DeviceInfo.initPath(this);
		StorageUtils.initImageLoader(this);
		RulesManager.getInstance(this).initAll();
		new StreamApp_Updataer(this).checkLocakDownloadedAPK();
	}

	/**
	 * 有新版本：显示在界面上
	 */
	public void streamBaseNeedUpdate(String version, int versionCode)
	{
		// Keeps the first line and adds a second with the new version name and code.
		mTextView.setText(StreamAppUtil.getAppName(this) + " " + StreamAppUtil.getPackageVersionCode(this) + "\n新版本 " + version + " (" + versionCode + ")");
	}
}
