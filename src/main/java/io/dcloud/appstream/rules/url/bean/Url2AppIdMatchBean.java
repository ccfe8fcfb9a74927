/*
 * One URL rule parsed from JSON: type t, regex r, host prefix list a and appid.
 */
package io.dcloud.appstream.rules.url.bean;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One URL rule under a top domain: t "r" matches the URL against the regex r, t "a" matches the
 * host against the prefixes in a ("m" for "m.example.com").
 */
public class Url2AppIdMatchBean implements Serializable {

    private String t;
    private String r;
    private ArrayList<String> a;
    private String appid;

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getR() {
        return r;
    }

    public void setR(String r) {
        this.r = r;
    }

    public ArrayList<String> getA() {
        return a;
    }

    public void setA(ArrayList<String> a) {
        this.a = a;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    /**
     * Null JSON gives null; missing "t", "r" or "appid" become "" through optString; "a" stays
     * null unless it is a JSON array, whose entries are read as strings.
     */
    public static Url2AppIdMatchBean parserFromJson(JSONObject jsonObj) {
        Url2AppIdMatchBean bean = null;
        if (jsonObj != null) {
            bean = new Url2AppIdMatchBean();
            bean.setT(jsonObj.optString("t"));
            bean.setR(jsonObj.optString("r"));
            bean.setAppid(jsonObj.optString("appid"));
            JSONArray aJsonArr = jsonObj.optJSONArray("a");
            if (aJsonArr != null) {
                ArrayList<String> prefixes = new ArrayList<>(aJsonArr.length());
                for (int i = 0; i < aJsonArr.length(); i++) {
                    prefixes.add(aJsonArr.optString(i));
                }
                bean.setA(prefixes);
            }
        }
        return bean;
    }
}
