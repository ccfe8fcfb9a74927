package io.dcloud.appstream.rules.url.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * URL rules document: version, ret and type, plus the rules keyed by top domain, as in
 * {"version":"1","data":{"example.com":[{"t":"r","r":"...","appid":"..."},{"t":"a","a":["m"],"appid":"..."}]}}.
 */
public class Url2AppIdData implements Serializable {

    private String version;
    private int ret = -1;
    private int type = -1;
    private HashMap<String, ArrayList<Url2AppIdMatchBean>> data;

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

    public HashMap<String, ArrayList<Url2AppIdMatchBean>> getData() {
        return data;
    }

    public void setData(HashMap<String, ArrayList<Url2AppIdMatchBean>> data) {
        this.data = data;
    }

    /**
     * data is never null on a parsed document, so a merge can put into it; a domain with an empty
     * array is kept with an empty list (an incremental update clears that domain with it).
     */
    public static Url2AppIdData parserFromJson(JSONObject jsonObj) {
        Url2AppIdData data = null;
        if (jsonObj != null) {
            data = new Url2AppIdData();
            data.setVersion(jsonObj.optString("version"));
            data.setRet(jsonObj.optInt("ret"));
            data.setType(jsonObj.optInt("type"));
            HashMap<String, ArrayList<Url2AppIdMatchBean>> map = new HashMap<>();
            JSONObject dataJsonObj = jsonObj.optJSONObject("data");
            if (dataJsonObj != null) {
                for (Iterator<String> keys = dataJsonObj.keys(); keys.hasNext(); ) {
                    String domain = keys.next();
                    JSONArray rulesJsonArr = dataJsonObj.optJSONArray(domain);
                    if (rulesJsonArr == null) {
                        continue;
                    }
                    ArrayList<Url2AppIdMatchBean> beans = new ArrayList<>(rulesJsonArr.length());
                    for (int i = 0; i < rulesJsonArr.length(); i++) {
                        Url2AppIdMatchBean bean = Url2AppIdMatchBean.parserFromJson(rulesJsonArr.optJSONObject(i));
                        if (bean != null) {
                            beans.add(bean);
                        }
                    }
                    map.put(domain, beans);
                }
            }
            data.setData(map);
        }
        return data;
    }
}
