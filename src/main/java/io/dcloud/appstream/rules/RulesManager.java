/*
 * Holds one process-wide instance that answers QR code, URL-to-appid and search engine lookups
 * through three lazily built rule managers, and keeps their rules fresh from a server. Each public
 * lookup first calls its check method. When twelve hours have passed since the last successful
 * update stored in shared preferences, and no request of that kind is in flight, the check queues
 * an update on the thread pool. The update reads the current rules version from the cache file or
 * assets and sends it to the rules endpoint. Each returned section goes to a handler that saves a
 * new timestamp and applies the data to the live manager or to the static cache.
 */
package io.dcloud.appstream.rules;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import io.dcloud.appstream.rules.qrcode.QRCodeManager;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchData;
import io.dcloud.appstream.rules.qrcode.bean.QRCodeMatchResult;
import io.dcloud.appstream.rules.search.SearchEngineManager;
import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.rules.search.bean.SearchData;
import io.dcloud.appstream.rules.url.Url2AppIdManager;
import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.ThreadPool;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

public class RulesManager {

    /**
     * Name of the private shared preferences file that holds the three last-update timestamps
     * declared below.
     */
    public static final String RULES_SP = "rules";

    /**
     * Paired cache file names and bundled assets paths, one pair for each of the three rule sets.
     */
    public static final String SEARCH_RULES_CACHE_FILE = "DCloudSearchRules.data";
    public static final String SEARCH_RULES_ASSETS_FILE = "dcloud/search.json";
    public static final String QR_CODE_RULES_CACHE_FILE = "DCloudQRCodeRules.data";
    public static final String QR_CODE_RULES_ASSETS_FILE = "dcloud/qrcode.json";
    public static final String URL_2_APPID_RULES_CACHE_FILE = "DCloudUrlRules.data";
    public static final String URL_2_APPID_RULES_ASSETS_FILE = "dcloud/url2appid.json";

    /**
     * Preference keys for the time, in milliseconds since the epoch, of the last successful update
     * of each rule set; a missing key reads as 0, so the first lookup of each kind always triggers
     * an update.
     */
    public static final String REQUEST_UPDATE_TIME_SEARCH_ENGINE = "searchEngineRequestUpdateTimes";
    public static final String REQUEST_UPDATE_TIME_QR_CODE = "qrCodeRequestUpdateTimes";
    public static final String REQUEST_UPDATE_TIME_URL_2_APP_ID = "url2AppIdRequestUpdateTimes";

    /**
     * Twelve hours in milliseconds: 1000 * 60 * 60 * 12 = 43,200,000, which still fits in int
     * arithmetic before widening to long.
     */
    public static final long UPDATE_INTERVAL_TIMES = 1000 * 60 * 60 * 12;
    private Context mContext = null;

    /**
     * Each stays null until its init method runs; volatile so that a manager built on a worker
     * thread is seen by other threads.
     */
    private volatile QRCodeManager mQRCodeManager = null;
    private volatile Url2AppIdManager mUrl2AppIdManager = null;
    private volatile SearchEngineManager mSearchEngineManager = null;

    /**
     * Volatile so that the double-checked locking in getInstance does not hand out a partly built
     * object.
     */
    private volatile static RulesManager mInstance = null;

    private SharedPreferences mSP;

