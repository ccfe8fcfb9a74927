/*
 * Tests StreamAppDownloadManager and DownloadService using wgt packages written under the
 * fixture's served directory srv. The first test binds a created service into the application and
 * records each DownloadCallback as "id,code,type,path". It then waits for each call in turn,
 * covering success, a missing package, a broken package and a repeat request. The second test
 * starts the service in silent mode with a main and a backup server, then follows the pinned
 * shortcut it creates into the app.
 */
package io.dcloud.streamdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import io.dcloud.appstream.StreamAppListFakeActivity;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.streamdownload.utils.AppidUtils;
import io.dcloud.streamdownload.utils.StorageUtils;
import io.dcloud.streamdownload.utils.StreamAppDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest extends StreamFixture {

	@Test public void downloadsAppOnceAndReportsMissingOrBrokenPackage() throws Exception {
		write(srv + "/apps/A.wgt", zip("manifest.json", "{\"id\":\"A\"}", "index.html", "hi"));
		write(srv + "/apps/C.wgt", "not a zip");
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		DownloadService svc = Robolectric.buildService(DownloadService.class).create().get();
		// After this, any bind to this component receives the created service's binder, so the
		// manager talks to svc.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(ctx, DownloadService.class), svc.onBind(null));
		final List<String> got = new ArrayList<>();
		StreamAppDownloadManager m = StreamAppDownloadManager.getInstance();
		StreamAppDownloadManager.DownloadCallback cb = (id, code, type, path) -> got.add(id + "," + code + "," + type + "," + path);
		try {
			m.downloadAppByID("A", act, cb);
			waitFor(() -> got.size() == 1);
			// Success is reported as code 0 and type 1, with the app root directory as the path.
			assertEquals("A,0,1," + StorageUtils.getAppRootDirectory("A"), got.get(0));
			assertEquals("hi", read(AppidUtils.getWWWFilePathByAppid("A") + "/index.html"));
			m.downloadAppByID("B", act, cb); // not on the server: status 3
			waitFor(() -> got.size() == 2);
			// On failure the code is the HTTP status and the path slot carries the error text. The
			// partly written install.wgt is removed.
			assertEquals("B,404,1,应用资源下载失败！", got.get(1));
			assertFalse(new File(AppidUtils.getAppFilePathByAppid("B") + "/install.wgt").exists());
			m.downloadAppByID("C", act, cb); // unzip fails: its own code, not B's
			waitFor(() -> got.size() == 3);
			// A package that cannot be unzipped reports EC_UNZIP instead of the previous 404. Both
			// www and install.wgt are removed.
			assertEquals("C," + TestUtil.PointTime.EC_UNZIP + ",1,应用资源下载失败！", got.get(2));
			assertFalse(new File(AppidUtils.getWWWFilePathByAppid("C")).exists());
			assertFalse(new File(AppidUtils.getAppFilePathByAppid("C") + "/install.wgt").exists());
			// The package is deleted from the server, so a matching callback can only come from
			// the app already installed.
			new File(srv, "apps/A.wgt").delete(); // a complete app is not fetched again
			m.downloadAppByID("A", act, cb);
			waitFor(() -> got.size() == 4);
			assertEquals(got.get(0), got.get(3));
			assertEquals("", TestUtil.PointTime.getErrorInfoString()); // C's error is not A's
		} finally {
			// Unregistering in finally keeps the singleton from carrying this test's state into
			// other tests.
			m.unregManager();
		}
	}

	@Test public void silentPreloadMakesShortcutFromBackupIconThatOpensTheApp() throws Exception {
		// The package sits only under main/, while the icon sits only at the backup root. This way
		// the icon can only come from the backup host.
		System.setProperty("streamapp.server", base + "main/");
		System.setProperty("streamapp.server.backup", base);
		write(srv + "/main/apps/P.wgt", zip("manifest.json", "{\"id\":\"P\",\"name\":\"Pre\"}"));
		write(srv + "/icons/P.png", png());
		ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.qihoo.appstore");
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy(); // 以本测试的缓存目录重新启动
		Intent start = new Intent(ctx, DownloadService.class).putExtra("mode", "silent").putExtra("appid", "P");
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
		waitFor(() -> ShortCutUtil.hasShortcut(ctx, "Pre"));
		// Silent mode records "silent" as PLAUNCHTYPE in the "pdr" bundle.
		assertEquals("silent", PlatformUtil.getOrCreateBundle("pdr").getString("PLAUNCHTYPE", null));
		ShortcutInfo sc = ctx.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0);
		// Opening the shortcut's intent starts WebAppActivity for P, finishes the fake activity
		// and records P as running.
		Activity fake = Robolectric.buildActivity(StreamAppListFakeActivity.class, sc.getIntent()).create().get();
		Intent opened = shadowOf(fake).getNextStartedActivity();
		assertEquals("io.dcloud.WebAppActivity", opened.getComponent().getClassName());
		assertEquals("P", opened.getStringExtra("appid"));
		assertTrue(fake.isFinishing());
		assertTrue(AppActivityMgr.getInstance(ctx).getRunningAppId().contains("P"));
		// the icon is kept on disc under the address it came from (the backup host)
		assertTrue(ImageLoader.getInstance().getDiscCache().get(StringConst.changeHost(StorageUtils.getAppIconUri(fake, "P"))).exists());
	}

	/**
	 * Builds a valid 8 by 8 black RGB PNG with ImageIO, for the icon download.
	 */
	static byte[] png() throws Exception {
		java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", bos);
		return bos.toByteArray();
	}
}
