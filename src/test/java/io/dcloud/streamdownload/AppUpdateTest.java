/*
 * Tests app updates through AppStreamUpdateManager, W2APreUpdate and W2ATemplatePreUpdate using
 * files under the app directories and the served directory. The first test applies a full
 * update.wgt, then an incremental update.wgtu, then broken copies of each. The second parses an
 * update check against update.json. The third downloads update files, runs pre-update tasks for an
 * idle app and a running app, and replaces the wap2app template.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import io.dcloud.appstream.bean.W2APreUpdateResponse;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.Md5Utils;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest extends StreamFixture {

	@Test public void appliesWgtThenWgtuKeepingPathsOutsideWww() throws Exception {
		// app is the app's root directory and www is its web content directory under it.
		String app = AppidUtils.getAppFilePathByAppid("U"), www = app + "/www";
		write(www + "/b.txt", "b");
		write(app + "/keep.txt", "k");
		write(app + "/update.wgt", zip("manifest.json", "{\"id\":\"U\",\"name\":\"Up\"}", "a.txt", "new"));
		final List<String> sent = new ArrayList<>();
		// Collects the "AppId/AppName" pair from each update broadcast.
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				sent.add(i.getStringExtra("AppId") + "/" + i.getStringExtra("AppName"));
			}
		}, new IntentFilter("BROAD_CAST_UPDATE_APP_ACTION"), Context.RECEIVER_NOT_EXPORTED);
		// An update.wgt waiting in the app directory makes needImplementUpdate true. Applying it
		// removes the file, so the check on the line after returns false.
		assertTrue(AppStreamUpdateManager.needImplementUpdate("U"));
		assertTrue(AppStreamUpdateManager.implementUpdate("U"));
		assertEquals("new", read(www + "/a.txt"));
		// A full package replaces www completely, so b.txt is gone while keep.txt outside www
		// survives.
		assertFalse(new File(www + "/b.txt").exists());
		assertFalse(AppStreamUpdateManager.needImplementUpdate("U"));
		waitFor(() -> sent.contains("U/Up"));

		write(app + "/update.wgtu", zip("update.xml", "<update appid=\"U\"><remove><item path=\"a.txt\"/>"
				+ "<item path=\"../keep.txt\"/></remove></update>", "www/c.txt", "c"));
		assertTrue(AppStreamUpdateManager.implementUpdate("U"));
		assertEquals("c", read(www + "/c.txt"));
		assertFalse(new File(www + "/a.txt").exists());
		assertTrue(new File(app + "/keep.txt").exists());

		write(app + "/update.wgt", "broken"); // a broken full package leaves www as it was
		assertFalse(AppStreamUpdateManager.implementUpdate("U"));
		// Calling W2APreUpdate directly on the same broken file also returns false.
		assertFalse(W2APreUpdate.implementUpdate("U", app + "/update.wgt", 0));
		assertEquals("c", read(www + "/c.txt"));

		write(app + "/update.wgtu", "broken"); // a failed unzip leaves www and the update file
		assertFalse(AppStreamUpdateManager.implementUpdate("U"));
		assertTrue(new File(www + "/c.txt").exists());
		// After a failed unzip the update.wgtu file stays, so the update is still pending.
		assertTrue(AppStreamUpdateManager.needImplementUpdate("U"));
	}

	@Test public void checksForUpdates() throws Exception {
		write(srv + "/update.json", "{\"apps\":{\"U\":{\"version\":\"1.1\",\"type\":\"wgt\",\"url\":\"x\"}},"
				+ "\"wap2app_template\":{\"version\":\"2\",\"wap2app_url\":\"t\"}}");
		// The local template version is 2, equal to the server's 2, so the template gets ret 0.
		// App U is at 1.0 against the server's 1.1, so it gets ret 1.
		BaseInfo.sWap2AppTemplateVersion = "2";
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		final String[] got = new String[1];
		AppStreamUpdateManager.requestCheckUpdate(act, "U", "1.0", "default", (json, old) -> got[0] = json, "s", "1");
		waitFor(() -> got[0] != null);
		W2APreUpdateResponse r = W2APreUpdateResponse.parseJson(got[0]);
		assertEquals("U", r.getApps().get(0).getAppid());
		assertEquals(1, r.getApps().get(0).getRet());
		assertEquals(0, r.getWap2AppTemplate().getRet());
	}

	@Test public void downloadsUpdatesAndTemplate() throws Exception {
		write(srv + "/up.wgt", zip("index.html", "v2"));
		final boolean[] done = {false};
		String app = AppidUtils.getAppFilePathByAppid("D");
		// Source and target arrays are paired by index. none.png does not exist on the server,
		// which sets D_no_splash_at_server to "true". The downloaded wgt lands as update.wgt.
		AppStreamUpdateManager.downloadUpdateFile(ctx, "D", new String[]{base + "up.wgt", base + "none.png"},
				new String[]{app + "/update.wgt", app + "/splash.png"}, "1.0", "1.1", 0, () -> done[0] = true);
		waitFor(() -> done[0] && "true".equals(PlatformUtil.getOrCreateBundle("pdr").getString("D_no_splash_at_server", null)));
		assertTrue(AppStreamUpdateManager.needImplementUpdate("D"));

		new W2APreUpdate(ctx, "W", base + "up.wgt", 0).addUpdateTask();
		waitFor(() -> new File(AppidUtils.getWWWFilePathByAppid("W") + "/index.html").exists());
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		AppActivityMgr.getInstance(ctx).startApp(act, new Intent().setClassName(ctx, "io.dcloud.WebAppActivity").putExtra("appid", "R"));
		new W2APreUpdate(ctx, "R", base + "up.wgt", 0).addUpdateTask(); // running: not applied
		// R's entry leaving mAppIdDownloadUrl marks the end of its task, so the check on the next
		// line is not racing it.
		waitFor(() -> !W2APreUpdate.mAppIdDownloadUrl.containsKey("R"));
		assertFalse(new File(AppidUtils.getWWWFilePathByAppid("R")).exists());

		String tpl = BaseInfo.sBaseWap2AppTemplatePath + "wap2app__template/";
		write(tpl + "old.txt", "o");
		write(srv + "/tpl.zip", zip("__template.json", "{\"version\":\"7\"}"));
		// The zip replaces the whole template directory, so old.txt is gone. The new version, 7,
		// is read from __template.json, and the wap2app_temp directory is removed afterwards.
		new W2ATemplatePreUpdate(ctx, base + "tpl.zip").addUpdateTask();
		waitFor(() -> "7".equals(BaseInfo.sWap2AppTemplateVersion));
		assertFalse(new File(tpl + "old.txt").exists());
		waitFor(() -> !new File(BaseInfo.sBaseWap2AppTemplatePath + "wap2app_temp/").exists());
		// A file named after the MD5 of the URL counts as already downloaded, so the broken zip is
		// used without fetching it again.
		write(BaseInfo.sBaseWap2AppTemplatePath + Md5Utils.md5(base + "bad.zip") + "_wap2app__template.zip", "broken"); // already downloaded
		new W2ATemplatePreUpdate(ctx, base + "bad.zip").addUpdateTask();
		assertEquals("{\"version\":\"7\"}", read(tpl + "__template.json")); // the template stays
	}
}
