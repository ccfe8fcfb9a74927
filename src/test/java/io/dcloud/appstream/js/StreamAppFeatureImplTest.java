/*
 * Robolectric tests of StreamAppFeatureImpl's script-facing calls: opening another stream app,
 * restoring launch state, removing and preloading apps, routing free-traffic calls to a module,
 * and reporting activation to a local StreamServer. A Page object serves both as the calling
 * webview and as its app "me". setUp wires the feature to an AbsMgr that records the arguments of
 * AppMgr event 20 and answers with the accept field, which decides whether the feature starts the
 * app itself or leaves that to the manager.
 */
package io.dcloud.appstream.js;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.OpenStreamAppTransferActivity;
import io.dcloud.appstream.StreamApp_SortMap;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.DHInterface.*;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.streamserver.StreamServer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamAppFeatureImplTest {
	/**
	 * Relative paths resolve against obtainFullUrl, so "i.png" becomes /apps/me/www/i.png; intent
	 * is the launch intent that setRestoreState rewrites.
	 */
	static class Page implements IWebview, IApp {
		Activity act;
		Intent intent = new Intent();
		Page(Activity a) { act = a; }
		public IApp obtainApp() { return this; }
		public String obtainFullUrl() { return "file:///apps/me/www/index.html"; }
		public Context getContext() { return act; }
		public Activity getActivity() { return act; }
		public void executeScript(String s) {}
		public boolean isStreamApp() { return true; }
		public String convert2AbsFullPath(String b, String p) { return URI.create(b).resolve(p).getPath(); }
		public String obtainAppId() { return "me"; }
		public Intent obtainWebAppIntent() { return intent; }
		public String obtainAppVersionName() { return "1.0"; }
	}

	/**
	 * Free-traffic module loaded by class name in freeTrafficCallsReachModule; calls records each
	 * forwarded call in order, and freetrafficIsValid always answers false.
	 */
	public static class Module extends BaseTrafficFree {
		static List<String> calls = new ArrayList<String>();
		public void checkTrafficFreeInterface() { calls.add("check"); }
		public void freetrafficRequest(IWebview w, JSONArray a) { calls.add("request"); }
		public void freetrafficBind(IWebview w, JSONArray a) { calls.add("bind"); }
		public void freetrafficRelease(IWebview w, JSONArray a) { calls.add("release"); }
		public void freetrafficInfo(IWebview w, JSONArray a) { calls.add("info"); }
		public boolean freetrafficIsValid(IWebview w, JSONArray a) { return false; }
	}

	StreamAppFeatureImpl feature = new StreamAppFeatureImpl();
	/**
	 * Arguments of the last AppMgr event 20, checked by the open tests.
	 */
	Object[] asked;
	/**
	 * Returned for every manager event; true makes open leave the launch to the manager.
	 */
	boolean accept;
	Activity act;
	Page page;

	@Before
	public void setUp() {
		DeviceInfo.initPath(RuntimeEnvironment.getApplication());
		act = Robolectric.buildActivity(Activity.class).setup().get();
		page = new Page(act);
		feature.init(new AbsMgr() {
			public Object processEvent(IMgr.MgrType t, int e, Object a) {
				if (t == IMgr.MgrType.AppMgr && e == 20) asked = (Object[]) a;
				return accept;
			}
		}, null);
	}

	/**
	 * Wraps one JSON value in an array, the argument shape the feature calls take.
	 */
	static JSONArray arg(String json) throws Exception {
		return new JSONArray("[" + json + "]");
	}

	/**
	 * Returns the Activity this call started from the calling screen, or null when none was
	 * started.
	 */
	Intent open(String json) throws Exception {
		feature.open(page, arg(json));
		return shadowOf(page.act).getNextStartedActivity();
	}

	@Test
	public void openBuildsIntentAsksManagerAndStartsIt() throws Exception {
		Intent i = open("{appid:'A',title:'T',icon:'i.png',extras:'e',direct_page:'d.html',appmode:'TEST',styles:{launch_path:'p.html'}}");
		// Argument 0 is the calling Activity and argument 2 the target appid.
		assertEquals("A", asked[2]);
		assertSame(act, asked[0]);
		assertEquals("io.dcloud.WebAppActivity", i.getComponent().getClassName());
		assertEquals("A", i.getStringExtra("appid"));
		assertEquals("T", i.getStringExtra("__name__"));
		// The icon is resolved against the calling page's URL.
		assertEquals("/apps/me/www/i.png", i.getStringExtra("app_icon"));
		assertEquals("e", i.getStringExtra("__extras__"));
		assertEquals("d.html", i.getStringExtra("direct_page"));
		// Without a splash option the mode is auto; the launcher defaults to stream, and from
		// defaults to the calling appid.
		assertEquals("auto", i.getStringExtra("__splash_mode__"));
		assertEquals("stream", i.getStringExtra("__launcher__"));
		assertEquals("me", i.getStringExtra("from"));
		// appmode TEST sets __am.
		assertTrue(i.getBooleanExtra("__am", false));
		assertEquals("p.html", i.getStringExtra("__launch_path__"));
		// styles is passed on whole as JSON, and its launch_path is also passed on its own.
		assertEquals("{\"launch_path\":\"p.html\"}", i.getStringExtra("__from_stream_open_style__"));
	}

	@Test
	public void openFallbacks() throws Exception {
		// The launcher text is URL-encoded, with the space becoming +, and is used for from as
		// well.
		Intent i = open("{appid:'A',splash:'default',launcher:'a b'}");
		assertEquals("default", i.getStringExtra("__splash_mode__"));
		assertEquals("a+b", i.getStringExtra("__launcher__"));
		assertEquals("a+b", i.getStringExtra("from"));
		assertFalse(i.getBooleanExtra("__am", true));
		// Only default is kept as a splash mode; any other value falls back to auto.
		assertEquals("auto", open("{appid:'A',splash:'other'}").getStringExtra("__splash_mode__"));
		// While the test_open.flag file exists, __am is set unless appmode asks for normal.
		File flag = new File(StringConst.STREAMAPP_KEY_ROOTPATH + "test_open.flag");
		flag.createNewFile();
		try {
			assertTrue(open("{appid:'A'}").getBooleanExtra("__am", false));
			assertFalse(open("{appid:'A',appmode:'normal'}").getBooleanExtra("__am", true));
		} finally {
			flag.delete();
		}
	}

	@Test
	public void openFromMultiProcessScreenGoesThroughTransfer() throws Exception {
		// A call from a MultiProcessBaseActivity goes through OpenStreamAppTransferActivity, which
		// starts the real target and then finishes.
		page.act = Robolectric.buildActivity(MultiProcessBaseActivity.class).setup().get();
		Intent i = open("{appid:'A'}");
		assertEquals(OpenStreamAppTransferActivity.class.getName(), i.getComponent().getClassName());
		Activity transfer = Robolectric.buildActivity(OpenStreamAppTransferActivity.class, i).setup().get();
		Intent next = shadowOf(transfer).getNextStartedActivity();
		assertEquals("io.dcloud.WebAppActivity", next.getComponent().getClassName());
		assertEquals("A", next.getStringExtra("appid"));
		assertTrue(transfer.isFinishing());
	}

	@Test
	public void openLeftToManagerAndAppOpenListenerFiresOnce() throws Exception {
		// Reads the private listener list so registrations can be counted.
		Field f = FeatureMessageDispatcher.class.getDeclaredField("sListeners");
		f.setAccessible(true);
		List<?> listeners = (List<?>) f.get(null);
		// Dispatched once before counting, so n is what remains after any earlier app_open for A.
		FeatureMessageDispatcher.dispatch("app_open", "A");
		int n = listeners.size();
		accept = true;
		// With accept true nothing is started, and one listener is registered for the app's
		// opening.
		assertNull(open("{appid:'A'}"));
		assertEquals(n + 1, listeners.size());
		FeatureMessageDispatcher.dispatch("app_open", "A");
		// Dispatching app_open for A removes that listener, so it fires only once.
		assertEquals(n, listeners.size());
	}

	@Test
	public void setRestoreStateRewritesLaunchIntent() throws Exception {
		Intent i = page.intent.putExtra("appid", "me").putExtra("__extras__", "old").putExtra("direct_page", "d")
				.putExtra("__launch_path__", "x").putExtra("__splash_mode__", "auto");
		// Empty extras becomes ""; styles without launch_path drops __launch_path__; splashscreen
		// maps to the autoclose and timeout extras; no splash removes the mode; direct_page is
		// removed as well.
		feature.setRestoreState(page, arg("{styles:{a:1},extras:'',splashscreen:{autoclose:false,timeout:5}}"));
		assertFalse(i.hasExtra("__launch_path__"));
		assertEquals("{\"a\":1}", i.getStringExtra("__from_stream_open_style__"));
		assertFalse(i.hasExtra("direct_page"));
		assertEquals("", i.getStringExtra("__extras__"));
		assertFalse(i.getBooleanExtra("__from_stream_open_autoclose__", true));
		assertEquals(5, i.getIntExtra("__from_stream_open_timeout__", 0));
		assertFalse(i.hasExtra("__splash_mode__"));
		// A second call keeps any splash value as given and takes launch_path from styles, while
		// the extras not passed stay "".
		feature.setRestoreState(page, arg("{splash:'odd',styles:{launch_path:'n.html'}}"));
		assertEquals("odd", i.getStringExtra("__splash_mode__"));
		assertEquals("n.html", i.getStringExtra("__launch_path__"));
		assertEquals("", i.getStringExtra("__extras__"));
	}

	@Test
	public void removeDropsInstalledAppFolderAndData() throws Exception {
		// R is installed in the shared sort map, on disk and in the pdr apps list, so remove has
		// all three to clear.
		StreamApp_SortMap map = StreamAppManager.getInstance().getSortMap();
		AppInfoNode node = new AppInfoNode();
		node.nInstallState = 1;
		map.sortInsert("R", node);
		map.sortInstalldeData("R", node, StreamApp_SortMap.ADD_2_INSTALLED_LIST_TYPE_INSTALL);
		File www = new File(BaseInfo.sCacheFsAppsPath + "R/www");
		www.mkdirs();
		SharedPreferences pdr = PlatformUtil.getOrCreateBundle("pdr");
		pdr.edit().putString("apps", "me|R").putString("test_runingR", "true").commit();
		// An empty id and one that climbs out of the apps folder are expected to be refused.
		feature.remove(page, new JSONArray("['']"));
		feature.remove(page, new JSONArray("['../apps']"));
		assertTrue(www.exists()); // bad ids delete nothing
		// A valid id clears the installed entry, resets nInstallState, deletes the app folder,
		// drops R from the "|"-separated apps list and removes its test flag.
		feature.remove(page, new JSONArray("['R']"));
		assertNull(map.getInstalledByAppid("R"));
		assertEquals(0, node.nInstallState);
		assertFalse(www.getParentFile().exists());
		assertEquals("me", pdr.getString("apps", null));
		assertFalse(pdr.contains("test_runingR"));
	}

	/**
	 * Creates the parent folders and writes an empty JSON object.
	 */
	static void write(String path) throws Exception {
		new File(path).getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(path)) { w.write("{}"); }
	}

	Intent preload(String appid) throws Exception {
		feature.preload(page, new JSONArray().put(appid));
		// Returns the service the preload started, or null when none was started.
		return shadowOf(act).getNextStartedService();
	}

	@Test
	public void preloadRefusals() throws Exception {
		// P already has a manifest in the cache apps folder, so preloading it is expected to do
		// nothing.
		write(BaseInfo.sCacheFsAppsPath + "P/www/manifest.json");
		// Blank ids, the calling app's own id, path-like ids and an app already present all start
		// no service.
		for (String id : new String[]{"", " ", "me", "../x", "..", "P"}) {
			assertNull(id, preload(id));
		}
	}

	@Test
	public void preloadMigratesOlderInstallOrDownloadsSilently() throws Exception {
		// An app in the base apps folder with a completion flag is copied into the cache folder
		// with its manifest, flag and appstream.json, instead of being downloaded.
		String old = BaseInfo.sBaseFsAppsPath + "O/";
		write(old + "www/manifest.json");
		write(old + "appstream.json");
		new File(old + "flag_complete.flag").createNewFile();
		preload("O");
		assertTrue(new File(BaseInfo.sCacheFsAppsPath + "O/www/manifest.json").length() > 0);
		assertTrue(new File(BaseInfo.sCacheFsAppsPath + "O/flag_complete.flag").exists());
		assertTrue(new File(BaseInfo.sCacheFsAppsPath + "O/appstream.json").exists());
		write(BaseInfo.sBaseFsAppsPath + "N/www/manifest.json");   // no completion flag: not migrated
		// Without the flag nothing is copied, and a silent DownloadService start is requested for
		// N.
		Intent s = preload("N");
		assertFalse(new File(BaseInfo.sCacheFsAppsPath + "N").exists());
		assertEquals("io.dcloud.streamdownload.DownloadService", s.getComponent().getClassName());
		assertEquals("silent", s.getStringExtra("mode"));
		assertEquals("N", s.getStringExtra("appid"));
	}

	@Test
	public void freeTrafficCallsReachModule() throws Exception {
		// With no module registered, bind leaves the holder empty and freetrafficIsValid answers
		// true.
		TrafficHolder.getInstance().setBaseTrafficFree(null);
		JSONArray a = new JSONArray();
		feature.freetrafficBind(page, a);
		assertNull(TrafficHolder.getInstance().getBaseTrafficFree());
		assertTrue(feature.freetrafficIsValid(page, a));
		feature = new StreamAppFeatureImpl();
		// init receives the module class name, and after that check is the first call the module
		// records.
		feature.init(null, new String[]{Module.class.getName()});
		feature.onStart(act, null, null);
		feature.freetrafficRequest(page, a);
		// Request and release reach the module without registering it in TrafficHolder.
		feature.freetrafficRelease(page, a);
		assertNull(TrafficHolder.getInstance().getBaseTrafficFree());
		// Bind registers the loaded module, and info registers it again after it has been cleared.
		feature.freetrafficBind(page, a);
		assertSame(feature.loadModules().get(0), TrafficHolder.getInstance().getBaseTrafficFree());
		TrafficHolder.getInstance().setBaseTrafficFree(null);
		feature.freetrafficInfo(page, a);
		assertNotNull(TrafficHolder.getInstance().getBaseTrafficFree());
		// Once a module is registered, validity comes from the module, which answers false.
		assertFalse(feature.freetrafficIsValid(page, a));
		assertEquals("[check, request, release, bind, info]", Module.calls.toString());
	}

	@Test
	public void activateReportsToServer() throws Exception {
		StreamServer server = new StreamServer(Files.createTempDirectory("srv").toFile(), 0);
		server.start();
		// The streamapp.server system property points the activation report at this server's
		// baseUrl.
		System.setProperty("streamapp.server", server.baseUrl());
		try {
			feature.activate(page, new JSONArray());
			// Polled every 50 ms for up to 100 rounds, since the report may arrive after activate
			// returns.
			for (int n = 0; n < 100 && server.reports().isEmpty(); n++) Thread.sleep(50);
			String r = server.reports().get(0);
			assertTrue(r, r.startsWith("collect/startup?appid=me&"));
			// The report is expected to start with the calling appid, to include s=8, and to end
			// with the app version.
			assertTrue(r, r.contains("&s=8&") && r.endsWith("&v=1.0"));
			Thread.sleep(200);
		} finally {
			server.stop();
		}
	}
}
