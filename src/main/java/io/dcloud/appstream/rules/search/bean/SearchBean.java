/*
 * Holds one search-engine entry and its nested Parameters record. Each can build itself from a
 * JSON object or string and write itself back out as JSON. Parsing uses org.json's optional
 * getters, so missing keys become empty strings rather than null. toString emits the JSON text
 * that the containing list is cached as.
 */
package io.dcloud.appstream.rules.search.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchBean implements Serializable {

    private String caption;
    private String action;
    private String url;
    private String appid;

    private String id;

    private Parameters parameters;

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

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getId() {
        // Null maps to the empty string here, but values parsed from JSON are already empty rather
        // than null when their key is absent.
        return id == null ? "" : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters parameters) {
        this.parameters = parameters;
    }

    /**
     * Null or empty input returns null without parsing; malformed JSON is logged and also yields
     * null.
     */
    public static SearchBean parserFromJsonStr(String jsonStr) {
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
     * Returns null only for a null object. Each string field uses optString, so {"caption":"Web"}
     * gives caption "Web" and "" for action, url, appid and id.
     */
    public static SearchBean parserFromJson(JSONObject jsonObj) {
        SearchBean searchBean = null;
        if (jsonObj != null) {
            searchBean = new SearchBean();
            searchBean.setCaption(jsonObj.optString("caption"));
            searchBean.setAction(jsonObj.optString("action"));
            searchBean.setUrl(jsonObj.optString("url"));
            searchBean.setAppid(jsonObj.optString("appid"));
            searchBean.setId(jsonObj.optString("id"));
            // The key must be present for parameters to be set; if its value is not an object,
            // optJSONObject returns null, Parameters.parserFromJson returns null too, and
            // parameters ends up null.
            if (jsonObj.has("parameters")) {
                JSONObject parametersJsonObj = jsonObj.optJSONObject("parameters");
                Parameters parameters = Parameters.parserFromJson(parametersJsonObj);
                searchBean.setParameters(parameters);
            }
        }
        return searchBean;
    }

    /**
     * org.json removes a key whose value is null, so fields left null are omitted here and come
     * back as empty strings when this output is parsed again.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("caption", caption);
            jsonObj.put("action", action);
            jsonObj.put("url", url);
            jsonObj.put("appid", appid);
            jsonObj.put("id", id);
            if (parameters != null) {
                jsonObj.put("parameters", parameters.toJSONObject());
            }
        } catch (Exception e) {
            jsonObj = null;
        }
        return jsonObj;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = toJSONObject();
        return jsonObj != null ? jsonObj.toString() : super.toString();
    }

    /**
     * Static nested, so it holds no reference to an enclosing SearchBean and can be serialized and
     * parsed on its own.
     */
    public static class Parameters implements Serializable {
        private String type;
        private String richurl;
        private String arguments;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getRichurl() {
            return richurl;
        }

        public void setRichurl(String richurl) {
            this.richurl = richurl;
        }

        public String getArguments() {
            return arguments;
        }

        public void setArguments(String arguments) {
            this.arguments = arguments;
        }

        public static Parameters parserFromJsonStr(String jsonStr) {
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
         * Follows the outer parser's rules: null in gives null out, and absent keys become empty
         * strings.
         */
        public static Parameters parserFromJson(JSONObject jsonObj) {
            Parameters parameters = null;
            if (jsonObj != null) {
                parameters = new Parameters();
                parameters.setType(jsonObj.optString("type"));
                parameters.setRichurl(jsonObj.optString("richurl"));
                parameters.setArguments(jsonObj.optString("arguments"));
            }
            return parameters;
        }

        /**
         * Null fields are left out of the output, as in the outer toJSONObject.
         */
        public JSONObject toJSONObject() {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject();
                jsonObj.put("type", type);
                jsonObj.put("richurl", richurl);
                jsonObj.put("arguments", arguments);
            } catch (Exception e) {
                jsonObj = null;
            }
            return jsonObj;
        }

        @Override
        public String toString() {
            JSONObject jsonObj = toJSONObject();
            return jsonObj != null ? jsonObj.toString() : super.toString();
        }
    }

}
