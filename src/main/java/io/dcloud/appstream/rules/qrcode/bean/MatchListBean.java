/*
 * Parses a titled list of entries from JSON, turning each object in "items" into a
 * MatchListItemBean. MatchBean.parserFromJson calls parserFromJson for its "list" key.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchListBean implements Serializable {

    private String title;
    private List<MatchListItemBean> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<MatchListItemBean> getItems() {
        return items;
    }

    public void setItems(List<MatchListItemBean> items) {
        this.items = items;
    }

    /**
     * Null for null or empty text and for malformed JSON (the exception is printed); otherwise
     * delegates to parserFromJson.
     */
    public static MatchListBean parserFromJsonStr(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return parserFromJson(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static MatchListBean parserFromJson(JSONObject json) {
        MatchListBean bean = null;
        if (json != null) {
            bean = new MatchListBean();
            // title stays null when the key is absent, not an empty string.
            if (json.has("title")) {
                bean.setTitle(json.optString("title"));
            }
            if (json.has("items")) {
                JSONArray itemsJsonArr = json.optJSONArray("items");
                if (itemsJsonArr != null && itemsJsonArr.length() > 0) {
                    List<MatchListItemBean> items = new ArrayList<MatchListItemBean>(itemsJsonArr.length());
                    for (int i = 0; i < itemsJsonArr.length(); i++) {
                        // Entries that are not JSON objects are skipped, so [1, {"caption":"a"}]
                        // yields one item. items stays null unless at least one entry was parsed,
                        // so an empty array leaves it null.
                        JSONObject matchListItemJsonObj = itemsJsonArr.optJSONObject(i);
                        if (matchListItemJsonObj != null) {
                            MatchListItemBean matchListItemBean = MatchListItemBean.parserFromJson(matchListItemJsonObj);
                            if (matchListItemBean != null) {
                                items.add(matchListItemBean);
                            }
                        }
                    }

                    if (items != null && items.size() > 0) {
                        bean.setItems(items);
                    }
                }
            }
        }
        return bean;
    }

}
