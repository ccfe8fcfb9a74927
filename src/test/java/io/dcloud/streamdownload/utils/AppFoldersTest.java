package io.dcloud.streamdownload.utils;

import static io.dcloud.streamdownload.utils.AppidUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;


import io.dcloud.appstream.util.MatcherUtil;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFoldersTest {
	Context ctx;
	String apps;

	@Before public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		DeviceInfo.initPath(ctx);
		apps = BaseInfo.sCacheFsAppsPath;
	}

	@Test public void appidPaths() {
		assertEquals(apps + "A", getAppFilePathByAppid("A"));
		assertEquals(apps + "A/www/i.html", getFilePath("i.html", "A"));
		assertEquals(apps + "A/www/a/b.html", getFilePathByUrl("http://h/x/www/a/b.html?x=1", "A"));
		assertEquals("", getFilePathByUrl("http://h/a.html", "A"));
		assertEquals("A1", getAppidByFilepath("/x/apps/A1/www/i.html"));
		assertNull(getAppidByFilepath("/x/apps/A1/i.html"));
	}

	@Test public void clearDataDropsTheAppsEntriesAndBundles() {
		SharedPreferences pdr = PlatformUtil.getOrCreateBundle("pdr");
		pdr.edit().putString("apps", "A|B|C").putString("B_appver", "1").putString("BLAUNCHTYPE", "x")
				.putString("test_runingB", "true").putString("B_created_shortcut", "1").commit();
		ctx.getSharedPreferences("point_time_B", 0).edit().putString("status", "installed").commit();
		clearData("B");
		assertEquals("A|C", pdr.getString("apps", null));
		assertEquals("[apps]", pdr.getAll().keySet().toString());
		assertTrue(ctx.getSharedPreferences("point_time_B", 0).getAll().isEmpty());
		clearData("A");
		assertEquals("C", pdr.getString("apps", null));
		clearData("C");
		assertEquals("", pdr.getString("apps", null));
	}

	@Test public void completeFlagRestZipAndDelete() throws Exception {
		String app = getAppFilePathByAppid("W");
		assertFalse(StorageUtils.checkDirResourceComplete(app, "W"));
		File zip = new File(BaseInfo.sBaseFsAppsPath + "W/wap2app__rest.zip");
		zip.getParentFile().mkdirs();
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip));
		zos.putNextEntry(new ZipEntry("index.html"));
		zos.write("hi".getBytes());
		zos.close();
		assertTrue(StorageUtils.checkDirResourceComplete(app, "W"));
		assertTrue(new File(app + "/www/index.html").isFile());
		assertFalse(zip.exists());
		assertTrue(StorageUtils.checkDirResourceComplete(app));
		assertTrue(StorageUtils.delete(new File(app)));
		assertFalse(new File(app).exists());
		assertFalse(StorageUtils.delete(new File(app)));
	}

	@Test public void splashAndIconFiles() throws Exception {
		File splash = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "splash/S.png");
		assertNull(StorageUtils.getAppSplashByAppid("S"));
		splash.getParentFile().mkdirs();
		splash.createNewFile();
		assertEquals(splash.getPath(), StorageUtils.getAppSplashByAppid("S"));
		StorageUtils.removeAppSplash("S");
		assertNull(StorageUtils.getAppSplashByAppid("S"));

		StorageUtils.initImageLoader(ctx);
		Activity act = Robolectric.buildActivity(Activity.class).get();
		int w = act.getResources().getDisplayMetrics().widthPixels;
		assertEquals(StringConst.STREAMAPP_KEY_BASESERVICEURL() + "icons/S.png?w=" + w, StorageUtils.getAppIconUri(act, "S"));
		File icon = new File(StorageUtils.getAppIconPath(act, "S"));
		icon.getParentFile().mkdirs();
		icon.createNewFile();
		StorageUtils.removeIconFile(act, "S");
		assertFalse(icon.exists());
	}

	@Test public void imeiAndPhoneNumbers() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("86001");
		assertEquals("86001", TelephonyUtil.getIMEI(ctx));
		assertEquals("", TelephonyUtil.getIMEI(null));
		assertTrue(MatcherUtil.isDigit("13800138000"));
		assertFalse(MatcherUtil.isDigit("1380013800a"));
		assertFalse(MatcherUtil.isDigit("1380013800"));
		assertFalse(MatcherUtil.isDigit(null));
	}
}
