/*
 * Tests RulesManager, a singleton that turns URLs and scanned codes into app ids and supplies the
 * search engine list. Before each test the singleton is released and fetched again, so no state
 * carries over from an earlier test. A test then takes one of two paths. In the first, it stamps
 * the three update-time preferences and calls initAll, so the rules come only from the bundled
 * assets. In the second, it writes rule JSON into a temporary folder, serves that folder with
 * StreamServer and puts its address in the "streamapp.server" property. Several tests release and
 * rebuild the manager so the same lookups also run against the cache files.
 */
package io.dcloud.appstream.rules;

import static org.junit.Assert.*;
import static io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import io.dcloud.appstream.rules.qrcode.bean.MatchListItemBean;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.rules.search.SearchEngineManager;
import io.dcloud.appstream.rules.search.bean.SearchData;
import io.dcloud.appstream.rules.url.Url2AppIdManager;
import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.common.util.FileUtil;
import io.dcloud.streamserver.StreamServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private SharedPreferences sp;
    private RulesManager rm;
    private StreamServer server;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // These are the same preferences that hold RulesManager's update-time stamps, so the test
        // can both set them and check them.
        sp = ctx.getSharedPreferences(RulesManager.RULES_SP, 0);
        RulesManager.getInstance(ctx).release(); // the singleton outlives a test
        rm = RulesManager.getInstance(ctx);
    }

    @After
    public void tearDown() {
        rm.release();
        // The server exists only when serve() ran. Clearing the property keeps later tests from
        // being pointed at a stopped server.
        if (server != null) {
            server.stop();
            System.clearProperty("streamapp.server");
        }
    }

    /** Lookups on the bundled assets: stamp the timers so that no check runs meanwhile. */
    private void assetsOnly() {
        long now = System.currentTimeMillis();
        sp.edit().putLong(RulesManager.REQUEST_UPDATE_TIME_QR_CODE, now).putLong(RulesManager.REQUEST_UPDATE_TIME_URL_2_APP_ID, now)
                .putLong(RulesManager.REQUEST_UPDATE_TIME_SEARCH_ENGINE, now).commit();
        // The stamps are committed first, so that initAll builds every manager from the assets
        // alone.
        rm.initAll();
    }

    /** Serves rules/NAME.json files (name, content pairs) from the stand-in. */
    private void serve(String... files) throws Exception {
        File dir = tmp.newFolder("rules");
        // The arguments are read in pairs. For example, serve("url", json) writes rules/url.json,
        // and "qrcode" and "search" follow the same pattern.
        for (int i = 0; i < files.length; i += 2) {
            Files.write(new File(dir, files[i] + ".json").toPath(), files[i + 1].getBytes("UTF-8"));
        }
        server = new StreamServer(tmp.getRoot(), 0);
        server.start();
        // The property is set only after start(), so baseUrl() returns an address that is already
        // listening.
        System.setProperty("streamapp.server", server.baseUrl());
    }

    @Test
    public void urlToAppId() {
        assetsOnly();
        assertEquals("ExampleNews", rm.getAppIdByUrl("https://www.example.com/news/1"));
        assertEquals("ExampleMobile", rm.getAppIdByUrl("http://wap.example.com/a"));
        // A '|' in the query string does not stop the match.
        assertEquals("ExampleMobile", rm.getAppIdByUrl("https://m.example.com/list?tags=red|blue"));
        assertEquals("ExampleShop", rm.getAppIdByUrl("http://shop.example.org/"));
        // the regex is anchored: the news path in the query does not count
        assertNull(rm.getAppIdByUrl("http://www.example.com/?r=http://www.example.com/news/"));
        // A host with an extra label before "m." matches no rule.
        assertNull(rm.getAppIdByUrl("http://a.m.example.com/"));
        // Only http and https addresses are mapped.
        assertNull(rm.getAppIdByUrl("ftp://m.example.com/"));
        assertNull(rm.getAppIdByUrl("http://m.example.net/"));
        // An empty URL returns null instead of throwing.
        assertNull(rm.getAppIdByUrl(""));
    }

    @Test
    public void searchEnginesCacheWinsOverAsset() {
        assetsOnly();
        // This is the first engine in the bundled asset list.
        assertEquals("Example Search", rm.getSearchs().get(0).getCaption());
        // the rules go whole through Java serialization, parameters included
        assertTrue(FileUtil.saveData2Disk(ctx, rm.getSearchEngineManager().getSearchData(), "search.ser"));
        assertEquals("q", ((SearchData) FileUtil.readData4Disk(ctx, "search.ser")).getData().get(0).getParameters().getArguments());
        // The cache holds version 5 with a single engine. After the rebuild there is exactly one
        // entry, so the cache replaces the asset list rather than being added to it.
        SearchEngineManager.saveToCacheFile(ctx, SearchData.parserFromJsonStr("{version:'5',data:[{caption:'Cached'}]}"));
        rm.release();
        rm = RulesManager.getInstance(ctx);
        rm.initAll();
        assertEquals(1, rm.getSearchs().size());
        assertEquals("Cached", rm.getSearchs().get(0).getCaption());
    }

    @Test
    public void qrCodeMatch() {
        assetsOnly();
        assertEquals("ExampleShop", rm.qrCodeMatch("https://shop.example.com/item/1"));
        assertNull(rm.qrCodeMatch("see https://shop.example.com/item/1")); // anchored
        assertEquals("ExampleTicket", rm.qrCodeMatch("http://any.example.net/?ticket=42")); // unanchored
        // The app id is the path segment after /s/. Any other path gives null, as the next line
        // shows.
        assertEquals("AppX", rm.qrCodeMatchQCode("http://share.example/s/AppX?__f=d2&__streamapp"));
        assertNull(rm.qrCodeMatchQCode("http://share.example/x/AppX"));
    }

    @Test
    public void qrCodeMatchOnScreen() {
        assetsOnly();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // This overload takes an activity, the code text, the barcode format and a pick callback,
        // and returns a QRCodeMatchResult instead of a bare id.
        QRCodeMatchResult r = rm.qrCodeMatch(a, "https://shop.example.com/1", "QR_CODE", null);
        assertEquals("ExampleShop", r.getAppid());
        assertEquals(ERROR_CODE_NONE, r.getErrorCode());
        // that rule takes QR codes only
        assertEquals(ERROR_CODE_NOT_MATCH, rm.qrCodeMatch(a, "https://shop.example.com/1", "EAN_13", null).getErrorCode());

        // A rule that matches but carries no app id gives ERROR_CODE_NO_APPID and shows the toast
        // checked on the next line.
        assertEquals(ERROR_CODE_NO_APPID, rm.qrCodeMatch(a, "http://blocked.example.com/x").getErrorCode());
        assertEquals("This code cannot be opened here", ShadowToast.getTextOfLatestToast());

        final MatchListItemBean[] picked = new MatchListItemBean[1];
        // This text makes the manager show a list sheet instead of choosing an app. The item the
        // user picks is passed back through the callback.
        r = rm.qrCodeMatch(a, "WIFI:S:home;P:pw;;", "QR_CODE", item -> picked[0] = item);
        assertEquals(ERROR_CODE_SHOW_LIST, r.getErrorCode());
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(2).performClick(); // second item
        assertEquals("ExampleSettings", picked[0].getAppid());
        // The sheet closes itself once an item is clicked.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void updateAllRulesFromServer() throws Exception {
        serve("qrcode", "{version:'2',data:[{appid:'NewQR',match:['^new:']}]}",
                "url", "{version:'2',type:1,data:{'example.net':[{t:'a',a:['m'],appid:'NetApp'}]}}",
                "search", "{version:'1',data:[{caption:'Same version'}]}");
        // initAll runs without assetsOnly(), so all three stamps start at 0 before updateAllRules.
        rm.initAll();
        rm.updateAllRules();
        // A stamp is written only when the update for that rule set was applied.
        assertTrue(sp.getLong(RulesManager.REQUEST_UPDATE_TIME_QR_CODE, 0) > 0);
        assertTrue(sp.getLong(RulesManager.REQUEST_UPDATE_TIME_URL_2_APP_ID, 0) > 0);
        // ret 0 (same version) changes nothing
        assertEquals(0, sp.getLong(RulesManager.REQUEST_UPDATE_TIME_SEARCH_ENGINE, 0));
        assertEquals("Example Search", rm.getSearchs().get(0).getCaption());
        // ret other than 1 is ignored
        rm.handleQrCodeUpdate(new JSONObject("{ret:2,type:0,version:'9',data:[{appid:'X',match:['new:']}]}"));

        for (int i = 0; i < 2; i++) { // live managers, then a new instance on the cache files
            // The ret-2 update offered X with the unanchored pattern 'new:'. Had it been applied
            // as a type 0 replacement, "new:1" would now return X, so getting NewQR proves it was
            // ignored.
            assertEquals("NewQR", rm.qrCodeMatch("new:1"));
            assertNull(rm.qrCodeMatch("https://shop.example.com/1")); // type 0 replaces
            assertEquals("NetApp", rm.getAppIdByUrl("http://m.example.net/"));
            assertEquals("ExampleNews", rm.getAppIdByUrl("https://www.example.com/news/1")); // merge keeps it
            // Pass two runs on a fresh instance that can only read what the first pass saved to
            // the cache files.
            rm.release();
            rm = RulesManager.getInstance(ctx);
            rm.initAll();
        }
    }

    @Test
    public void firstLookupSchedulesCheck() throws Exception {
        // Neither assetsOnly() nor initAll has run, so no stamps are set and no manager is loaded
        // yet.
        serve("url", "{version:'2',type:1,data:{'example.net':[{t:'a',a:['m'],appid:'NetApp'}]}}");
        // no manager yet on the main thread: null, and the check merges into the cache file
        assertNull(rm.getAppIdByUrl("http://m.example.net/"));
        Url2AppIdData cached = null;
        // Polls up to 100 times at 100 ms intervals, about 10 seconds in all, until the background
        // check has written the cache file.
        for (int i = 0; i < 100 && cached == null; i++) {
            Thread.sleep(100);
            cached = Url2AppIdManager.readFromCacheFile(ctx);
        }
        assertEquals("2", cached.getVersion());
        // The cache holds both the server's example.net entry and the bundled example.com entry,
        // which shows the update was merged.
        assertTrue(cached.getData().containsKey("example.com"));
        // Loading the URL manager from the cache makes the same lookup that returned null now hit.
        rm.initUrl2AppIdMatch();
        assertEquals("NetApp", rm.getAppIdByUrl("http://m.example.net/"));
    }
}
