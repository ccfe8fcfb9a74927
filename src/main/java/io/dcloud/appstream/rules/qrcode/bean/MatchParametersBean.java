/*
 * Holds the type, arguments and richurl strings read from a JSON object. MatchBean and
 * MatchListItemBean build it through the JSONObject overload of parser, and MatchBean.toJsonObject
 * writes the same three keys back.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchParametersBean implements Serializable {

    private String type;
    private String arguments;
    private String richurl;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getRichurl() {
        return richurl;
    }

    public void setRichurl(String richurl) {
        this.richurl = richurl;
    }

    /**
     * Null for null or empty text, or for text that fails to parse as a JSON object. The exception
     * is printed rather than thrown.
     */
    public static MatchParametersBean parser(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return parser(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static MatchParametersBean parser(JSONObject jsonObject) {
        MatchParametersBean bean = null;
        if (jsonObject != null) {
            bean = new MatchParametersBean();
            // All three fields are always set, because optString gives an empty string for a
            // missing key. A bean parsed from {} therefore holds "" in every field, never null.
            bean.setType(jsonObject.optString("type"));
            bean.setRichurl(jsonObject.optString("richurl"));
            bean.setArguments(jsonObject.optString("arguments"));
        }
        return bean;
    }

}
