/*
 * Forwards the intent it was started with to the activity BaseInfo reports as running, then closes
 * itself without an animation.
 */
package io.dcloud.appstream;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.common.util.BaseInfo;

/**
 * 多进程界面打开流应用的中转：把收到的intent转给运行流应用的界面，然后关闭自己。
 */
public class OpenStreamAppTransferActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A copy of the incoming intent, so its extras and flags go along.
		Intent i = new Intent(getIntent());
		i.setClassName(getPackageName(), BaseInfo.getRunningActivity(this));
		startActivity(i);
		finish();
		overridePendingTransition(0, 0);
	}
}
