package io.dcloud.streamdownload.utils;

import static io.dcloud.common.util.TestUtil.STREAM_APP_POINT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.TestUtil.PointTime;
import io.dcloud.streamserver.StreamServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommitPointDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Context ctx;
	StreamServer server;
	List<String> reports;
	SharedPreferences sp;

	@Before public void setUp() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		DeviceInfo.initPath(ctx);
		PointTime.mEc = PointTime.mEt = 0;
		new File(BaseInfo.sCacheFsAppsPath + "A").mkdirs();
		server = new StreamServer(tmp.getRoot(), 0);
		server.start();
		reports = server.reports();
		System.setProperty("streamapp.server", server.baseUrl());
		sp = ctx.getSharedPreferences("point_time_A", 0);
	}

	@After public void tearDown() {
		server.stop();
		System.clearProperty("streamapp.server");
	}

	static void await(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++) Thread.sleep(50);
		assertTrue(c.call());
	}

	@Test public void reportsReachServerWithTheirQuery() throws Exception {
		PointTime.point(STREAM_APP_POINT, "load");
		PointTime.point(TestUtil.START_STREAM_APP_RETRY, "retry");
		TestUtil.PointTimeExt.point("A", "w");
		CommitPointData.commit(ctx, "A", 2, 1, "&x=1");
		await(() -> reports.size() == 1 && !PointTime.hasPointTime(STREAM_APP_POINT));
		assertTrue(reports.get(0), reports.get(0).matches("collect/startup\\?appid=A&imei=[^&]*&s=2&bv=1\\.0&md=[^&]+"
				+ "&t=load%3A\\d+&d=\\d+&r=1&c=1&net=\\d&de=\\d+&wt=w:\\d+&x=1"));
		assertFalse(PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY));

		sp.edit().putString("old", "&z").commit();
		CommitPointData.commit(ctx, "A", "p5", "old", 5, "&e0=1", "&e=2");
		await(() -> reports.size() == 2 && !sp.contains("old"));
		assertTrue(reports.get(1), reports.get(1).matches(".*&s=5&.*&e0=1&e=2&wt=w:\\d+"));
		assertEquals("p5", sp.getString("status", null));

		TestUtil.PointTime.commitActivate(() -> ctx, "A", "1.0");
		await(() -> reports.size() == 3);
		assertTrue(reports.get(2), reports.get(2).matches(".*&s=8&.*&de=\\d+&net=\\d&v=1.0"));
	}

	@Test public void failedReportsAreKeptUntilOneArrives() throws Exception {
		System.setProperty("streamapp.server", "http://127.0.0.1:1/");
		PointTime.mEc = 20;
		CommitPointData.commit(ctx, "A", 1, 0, "&x=1");
		CommitPointData.commit(ctx, "A", 2, 3, "&x=2");
		CommitPointData.commit(ctx, "A", "p", null, 6, "", "&y=1");
		await(() -> sp.contains("in_app_commit_data") && sp.contains("point_data") && sp.contains("p"));
		assertEquals("&ec=20&et=0", sp.getString("in_app_commit_data", null));
		assertEquals("installed", sp.getString("status", null));
		assertEquals("&c=3&ec=20&et=0", sp.getString("point_data", null));
		assertEquals("&y=1&ec=20&et=0", sp.getString("p", null));

		System.setProperty("streamapp.server", server.baseUrl());
		PointTime.mEc = 0;
		CommitPointData.commit(ctx, "A", 1, 0, "&x=1");
		CommitPointData.commit(ctx, "A", 2, 3, "&x=2");
		CommitPointData.commit(ctx, "A", "p", null, 6, "", "&y=1");
		await(() -> reports.size() == 3 && !sp.contains("in_app_commit_data") && !sp.contains("point_data") && !sp.contains("p"));
	}

	@Test public void nothingSentForUnknownAppOrWithStatisticsOff() throws Exception {
		CommitPointData.commit(ctx, "B", 2, 0, "&x=1");
		CommitPointData.commit(ctx, "B", "p", null, 6, "", "&y=1");
		CommitPointData.commit(ctx, "A", 2, 0, "");
		shadowOf(ctx.getPackageManager()).removeActivity(new ComponentName(ctx, "io.dcloud.appstream.StreamAppMainActivity"));
		CommitPointData.commit(ctx, "A", 2, 0, "&x=1");
		CommitPointData.commit(ctx, "A", "p", null, 6, "", "&y=1");
		CommitPointData.commitActivate(ctx, "A", "1");
		Thread.sleep(1000);
		assertTrue(reports.toString(), reports.isEmpty());
	}
}
