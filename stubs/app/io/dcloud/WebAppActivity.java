/*
 * Stand-in for io.dcloud.WebAppActivity of the web runtime (a whole HTML5 engine that is not part
 * of this project): the screen that runs a downloaded stream app. This plain Activity shows the
 * app's id, name and the entry file of its www folder, and tells AppActivityMgr when the app's
 * screen is closed.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;

public class WebAppActivity extends Activity {
	private String mAppid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppid = getIntent().getStringExtra("appid");
		TextView view = new TextView(this);
		view.setText(mAppid + "\n" + getIntent().getStringExtra("__name__") + "\n"
				+ AppidUtils.getWWWFilePathByAppid(mAppid) + "/index.html");
		setContentView(view);
	}

	@Override
	protected void onDestroy() {
		AppActivityMgr.getInstance(this).onAppExit(mAppid);
		super.onDestroy();
	}
}