    /**
     * Keeps the application context, so passing an activity does not tie the singleton to that
     * activity.
     */
    private RulesManager(Context context) {
        mContext = context.getApplicationContext();
        mSP = mContext.getSharedPreferences(RULES_SP, Context.MODE_PRIVATE);
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass, until release clears it.
     */
    public static RulesManager getInstance(Context context) {
        if (mInstance == null) {
            synchronized (RulesManager.class) {
                if (mInstance == null) {
                    mInstance = new RulesManager(context);
                }
            }
        }
        return mInstance;
    }

    /**
     * description：二维码正则匹配
     *
     * @param content 待匹配的url
     * @return 匹配到的 appid
     * @hide
     */
    public String qrCodeMatch(String content) {
        // The update check runs before the lookup, so a refresh is queued even when content is
        // empty or no manager exists yet.
        checkNeedUpdateQRCode();
        // Building the manager reads rules, so it is done only off the main thread; on the main
        // thread, a manager not yet built makes this method return null.
        if(Looper.getMainLooper() != Looper.myLooper()) {
            initQrCodeMatch();
        }
        if (!TextUtils.isEmpty(content) && mQRCodeManager != null) {
            return mQRCodeManager.match(content);
        }
        return null;
    }

    /**
     * 二维码匹配，从 url 中取出 appid
     */
    public String qrCodeMatchQCode(String url) {
        // Needs no manager and no update check: only the static URL parser is used, and null or
        // empty input gives null.
        return !TextUtils.isEmpty(url) ? QRCodeManager.getAppIdFromUrl(url) : null;
    }

    /**
     * description：二维码正则匹配
     *
     * @param content 待匹配的url
     * @return 匹配到的 appid 及 error code 对象
     * @hide
     */
    public QRCodeMatchResult qrCodeMatch(Activity activity, String content) {
        // Same check and lazy init as the single-argument form; a null activity also gives null.
        checkNeedUpdateQRCode();
        if(Looper.getMainLooper() != Looper.myLooper()) {
            initQrCodeMatch();
        }
        if (activity != null && !TextUtils.isEmpty(content) && mQRCodeManager != null) {
            return mQRCodeManager.match(activity, content, null, null);
        }
        return null;
    }

    /**
     * description：二维码正则匹配
     *
     * @param content 待匹配的url
     * @return 匹配到的 appid 及 error code 对象
     * @hide
     */
    public QRCodeMatchResult qrCodeMatch(Activity activity, String content, String codeFormat, QRCodeManager.ActionSheetCallBack
            actionSheetCallBack) {
        checkNeedUpdateQRCode();
        if(Looper.getMainLooper() != Looper.myLooper()) {
            initQrCodeMatch();
        }
        // Passes the code format and callback straight through; the two-argument overload is this
        // call with both set to null.
        if (activity != null && !TextUtils.isEmpty(content) && mQRCodeManager != null) {
            return mQRCodeManager.match(activity, content, codeFormat, actionSheetCallBack);
        }
        return null;
    }

    /**
     * description：URL 正则匹配
     *
     * @param url 待匹配的url
     * @return 匹配到的 appid
     * @hide
     */
    public String getAppIdByUrl(String url) {
        // Same pattern as the QR lookup, using the URL-to-appid update key and manager.
        checkNeedUpdateUrl2AppId();
        if(Looper.getMainLooper() != Looper.myLooper()) {
            initUrl2AppIdMatch();
        }
        if (!TextUtils.isEmpty(url) && mUrl2AppIdManager != null) {
            return mUrl2AppIdManager.getAppIdByUrl(url);
        }
        return null;
    }

    /**
     * description：获取搜索引擎列表
     *
     * @return 搜索引擎信息列表
     * @hide
     */
    public List<SearchBean> getSearchs() {
        checkNeedUpdateSearchEngine();
        if(Looper.getMainLooper() != Looper.myLooper()) {
            initSearchManager();
        }
        // Null, not an empty list, comes back while no search manager has been built.
        if (mSearchEngineManager != null) {
            return mSearchEngineManager.getSearchEngines();
        }
        return null;
    }

    /**
     * Creates and initializes the manager once; later calls keep the existing instance. The
     * init methods are synchronized, so threads that start a lookup together make one manager.
     */
    public synchronized void initQrCodeMatch() {
        if (mQRCodeManager == null) {
            mQRCodeManager = new QRCodeManager(mContext);
            mQRCodeManager.init();
        }
    }

    public synchronized void initUrl2AppIdMatch() {
        if (mUrl2AppIdManager == null) {
            mUrl2AppIdManager = new Url2AppIdManager(mContext);
            mUrl2AppIdManager.init();
        }
    }

    public synchronized void initSearchManager() {
        if (mSearchEngineManager == null) {
            mSearchEngineManager = new SearchEngineManager(mContext);
            mSearchEngineManager.init();
        }
    }

    /**
     * Builds all three managers in turn on the calling thread; each init does nothing when its
     * manager already exists.
     */
    public void initAll() {
        initQrCodeMatch();
        initUrl2AppIdMatch();
        initSearchManager();
    }

    /**
     * One guard per rule set that keeps a second update from being queued while one is pending;
     * each guard is cleared by its own task once the update returns.
     */
    private volatile boolean isRequestQrCode = false;
    private volatile boolean isRequestUrl2AppId = false;
    private volatile boolean isRequestSearchEngine = false;

    private void checkNeedUpdateQRCode() {
        long lastRequestUpdateTimes = mSP.getLong(REQUEST_UPDATE_TIME_QR_CODE, 0);
        long nowTimes = System.currentTimeMillis();
        //距上次请求超过 12 小时且当前没有请求在进行时，才请求更新
        if (nowTimes - lastRequestUpdateTimes >= UPDATE_INTERVAL_TIMES && !isRequestQrCode) {
            // The flag is set before queuing, so lookups made while the task waits in the pool
            // skip this block.
            isRequestQrCode = true;
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    updateQrCode();
                    // Cleared once updateQrCode returns; a failed request saves no new time, so a
                    // later lookup queues another one.
                    isRequestQrCode = false;
                }
            });
        }
    }

    private void checkNeedUpdateUrl2AppId() {
        long lastRequestUpdateTimes = mSP.getLong(REQUEST_UPDATE_TIME_URL_2_APP_ID, 0);
        long nowTimes = System.currentTimeMillis();
        //距上次请求超过 12 小时且当前没有请求在进行时，才请求更新
        if (nowTimes - lastRequestUpdateTimes >= UPDATE_INTERVAL_TIMES && !isRequestUrl2AppId) {
            // Same guard as the QR code check, keyed on the URL-to-appid timestamp and flag.
            isRequestUrl2AppId = true;
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    updateUrl2AppId();
                    isRequestUrl2AppId = false;
                }
            });
        }
    }

    private void checkNeedUpdateSearchEngine() {
        long lastRequestUpdateTimes = mSP.getLong(REQUEST_UPDATE_TIME_SEARCH_ENGINE, 0);
        long nowTimes = System.currentTimeMillis();
        //距上次请求超过 12 小时且当前没有请求在进行时，才请求更新
        if (nowTimes - lastRequestUpdateTimes >= UPDATE_INTERVAL_TIMES && !isRequestSearchEngine) {
            // Same guard as the QR code check, keyed on the search engine timestamp and flag.
            isRequestSearchEngine = true;
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    updateSearchEngine();
                    isRequestSearchEngine = false;
                }
            });
        }
    }

    /**
     * Sends the version of the rules already in hand. The cache file is preferred, and the bundled
     * assets are the fallback when the cache yields nothing of the right type; with neither, no
     * request is made.
     */
    public void updateQrCode() {
        QRCodeMatchData qrCodeMatchData = null;
        Object object = QRCodeManager.readFromCacheFile(mContext);
        if (object != null && object instanceof QRCodeMatchData) {
            qrCodeMatchData = (QRCodeMatchData) object;
        } else {//读 assets 中的二维码匹配规则
            qrCodeMatchData = QRCodeManager.readFromAssets(mContext);
        }
        if (qrCodeMatchData != null) {
            // For example, a cached version "3" is sent as {"qrcode":"3"} through updateRules.
            updateRules(new Pair<>("qrcode", qrCodeMatchData.getVersion()));
        }
    }

    /**
     * Same cache-then-assets lookup as updateQrCode, reported under the key "url".
     */
    public void updateUrl2AppId() {
        Url2AppIdData url2AppIdData = null;
        Object object = Url2AppIdManager.readFromCacheFile(mContext);
        if (object != null && object instanceof Url2AppIdData) {
            url2AppIdData = (Url2AppIdData) object;
        } else {//读 assets 中的 URL 正则匹配规则
            url2AppIdData = Url2AppIdManager.readFromAssets(mContext);
        }
        if (url2AppIdData != null) {
            updateRules(new Pair<>("url", url2AppIdData.getVersion()));
        }
    }

    /**
     * Same cache-then-assets lookup as updateQrCode, reported under the key "search".
     */
    public void updateSearchEngine() {
        SearchData searchData = null;
        Object object = SearchEngineManager.readFromCacheFile(mContext);
        if (object != null && object instanceof SearchData) {
            searchData = (SearchData) object;
        } else {//读 assets 中的搜索引擎的规则
            searchData = SearchEngineManager.readFromAssets(mContext);
        }
        if (searchData != null) {
            updateRules(new Pair<>("search", searchData.getVersion()));
        }
    }

    /**
     * Gathers all three versions the same way as the single update methods and sends them in one
     * request; a set with no readable data is passed as null and left out of the JSON.
     */
    public void updateAllRules() {
        Pair<String, String> qrcodeVersionPair = null;
        QRCodeMatchData qrCodeMatchData = null;
        Object object = QRCodeManager.readFromCacheFile(mContext);
        if (object != null && object instanceof QRCodeMatchData) {
            qrCodeMatchData = (QRCodeMatchData) object;
        } else {//读 assets 中的二维码匹配规则
            qrCodeMatchData = QRCodeManager.readFromAssets(mContext);
        }
        if (qrCodeMatchData != null) {
            qrcodeVersionPair = new Pair<>("qrcode", qrCodeMatchData.getVersion());
        }
        Pair<String, String> url2AppIdVersionPair = null;
        Url2AppIdData url2AppIdData = null;
        Object object2 = Url2AppIdManager.readFromCacheFile(mContext);
        if (object2 != null && object2 instanceof Url2AppIdData) {
            url2AppIdData = (Url2AppIdData) object2;
        } else {//读 assets 中的 URL 正则匹配规则
            url2AppIdData = Url2AppIdManager.readFromAssets(mContext);
        }
        if (url2AppIdData != null) {
            url2AppIdVersionPair = new Pair<>("url", url2AppIdData.getVersion());
        }

        Pair<String, String> searchVersionPair = null;
        SearchData searchData = null;
        Object object3 = SearchEngineManager.readFromCacheFile(mContext);
        if (object3 != null && object3 instanceof SearchData) {
            searchData = (SearchData) object3;
        } else {//读 assets 中的搜索引擎的规则
            searchData = SearchEngineManager.readFromAssets(mContext);
        }
        if (searchData != null) {
            searchVersionPair = new Pair<>("search", searchData.getVersion());
        }

        updateRules(qrcodeVersionPair, url2AppIdVersionPair, searchVersionPair);
    }

    /**
     * Builds a JSON object from the pairs, URL-encodes it into the versions query parameter of the
     * rules endpoint, and sends each section of the response to its handler. Example: the pair
     * (qrcode, 2) gives {"qrcode":"2"}, which is encoded as %7B%22qrcode%22%3A%222%22%7D.
     */
    public void updateRules(Pair<String, String>... pairs) {
        // Any failure in encoding, network or JSON parsing is printed and swallowed, so callers
        // get no signal and no timestamp is saved.
        try {
            if (pairs != null && pairs.length > 0) {
                JSONObject jsonObject = new JSONObject();
                for (Pair<String, String> pair : pairs) {
                    // Null pairs are skipped; when all are null the object is {}, which still
                    // encodes to the non-empty %7B%7D, so the request is sent anyway.
                    if (pair != null) {
                        jsonObject.put(pair.first, pair.second);
                    }
                }
                String versions = URLEncoder.encode(jsonObject.toString(), "utf-8");
                if (!TextUtils.isEmpty(versions)) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(StringConst.STREAMAPP_KEY_BASESERVICEURL());
                    stringBuilder.append("check/update/rules?");
                    stringBuilder.append("versions=");
                    stringBuilder.append(versions);

                    // Blocking network call on the thread that called updateRules, which is a pool
                    // thread when this is reached through a check method.
                    byte[] result = NetTool.httpGet(stringBuilder.toString());

                    if (result != null && result.length > 0) {
                        String resultStr = new String(result);
                        if (!TextUtils.isEmpty(resultStr)) {
                            JSONObject resultJsonObj = new JSONObject(resultStr);
                            if (resultJsonObj != null) {
                                // Sections are handled in the order url, qrcode, search, whatever
                                // the order of the pairs; a missing key skips its handler, and a
                                // value that is not an object passes null, which the handler
                                // ignores.
                                if (resultJsonObj.has("url")) {
                                    JSONObject additionJsonObject = resultJsonObj.optJSONObject("url");
                                    handleUrl2AppIdUpdate(additionJsonObject);
                                }
                                if (resultJsonObj.has("qrcode")) {
                                    JSONObject additionJsonObject = resultJsonObj.optJSONObject("qrcode");
                                    handleQrCodeUpdate(additionJsonObject);
                                }
                                if (resultJsonObj.has("search")) {
                                    JSONObject additionJsonObject = resultJsonObj.optJSONObject("search");
                                    handleSearchUpdate(additionJsonObject);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the qrcode section; only ret 1 counts as success, and any other value leaves the
     * timestamp and rules unchanged.
     */
    public void handleQrCodeUpdate(JSONObject additionJsonObject) {
        if (additionJsonObject != null) {
            QRCodeMatchData qrCodeMatchData = QRCodeMatchData.parserFromJson(additionJsonObject);
            if (1 == qrCodeMatchData.getRet()) {
                //成功分为，type=0 -> 全量更新; type=1 -> 增量更新
                if (mSP != null) {
                    // The time is saved on any successful response, whatever its type, so even a
                    // response that changes nothing postpones the next request by twelve hours;
                    // commit writes it synchronously.
                    mSP.edit().putLong(REQUEST_UPDATE_TIME_QR_CODE, System.currentTimeMillis()).commit();
                }
                // Only a full update (type 0) is applied here; any other type only refreshes the
                // timestamp.
                if (qrCodeMatchData.getType() == 0) {//json中 type=0 -> 全量更新
                    // A built manager takes the data directly; otherwise the static updateCache
                    // receives it together with the context.
                    if (mQRCodeManager != null) {
                        mQRCodeManager.update(qrCodeMatchData);
                    } else {
                        QRCodeManager.updateCache(mContext, qrCodeMatchData);
                    }
                }
            }
        }
    }

    /**
     * Unlike the qrcode and search handlers, this one also applies incremental updates (type 1)
     * through updateDiff or updateCacheDiff.
     */
    public void handleUrl2AppIdUpdate(JSONObject additionJsonObject) {
        if (additionJsonObject != null) {
            Url2AppIdData url2AppIdData = Url2AppIdData.parserFromJson(additionJsonObject);
            if (1 == url2AppIdData.getRet()) {
                //成功分为，type=0 -> 全量更新; type=1 -> 增量更新
                if (mSP != null) {
                    mSP.edit().putLong(REQUEST_UPDATE_TIME_URL_2_APP_ID, System.currentTimeMillis()).commit();
                }
                if (url2AppIdData.getType() == 0) {//json中 type=0 -> 全量更新
                    if (mUrl2AppIdManager != null) {
                        mUrl2AppIdManager.update(url2AppIdData);
                    } else {
                        Url2AppIdManager.updateCache(mContext, url2AppIdData);
                    }
                } else if (1 == url2AppIdData.getType()) {//json中 type=1 -> 增量更新
                    if (mUrl2AppIdManager != null) {
                        mUrl2AppIdManager.updateDiff(url2AppIdData);
                    } else {
                        Url2AppIdManager.updateCacheDiff(mContext, url2AppIdData);
                    }
                }
            }
        }
    }

    /**
     * Same flow as the qrcode handler: ret 1 saves the time, and only type 0 data is applied, to
     * the live manager or through the static cache.
     */
    public void handleSearchUpdate(JSONObject additionJsonObject) {
        if (additionJsonObject != null) {
            SearchData searchData = SearchData.parserFromJson(additionJsonObject);
            if (1 == searchData.getRet()) {
                //成功分为，type=0 -> 全量更新; type=1 -> 增量更新
                if (mSP != null) {
                    mSP.edit().putLong(REQUEST_UPDATE_TIME_SEARCH_ENGINE, System.currentTimeMillis()).commit();
                }
                if (searchData.getType() == 0) {//json中 type=0 -> 全量更新
                    if (mSearchEngineManager != null) {
                        mSearchEngineManager.update(searchData);
                    } else {
                        SearchEngineManager.updateCache(mContext, searchData);
                    }
                }
            }
        }
    }

    /**
     * Each getter returns null until its init method has run, and again after release.
     */
    public QRCodeManager getQRCodeManager() {
        return mQRCodeManager;
    }

    public Url2AppIdManager getUrl2AppIdManager() {
        return mUrl2AppIdManager;
    }

    public SearchEngineManager getSearchEngineManager() {
        return mSearchEngineManager;
    }

    /**
     * Clearing mInstance makes the next getInstance build a fresh instance with new managers; each
     * manager that was built is released before its field is set to null.
     */
    public void release() {
        mContext = null;
        mInstance = null;
        mSP = null;

        if (null != mQRCodeManager) {
            mQRCodeManager.release();
        }
        mQRCodeManager = null;

        if (null != mUrl2AppIdManager) {
            mUrl2AppIdManager.release();
        }
        mUrl2AppIdManager = null;

        if (null != mSearchEngineManager) {
            mSearchEngineManager.release();
        }
        mSearchEngineManager = null;
    }
}
