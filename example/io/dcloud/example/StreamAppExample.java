/*
 * Runs as a Robolectric test that starts a local StreamServer in a temporary folder, publishes its
 * base URL in the system property streamapp.server, builds the main activity, and then drives
 * StreamAppFeatureImpl the way the web runtime would, printing what each call produced. One Page
 * object stands for both the calling webview and its app, so every call sees appid "caller" and
 * the same Intent. The feature is initialized and started before any feature call, then open,
 * setRestoreState, remove, preload, the free-traffic calls and activate run in that order, and the
 * server is stopped in finally even if a step throws.
 */
package io.dcloud.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.dcloud.appstream.AppInfoNode;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.appstream.js.BaseTrafficFree;
import io.dcloud.appstream.js.StreamAppFeatureImpl;
import io.dcloud.appstream.js.TrafficHolder;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamserver.StreamServer;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.nio.file.Files;
import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example of the README's start command (mvn -q test -Dtest=StreamAppExample): launches the main screen
 * in Robolectric, then plays the web runtime for the stream feature (its manager, its module, a page of a
 * stream app "caller") and prints what each call did.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamAppExample {

	/** A page of the calling stream app, as the web runtime hands it to the feature. */
	static class Page implements IWebview, IApp {
		final Activity activity;
		/**
		 * A single Intent instance is returned by obtainWebAppIntent, so whatever a call stores in
		 * it stays visible; the setRestoreState line prints this field after the call.
		 */
		final Intent intent = new Intent().putExtra("appid", "caller");
		Page(Activity activity) { this.activity = activity; }
		public IApp obtainApp() { return this; }
		public String obtainFullUrl() { return "file://" + BaseInfo.sCacheFsAppsPath + "caller/www/index.html"; }
		public Context getContext() { return activity; }
		public Activity getActivity() { return activity; }
		/**
		 * Scripts the feature sends to the page are printed, not run.
		 */
		public void executeScript(String script) { System.out.println("  script: " + script); }
		public boolean isStreamApp() { return true; }
		public String convert2AbsFullPath(String base, String path) { return URI.create(base).resolve(path).getPath(); }
		public String obtainAppId() { return "caller"; }
		public Intent obtainWebAppIntent() { return intent; }
		public String obtainAppVersionName() { return "1.0"; }
	}

	@Test
	public void run() throws Exception {
		StreamServer server = new StreamServer(Files.createTempDirectory("streamserver").toFile(), 0);
		server.start();
		// Set before the main activity is built and the feature is created, so everything after
		// this line can read the running server's address.
		System.setProperty("streamapp.server", server.baseUrl());
		try {
			// setup() drives the activity through create, start and resume, so
			// StreamAppMainActivity.onCreate runs its startup here.
			Activity main = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
			System.out.println("main screen: " + main.getClass().getName() + ", server " + server.baseUrl());
			StreamAppFeatureImpl feature = new StreamAppFeatureImpl();
			feature.init(new AbsMgr() {
				public Object processEvent(IMgr.MgrType type, int event, Object args) {
					System.out.println("  manager: processEvent(" + type + ", " + event + ") -> false (the feature starts it)");
					return false;
				}
			}, new String[]{BaseTrafficFree.class.getName()});
			// onStart runs before the Page is created and before any feature call.
			feature.onStart(main, null, null);
			Page page = new Page(main);

			System.out.println("open:");
			feature.open(page, new JSONArray("[{appid:'A1',title:'Demo',icon:'img/a.png',extras:'{\"k\":1}',splash:'bogus',styles:{launch_path:'b.html'}}]"));
			// getNextStartedActivity hands back and removes the next recorded start, or null,
			// which describe prints as "nothing".
			System.out.println("  started " + describe(shadowOf(main).getNextStartedActivity()));

			feature.setRestoreState(page, new JSONArray("[{styles:{launch_path:'c.html'},extras:'x=1',splashscreen:{autoclose:false,timeout:3},splash:'default'}]"));
			System.out.println("setRestoreState: " + describe(page.intent));

			// A2 is registered as installed with a fresh AppInfoNode and given a www folder, so
			// remove has both a list entry and a folder to act on; the count and folder are
			// printed before and after.
			StreamAppManager.getInstance().getSortMap().sortInstalldeData("A2", new AppInfoNode(), "install");
			File a2 = new File(BaseInfo.sCacheFsAppsPath + "A2/www");
			a2.mkdirs();
			System.out.print("remove A2: installed apps " + StreamAppManager.getInstance().getSortMap().installedLenght() + ", folder exists " + a2.exists());
			feature.remove(page, new JSONArray("['A2']"));
			// Checks the parent of www, the A2 folder itself.
			System.out.println(" -> installed apps " + StreamAppManager.getInstance().getSortMap().installedLenght()
					+ ", folder exists " + a2.getParentFile().exists());

			// A3 is laid out under sBaseFsAppsPath with a manifest and flag_complete.flag; the
			// print after preload checks whether the manifest now exists under sCacheFsAppsPath.
			File old = new File(BaseInfo.sBaseFsAppsPath + "A3/www/manifest.json");
			old.getParentFile().mkdirs();
			try (FileWriter w = new FileWriter(old)) { w.write("{\"id\":\"A3\"}"); }
			new File(BaseInfo.sBaseFsAppsPath + "A3/flag_complete.flag").createNewFile();
			feature.preload(page, new JSONArray("['A3']"));
			System.out.println("preload A3 (older install): migrated " + new File(BaseInfo.sCacheFsAppsPath + "A3/www/manifest.json").exists()
					+ ", started " + describe(shadowOf(main).getNextStartedService()));
			feature.preload(page, new JSONArray("['A4']"));
			System.out.println("preload A4: started " + describe(shadowOf(main).getNextStartedService()));
			// An appid that is a relative path, to show what preload starts for it.
			feature.preload(page, new JSONArray("['../x']"));
			System.out.println("preload ../x: started " + describe(shadowOf(main).getNextStartedService()));

			// The free-traffic calls get empty arguments and run in the order request, bind, info,
			// release; init registered BaseTrafficFree as the module.
			feature.freetrafficRequest(page, new JSONArray());
			feature.freetrafficBind(page, new JSONArray());
			feature.freetrafficInfo(page, new JSONArray());
			feature.freetrafficRelease(page, new JSONArray());
			System.out.println("free traffic: held module " + TrafficHolder.getInstance().getBaseTrafficFree()
					+ ", valid " + feature.freetrafficIsValid(page, new JSONArray()));

			feature.activate(page, new JSONArray());
			// Polls up to 100 times at 50 ms (about 5 seconds), ending early once the server has a
			// report.
			for (int i = 0; i < 100 && server.reports().isEmpty(); i++) {
				Thread.sleep(50);
			}
			System.out.println("activate: server received " + server.reports());
			Thread.sleep(200);
		} finally {
			// Runs whether or not a step above threw, so the server does not outlive the test.
			server.stop();
		}
	}

	/**
	 * Returns "nothing" for null, else the component's short class name (or "intent" when there is
	 * none) followed by the extras as key=value; the TreeSet sorts the keys so {b=2, a=1} always
	 * prints as "a=1 b=2".
	 */
	static String describe(Intent intent) {
		if (intent == null) {
			return "nothing";
		}
		StringBuilder sb = new StringBuilder(intent.getComponent() == null ? "intent" : intent.getComponent().getShortClassName());
		if (intent.getExtras() != null) {
			for (String key : new TreeSet<String>(intent.getExtras().keySet())) {
				sb.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
		}
		return sb.toString();
	}
}
