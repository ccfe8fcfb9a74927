/*
 * Holds one match rule read from JSON: regular-expression patterns plus action, appid, scheme,
 * url, toast and nested parameters, list and type data. parserFromJsonStr parses text and hands
 * the object to parserFromJson. parserFromJson copies the keys that are present and compiles each
 * non-empty "match" string into a Pattern. It passes nested objects to MatchParametersBean.parser
 * and MatchListBean.parserFromJson. toJsonObject rebuilds a JSONObject from the current fields,
 * and toString renders that object as text.
 */
package io.dcloud.appstream.rules.qrcode.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchBean implements Serializable {

    private String action;
    private String appid;
    private String scheme;
    private String url;
    private String toast;
    private MatchParametersBean parameters;
    private ArrayList<String> type;
    private MatchListBean list;

    /**
     * Compiled form of the JSON "match" array. It stays null unless at least one non-empty pattern
     * string was present, and toJsonObject writes each pattern's source text back under "match".
     */
    private List<Pattern> matchP;

    public List<Pattern> getMatchP() {
        return matchP;
    }

    public void setMatchP(List<Pattern> matchP) {
        this.matchP = matchP;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public MatchParametersBean getParameters() {
        return parameters;
    }

    public void setParameters(MatchParametersBean parameters) {
        this.parameters = parameters;
    }

    public MatchListBean getList() {
        return list;
    }

    public void setList(MatchListBean list) {
        this.list = list;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToast() {
        return toast;
    }

    public void setToast(String toast) {
        this.toast = toast;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public ArrayList<String> getType() {
        return type;
    }

    public void setType(ArrayList<String> type) {
        this.type = type;
    }

    /**
     * Returns null for null or empty text, and for text that is not a JSON object (the
     * JSONException is printed, not thrown). Otherwise it returns parserFromJson's result, which
     * is never null once an object was parsed.
     */
    public static MatchBean parserFromJsonStr(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                return parserFromJson(new JSONObject(jsonStr));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public static MatchBean parserFromJson(JSONObject json) {
        MatchBean bean = null;
        if (json != null) {
            bean = new MatchBean();

            // action is always set, because optString gives an empty string for a missing key. The
            // fields below stay null unless their key exists.
            bean.setAction(json.optString("action"));

            if (json.has("appid")) {
                bean.setAppid(json.optString("appid"));
            }
            if (json.has("toast")) {
                bean.setToast(json.optString("toast"));
            }
            if (json.has("scheme")) {
                bean.setScheme(json.optString("scheme"));
            }
            if (json.has("url")) {
                bean.setUrl(json.optString("url"));
            }
            if (json.has("parameters")) {
                // optJSONObject returns null when "parameters" is not an object, and the
                // JSONObject overload of MatchParametersBean.parser then returns null.
                bean.setParameters(MatchParametersBean.parser(json.optJSONObject("parameters")));
            }
            if (json.has("match")) {
                JSONArray matchJsonArr = json.optJSONArray("match");
                if (matchJsonArr != null && matchJsonArr.length() > 0) {
                    List<Pattern> patterns = new ArrayList<Pattern>(matchJsonArr.length());
                    for (int i = 0; i < matchJsonArr.length(); i++) {
                        // Blank entries are skipped, so ["", "^http"] yields one Pattern. An
                        // invalid expression makes Pattern.compile throw PatternSyntaxException,
                        // which neither parse method catches, so it reaches the caller.
                        if (!TextUtils.isEmpty(matchJsonArr.optString(i))) {
                            patterns.add(Pattern.compile(matchJsonArr.optString(i)));
                        }
                    }
                    if (patterns != null && patterns.size() > 0) {
                        bean.setMatchP(patterns);
                    }
                }
            }
            if (json.has("list")) {
                bean.setList(MatchListBean.parserFromJson(json.optJSONObject("list")));
            }
            // Unlike "match", every element is kept, empty strings included. An empty array still
            // sets an empty list rather than leaving type null.
            if (json.has("type")) {
                JSONArray typeJsonArray = json.optJSONArray("type");
                if (typeJsonArray != null) {
                    ArrayList<String> types = new ArrayList<String>();
                    for (int i = 0; i < typeJsonArray.length(); i++) {
                        types.add(typeJsonArray.optString(i));
                    }
                    bean.setType(types);
                }
            }
        }

        return bean;
    }

    /**
     * Builds a new object from the current fields. JSONObject.put with a null value removes the
     * key, so null string fields and a null type are simply absent from the result. Returns null
     * if any put throws.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("appid", appid);
            jsonObject.put("url", url);
            jsonObject.put("toast", toast);
            jsonObject.put("scheme", scheme);
            if (matchP != null) {
                JSONArray matchJsonArray = new JSONArray();
                for (Pattern pattern : matchP) {
                    matchJsonArray.put(pattern.pattern());
                }
                jsonObject.put("match", matchJsonArray);
            }

            if (parameters != null) {
                JSONObject parametersJsonObject = new JSONObject();
                // Writes the same three keys that MatchParametersBean.parser reads, so this part
                // of the output parses back into an equal parameters bean.
                parametersJsonObject.put("type", parameters.getType());
                parametersJsonObject.put("arguments", parameters.getArguments());
                parametersJsonObject.put("richurl", parameters.getRichurl());
                jsonObject.put("parameters", parametersJsonObject);
            }
            if (type != null) {
                JSONArray typeJsonArray = new JSONArray();
                for (String typeStr : type) {
                    typeJsonArray.put(typeStr);
                }
                jsonObject.put("type", typeJsonArray);
            } else {
                jsonObject.put("type", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        JSONObject jsonObject = toJsonObject();
        // Null when toJsonObject failed, so callers may get null text.
        return jsonObject != null ? jsonObject.toString() : null;
    }
}
