/*
 * Holds a versioned list of search beans, parsed from and written back to a JSON object with the
 * keys version, ret, type and data. SearchEngineManager caches it as the text from toString and
 * reads it back through parserFromJsonStr, so the writer and the parser must stay in step.
 */
package io.dcloud.appstream.rules.search.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchData implements Serializable {

    private String version;
    /**
     * The -1 defaults apply only to instances built directly; parsing sets ret and type to 0 when
     * a key is absent, because optInt defaults to zero.
     */
    private int ret = -1;
    private int type = -1;
    /**
     * Null rather than empty when the source had no usable entries.
     */
    private ArrayList<SearchBean> data;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getRet() {
        return ret;
    }

    public void setRet(int ret) {
        this.ret = ret;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ArrayList<SearchBean> getData() {
        return data;
    }

    public void setData(ArrayList<SearchBean> data) {
        this.data = data;
    }

    public static SearchData parserFromJsonStr(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);
                return parserFromJson(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns null only for a null object. Entries in data that are not JSON objects are skipped,
     * and if none remain the list stays null; for example "data":[1,"x"] leaves data null while
     * version, ret and type are still read.
     */
    public static SearchData parserFromJson(JSONObject jsonObj) {
        SearchData data = null;
        if (jsonObj != null) {
            data = new SearchData();
            data.setVersion(jsonObj.optString("version"));
            data.setRet(jsonObj.optInt("ret"));
            data.setType(jsonObj.optInt("type"));
            if (jsonObj.has("data")) {
                JSONArray dataJsonArr = jsonObj.optJSONArray("data");
                if (dataJsonArr != null && dataJsonArr.length() > 0) {
                    ArrayList<SearchBean> searchBeans = new ArrayList<>(dataJsonArr.length());
                    for (int i = 0; i < dataJsonArr.length(); i++) {
                        JSONObject searchBeanJsonObj = dataJsonArr.optJSONObject(i);
                        if (searchBeanJsonObj != null) {
                            SearchBean searchBean = SearchBean.parserFromJson(searchBeanJsonObj);
                            if (searchBean != null) {
                                searchBeans.add(searchBean);
                            }
                        }
                    }
                    if (searchBeans != null && searchBeans.size() > 0) {
                        data.setData(searchBeans);
                    }
                }
            }
        }
        return data;
    }

    /**
     * ret and type are always written, even at their -1 defaults; version and data are left out
     * when null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("version", version);
            jsonObj.put("ret", ret);
            jsonObj.put("type", type);
            if (data != null) {
                JSONArray dataJsonArr = new JSONArray();
                for (SearchBean searchBean : data) {
                    JSONObject searchBeanJsonObj = searchBean.toJSONObject();
                    dataJsonArr.put(searchBeanJsonObj);
                }
                jsonObj.put("data", dataJsonArr);
            }
        } catch (Exception e) {
            jsonObj = null;
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = toJSONObject();
        // If conversion failed, this gives Object's default text, which would not parse back as
        // search data.
        return jsonObj != null ? jsonObj.toString() : super.toString();
    }

}
