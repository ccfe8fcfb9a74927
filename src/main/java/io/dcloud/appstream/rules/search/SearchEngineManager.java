/*
 * Keeps one context's list of search engines. On first use it loads the list from the cache file
 * DCloudSearchRules.data, or from the bundled asset dcloud/search.json when the cache yields
 * nothing. The cache holds the JSON text from SearchData.toString and is read back through
 * SearchData.parserFromJsonStr. update replaces the list in memory and rewrites the cache, while
 * the static helpers change only the stored copy.
 */
package io.dcloud.appstream.rules.search;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.appstream.rules.search.bean.SearchBean;
import io.dcloud.appstream.rules.search.bean.SearchData;
import io.dcloud.common.util.FileUtil;
import io.dcloud.common.util.IOUtil;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class SearchEngineManager {

    /**
     * Stays null until init finds readable data; when neither source can be read, each later call
     * to init tries both again.
     */
    private SearchData mSearchData = null;

    private Context mContext = null;

    public SearchEngineManager(Context context) {
        mContext = context;
    }

    public void init() {
        // Once the list is loaded, later cache writes by the static helpers do not reach this
        // instance.
        if (mSearchData != null) {
            return;
        }
        mSearchData = readFromCacheFile(mContext);
        if (mSearchData == null) {
            mSearchData = readFromAssets(mContext);
        }

    }

    /**
     * True only when the cache file exists; it does not show that the content parses or that this
     * instance has loaded anything.
     */
    public boolean isInitialized() {
        if (mContext != null) {
            File file = mContext.getFileStreamPath("DCloudSearchRules.data");
            if (file != null && file.exists()) {
                return true;
            }
        }
        return false;
    }

    public List<SearchBean> getSearchEngines() {
        init();
        // Returns the instance's own list, so callers share it; after release the context is null,
        // both reads return null and this gives null.
        return mSearchData != null ? mSearchData.getData() : null;
    }

    public static void saveToCacheFile(Context context, SearchData searchData) {
        if (context == null || searchData == null) {
            return;
        }
        FileUtil.saveData2Disk(context, searchData.toString(), "DCloudSearchRules.data");
    }

    public static SearchData readFromCacheFile(Context context) {
        if (context != null) {
            Object obj = FileUtil.readData4Disk(context, "DCloudSearchRules.data");
            if (obj != null && obj instanceof String) {
                // A parse failure is swallowed here, so init falls back to the asset.
                try {
                    return SearchData.parserFromJsonStr((String) obj);
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    public static SearchData readFromAssets(Context context) {
        if (context != null) {
            InputStream is = null;
            try {
                is = context.getAssets().open("dcloud/search.json");
                String str = IOUtil.toString(is);
                if (!TextUtils.isEmpty(str)) {
                    JSONObject obj = new JSONObject(str);
                    if (obj != null) {
                        SearchData searchData = SearchData.parserFromJson(obj);
                        if (searchData != null) {
                            return searchData;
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
     * Writes the cache only when the asset parsed; on a null result any existing cache stays as it
     * was.
     */
    public static SearchData copyFromAssetsToCacheFile(Context context) {
        SearchData searchData = readFromAssets(context);
        if (searchData != null) {
            saveToCacheFile(context, searchData);
        } else {
            searchData = null;
        }
        return searchData;
    }

    public void update(SearchData searchData) {
        if (searchData != null) {
            mSearchData = searchData;
            saveToCacheFile(mContext, mSearchData);
        }
    }

    public static void updateCache(Context context, SearchData searchData) {
        if (searchData != null) {
            saveToCacheFile(context, searchData);
        }
    }

    public SearchData getSearchData() {
        return mSearchData;
    }

    public void release() {
        mContext = null;
        mSearchData = null;
    }

}
