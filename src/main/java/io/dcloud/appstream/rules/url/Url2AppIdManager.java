/*
 * Maps an http or https URL to an app id, using rule lists grouped by top domain. On the first
 * lookup the rules load from the cache file DCloudUrlRules.data, which must hand back a
 * Url2AppIdData object, or else from the bundled asset dcloud/url2appid.json. They then stay in
 * memory until release. Lookups, init and updateDiff are synchronized on the instance. update
 * replaces the rules and rewrites the cache, while the static helpers change only the stored copy.
 */
package io.dcloud.appstream.rules.url;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.rules.url.bean.Url2AppIdData;
import io.dcloud.appstream.rules.url.bean.Url2AppIdMatchBean;
import io.dcloud.appstream.rules.util.Tools;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Url2AppIdManager {

    /**
     * volatile makes a value written by the unsynchronized update and release visible to the
     * synchronized methods.
     */
    private volatile Url2AppIdData mUrl2AppIdData = null;
    private Context mContext;

    public Url2AppIdManager(Context context) {
        mContext = context;
    }

    /**
     * Rules in a domain's list are tried in order and the first match wins, so list order decides
     * between overlapping rules.
     */
    public synchronized String getAppIdByUrl(String urlStr) {
        init();

        if (Tools.stringIsEmpty(urlStr)) {
            return null;
        }

        if (!urlStr.startsWith("http://") && !urlStr.startsWith("https://")) {
            return null;
        }

        if (mUrl2AppIdData == null || mUrl2AppIdData.getData() == null || mUrl2AppIdData.getData().isEmpty()) {
            return null;
        }

        String host = Tools.getHostInUrl(urlStr);
        if (Tools.stringIsEmpty(host)) {
            return null;
        }

        // 获取顶域名
        String topDomain = Tools.getTopDomainInHost(host);

        // Only the top domain selects a rule list, so a host whose top domain has no key gets null
        // even if a regex under another key would match it.
        HashMap<String, ArrayList<Url2AppIdMatchBean>> map = mUrl2AppIdData.getData();
        if (Tools.stringIsEmpty(topDomain) || !map.containsKey(topDomain)) {
            return null;
        }

        ArrayList<Url2AppIdMatchBean> list = map.get(topDomain);
        if (list == null || list.size() <= 0) {
            return null;
        }

        Url2AppIdMatchBean bean;
        for (int i = 0; i < list.size(); i++) {
            bean = list.get(i);

            // "r": match the whole url against a regex; "a": match host against subdomain prefixes
            if ("r".equals(bean.getT())) {
                String regexStr = bean.getR();
                if (Tools.stringIsEmpty(regexStr)) {
                    continue;
                }
                // The regex is compiled on every lookup, and find matches anywhere in the URL, so
                // a pattern must carry its own anchors to require a full match.
                Pattern pattern = Pattern.compile(regexStr);
                if (pattern.matcher(urlStr).find()) {
                    return bean.getAppid();
                }
            } else if ("a".equals(bean.getT())) {
                ArrayList<String> prefixes = bean.getA();
                if (prefixes == null || prefixes.size() <= 0) {
                    continue;
                }
                String prefix;
                for (int j = 0; j < prefixes.size(); j++) {
                    prefix = prefixes.get(j);
                    if (Tools.stringIsEmpty(prefix)) {
                        continue;
                    }
                    // Compares the whole host, so prefix "m" with top domain "example.com" matches
                    // "m.example.com" but not "a.m.example.com" or "example.com".
                    if (host.equals(prefix + "." + topDomain)) {
                        return bean.getAppid();
                    }
                }
            }
        }
        return null;
    }

    /**
     * When neither source is readable the field stays null, and each later lookup tries both reads
     * again.
     */
    public synchronized void init() {
        if (mUrl2AppIdData != null) {
            return;
        }
        mUrl2AppIdData = readFromCacheFile(mContext);
        if (mUrl2AppIdData == null) {
            mUrl2AppIdData = readFromAssets(mContext);
        }
    }

    /**
     * Checks only that the cache file exists, not that it holds readable rules.
     */
    public static boolean isInitialized(Context context) {
        if (context != null) {
            File file = context.getFileStreamPath("DCloudUrlRules.data");
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }

    public static void saveToCacheFile(Context context, Url2AppIdData url2AppIdData) {
        if (context == null || url2AppIdData == null) {
            return;
        }
        FileUtil.saveData2Disk(context, url2AppIdData, "DCloudUrlRules.data");
    }

    /**
     * The stored object is used only if it is a Url2AppIdData; anything else counts as missing.
     */
    public static Url2AppIdData readFromCacheFile(Context context) {
        if (context != null) {
            Object obj = FileUtil.readData4Disk(context, "DCloudUrlRules.data");
            if (obj != null && obj instanceof Url2AppIdData) {
                return ((Url2AppIdData) obj);
            }
        }
        return null;
    }

    public static Url2AppIdData readFromAssets(Context context) {
        if (context != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open("dcloud/url2appid.json");
                String str = IOUtil.toString(is);
                if (!TextUtils.isEmpty(str)) {
                    JSONObject obj = new JSONObject(str);
                    if (obj != null) {
                        Url2AppIdData url2AppIdData = Url2AppIdData.parserFromJson(obj);
                        if (url2AppIdData != null) {
                            return url2AppIdData;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(is);
            }
        }
        return null;
    }

    /**
     * Writes the cache only when the asset parsed; on failure the old cache stays as it was.
     */
    public static Url2AppIdData copyFromAssetsToCacheFile(Context context) {
        Url2AppIdData url2AppIdData = readFromAssets(context);
        if (url2AppIdData != null) {
            saveToCacheFile(context, url2AppIdData);
        } else {
            url2AppIdData = null;
        }
        return url2AppIdData;
    }

    /**
     * After release the context is null, so this replaces the rules in memory but the save returns
     * without writing.
     */
    public void update(Url2AppIdData url2AppIdData) {
        if (url2AppIdData != null) {
            mUrl2AppIdData = url2AppIdData;
            saveToCacheFile(mContext, mUrl2AppIdData);
        }
    }

    /**
     * Writes only the stored copy; a loaded instance keeps its current rules, because init returns
     * early once data is present.
     */
    public static void updateCache(Context context, Url2AppIdData url2AppIdData) {
        if (context != null && url2AppIdData != null) {
            saveToCacheFile(context, url2AppIdData);
        }
    }

    /**
     * Merges by top domain. Each incoming key replaces that domain's whole rule list, and domains
     * absent from the update are kept. version, ret and type are always overwritten. It works on
     * the in-memory data, so init must have loaded it first. Synchronized with lookups, which
     * read the same map.
     */
    public synchronized void updateDiff(Url2AppIdData url2AppIdData) {
        if (url2AppIdData != null) {
            if (mUrl2AppIdData == null) {
                // Nothing stored could be read: the update's own rules are the merge.
                mUrl2AppIdData = url2AppIdData;
            }
            // When the field was null it is now the argument itself, so the loop below puts each
            // entry back into the same map, and later changes the caller makes to that object also
            // appear here.
            mUrl2AppIdData.setVersion(url2AppIdData.getVersion());
            mUrl2AppIdData.setRet(url2AppIdData.getRet());
            mUrl2AppIdData.setType(url2AppIdData.getType());
            if (url2AppIdData.getData() != null) {
                Set<String> sets = url2AppIdData.getData().keySet();
                for (Iterator<String> its = sets.iterator(); its.hasNext(); ) {
                    String key = its.next();
                    mUrl2AppIdData.getData().put(key, url2AppIdData.getData().get(key));
                }
            }
            saveToCacheFile(mContext, mUrl2AppIdData);
        }
    }

    /**
     * Applies the same merge to the stored copy. It starts from the cache file if one can be
     * read, otherwise from the asset, and then writes the result to the cache.
     */
    public static void updateCacheDiff(Context context, Url2AppIdData url2AppIdData) {
        if (context != null && url2AppIdData != null) {
            Url2AppIdData url2AppIdDataLocal = null;
            if (isInitialized(context)) {
                url2AppIdDataLocal = readFromCacheFile(context);
            }
            if (url2AppIdDataLocal == null) {
                url2AppIdDataLocal = readFromAssets(context);
            }
            if (url2AppIdDataLocal == null) {
                // Nothing stored can be read: the update's own rules are the merge.
                url2AppIdDataLocal = url2AppIdData;
            }
            url2AppIdDataLocal.setVersion(url2AppIdData.getVersion());
            url2AppIdDataLocal.setRet(url2AppIdData.getRet());
            url2AppIdDataLocal.setType(url2AppIdData.getType());
            if (url2AppIdData.getData() != null) {
                Set<String> sets = url2AppIdData.getData().keySet();
                for (Iterator<String> its = sets.iterator(); its.hasNext(); ) {
                    String key = its.next();
                    url2AppIdDataLocal.getData().put(key, url2AppIdData.getData().get(key));
                }
            }
            // No loaded instance sees this result, since init keeps data it already holds; only an
            // instance that loads afterwards reads it.
            saveToCacheFile(context, url2AppIdDataLocal);
        }
    }

    public Url2AppIdData getUrl2AppIdData() {
        return mUrl2AppIdData;
    }

    /**
     * After this, lookups call init with a null context, both reads return null, and every lookup
     * returns null.
     */
    public void release() {
        mContext = null;
        mUrl2AppIdData = null;
    }

}
