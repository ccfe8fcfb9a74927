/*
 * Robolectric tests of StreamApp_Updataer's update check, driven through the static updataHandle
 * that a StreamAppMainActivity sets up. Each check feeds in a JSON reply built by upd, drains the
 * main looper and reads back the latest AlertDialog. The tests then press its buttons and inspect
 * the queued DownloadManager request, the installer Intent started once the download completes,
 * and the values a newly built updater reads back.
 */
package io.dcloud.appstream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StreamAppUpdateTest {
	/**
	 * status 1 offers an update and 0 reports none; the apk file name carries the version, which
	 * the request destination and the installer path are checked against.
	 */
	static String upd(int status, String version) {
		return "{\"status\":" + status + ",\"url\":\"http://127.0.0.1:1/dl/streamapp-" + version
				+ ".apk\",\"desc\":\"新功能\",\"version\":\"" + version + "\",\"version_code\":20}";
	}

	StreamAppMainActivity act;
	ShadowApplication app;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	AlertDialog check(String json, int type) {
		// Reset so that a null result means this check showed no dialog, rather than returning one
		// from earlier.
		ShadowAlertDialog.reset();
		StreamApp_Updataer.updataHandle.CheckStreamPlatformUpdata(json, act, type);
		// The main looper is drained so that work the check queued there has run before the dialog
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	long download() {
		// Accepts the 2.0 offer and returns the DownloadManager id the updater recorded.
		click(check(upd(1, "2.0"), 0), AlertDialog.BUTTON_POSITIVE);
		return StreamApp_Updataer.updataHandle.mDownloadTaskId;
	}

	/**
	 * Expects an APK view Intent on a content URI with the expected authority and read permission
	 * granted, pointing at the 2.0 file.
	 */
	void assertInstaller(Intent i) {
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("application/vnd.android.package-archive", i.getType());
		assertEquals("content", i.getData().getScheme());
		assertEquals("io.dcloud.file", i.getData().getAuthority());
		assertTrue(i.getData().getPath().endsWith("/streamapp-2.0.apk"));
		assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void newVersionShowsDialogAndQueuesDownload() {
		StreamApp_Updataer u = StreamApp_Updataer.updataHandle;
		// The check below runs on u, which is no longer updataHandle, yet the test expects the
		// download id on the new updataHandle.
		Robolectric.buildActivity(StreamAppMainActivity.class).setup(); // 另一界面的 updater 成为 updataHandle
		u.CheckStreamPlatformUpdata(upd(1, "2.0"), act, 0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The offered version is also expected in the first view of the activity's content.
		TextView tv = (TextView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(tv.getText().toString().contains("2.0"));
		assertEquals("更新", shadowOf(d).getTitle().toString());
		assertEquals("新功能", shadowOf(d).getMessage().toString());
		click(d, AlertDialog.BUTTON_POSITIVE);
		DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = StreamApp_Updataer.updataHandle.mDownloadTaskId;
		DownloadManager.Request r = shadowOf(dm).getRequest(id);
		assertEquals("流应用 2.0", shadowOf(r).getTitle().toString());
		assertEquals("streamapp-2.0.apk", shadowOf(r).getDestination().getLastPathSegment());
		// A freshly built updater is expected to read back 2.0 as the version being updated to.
		assertEquals("2.0", new StreamApp_Updataer(act).mCurrentUpdVersion);
	}

	@Test
	public void upToDateToastOnlyOnManualCheck() {
		// An automatic check (UPDATE_TYPE_0) that finds nothing new stays silent, while a manual
		// one (UPDATE_TYPE_1) shows a toast.
		assertNull(check(upd(0, "1.0"), StreamApp_Updataer.UPDATE_TYPE_0));
		assertEquals(0, ShadowToast.shownToastCount());
		assertNull(check(upd(0, "1.0"), StreamApp_Updataer.UPDATE_TYPE_1));
		assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadCompleteStartsInstaller() {
		long id = download();
		// A completion broadcast for a different id must not start the installer.
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 7));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(app.getNextStartedActivity());
		act.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertInstaller(app.getNextStartedActivity());
		// 自动检查到已安装的版本：不提示；手动检查仍提示
		assertNull(check(upd(1, "2.0"), StreamApp_Updataer.UPDATE_TYPE_0));
		assertNotNull(check(upd(1, "2.0"), StreamApp_Updataer.UPDATE_TYPE_1));
	}

	@Test
	public void startInstallsDownloadedApkOnceAndConfigKeepsValues() {
		// Pressing neutral on the 1.5 offer is expected to store 1.5 as the last cancelled
		// version.
		click(check(upd(1, "1.5"), 0), AlertDialog.BUTTON_NEUTRAL);
		long id = download();
		// A new screen started after the download is recorded launches the installer for it.
		Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		assertInstaller(app.getNextStartedActivity());
		StreamApp_Updataer u = new StreamApp_Updataer(act);
		assertEquals("1.5", u.mnLastCancleVersion);
		assertEquals("2.0", u.mCurrentUpdVersion);
		assertEquals(id, u.mDownloadTaskId);
		assertEquals("2.0", u.mLastInstallVersion);
		// A second start finds 2.0 already handed to the installer and starts nothing.
		Robolectric.buildActivity(StreamAppMainActivity.class).setup();
		assertNull(app.getNextStartedActivity());
	}
}
