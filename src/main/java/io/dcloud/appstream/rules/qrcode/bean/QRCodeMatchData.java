/*
 * Top-level container parsed from JSON, holding version, ret and type values plus a list of
 * MatchBean rules built from the "data" array. parserFromJsonStr parses text and hands the object
 * to parserFromJson. parserFromJson passes each object in the array to MatchBean.parserFromJson
 * and keeps every result.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodeMatchData implements Serializable {
    private String version;
    /**
     * These -1 defaults remain only on beans created directly with the constructor, because
     * parserFromJson always overwrites ret and type.
     */
    private int ret = -1;
    private int type = -1;
    private List<MatchBean> data;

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

    public List<MatchBean> getData() {
        return data;
    }

    public void setData(List<MatchBean> data) {
        this.data = data;
    }

    /**
     * Returns null for null or empty text and for malformed JSON, printing the JSONException
     * instead of throwing it.
     */
    public static QRCodeMatchData parserFromJsonStr(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return parserFromJson(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static QRCodeMatchData parserFromJson(JSONObject json) {
        QRCodeMatchData data = null;
        if (json != null) {
            data = new QRCodeMatchData();

            data.setVersion(json.optString("version"));
            // optInt returns 0 when the key is missing or not numeric, so {} gives ret 0 and type
            // 0, not -1. version becomes "" in the same case.
            data.setRet(json.optInt("ret"));
            data.setType(json.optInt("type"));
            if (json.has("data")) {
                JSONArray dataJsonArr = json.optJSONArray("data");
                if (dataJsonArr != null && dataJsonArr.length() > 0) {
                    List<MatchBean> matchBeans = new ArrayList<MatchBean>(dataJsonArr.length());
                    for (int i = 0; i < dataJsonArr.length(); i++) {
                        // Entries that are not objects are skipped, so [1, {"action":"a"}] yields
                        // one MatchBean. data stays null when no entry is an object. A
                        // PatternSyntaxException from an entry's "match" list is not caught here
                        // and leaves this method.
                        JSONObject matchBeanJsonObj = dataJsonArr.optJSONObject(i);
                        if (matchBeanJsonObj != null) {
                            MatchBean matchBean = MatchBean.parserFromJson(matchBeanJsonObj);
                            if (matchBean != null) {
                                matchBeans.add(matchBean);
                            }
                        }
                    }

                    if (matchBeans != null && matchBeans.size() > 0) {
                        data.setData(matchBeans);
                    }
                }
            }
        }
        return data;
    }
}
