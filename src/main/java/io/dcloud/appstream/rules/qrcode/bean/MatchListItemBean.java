/*
 * Holds one entry of a MatchListBean list: caption, action, clipboard text, toast, appid, url and
 * nested parameters. parserFromJson fills these fields from a JSON object, and parserFromJsonStr
 * parses text first.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchListItemBean implements Serializable {
    private String caption;
    private String action;
    private String clipboard;
    private String toast;
    private String appid;
    private String url;
    private MatchParametersBean parameters;

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String clipboard) {
        this.clipboard = clipboard;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public MatchParametersBean getParameters() {
        return parameters;
    }

    public void setParameters(MatchParametersBean parameters) {
        this.parameters = parameters;
    }


    /**
     * Returns null for null or empty text and for text that fails to parse as a JSON object. The
     * JSONException is printed rather than thrown.
     */
    public static MatchListItemBean parserFromJsonStr(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return parserFromJson(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Never returns null for a non-null object. Each string field is set only when its key exists,
     * so absent keys leave null; in MatchBean, by contrast, a missing action becomes "". A present
     * key holding a number or boolean is stored as its text, because optString converts the value.
     */
    public static MatchListItemBean parserFromJson(JSONObject json) {
        MatchListItemBean bean = null;
        if (json != null) {
            bean = new MatchListItemBean();

            if (json.has("caption")) {
                bean.setCaption(json.optString("caption"));
            }
            if (json.has("action")) {
                bean.setAction(json.optString("action"));
            }
            if (json.has("clipboard")) {
                bean.setClipboard(json.optString("clipboard"));
            }
            if (json.has("toast")) {
                bean.setToast(json.optString("toast"));
            }
            if (json.has("appid")) {
                bean.setAppid(json.optString("appid"));
            }
            if (json.has("url")) {
                bean.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // A "parameters" value that is not an object gives null here, through the
                // JSONObject overload of parser.
                bean.setParameters(MatchParametersBean.parser(json.optJSONObject("parameters")));
            }
        }
        return bean;
    }

}
