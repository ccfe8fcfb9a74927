/*
 * Parses a JSON reply into a bean that holds an optional template object and a list of app
 * entries. The String overload turns the text into a JSONObject and hands it to the JSONObject
 * overload. That overload fills each nested type through its setters, but only for keys that are
 * present. Parse errors are printed and swallowed separately for the template block and the apps
 * block, so a bad template still leaves the apps readable, and the reverse.
 */
package io.dcloud.appstream.bean;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class W2APreUpdateResponse {
	/**
	 * Both fields stay null when their key is absent or unreadable; apps also stays null for an
	 * empty array.
	 */
	private W2ATemplate w2ATemplate;
	private ArrayList<App> apps;

	public W2ATemplate getWap2AppTemplate() {
		return w2ATemplate;
	}

	public void setWap2AppTemplate(W2ATemplate wap2AppTemplate) {
		this.w2ATemplate = wap2AppTemplate;
	}


	public ArrayList<App> getApps() {
		return apps;
	}

	public void setApps(ArrayList<App> apps) {
		this.apps = apps;
	}

	/**
	 * Returns null for null or empty text, or for text that is not a JSON object; otherwise
	 * returns what the object overload gives.
	 */
	public static W2APreUpdateResponse parseJson(String jsonStr) {
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject jsonObject = new JSONObject(jsonStr);
				return parseJson(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Returns a new instance for any non-null input, even when neither key exists. Fields that are
	 * not read keep their Java defaults, 0 for ints and null for strings. For example,
	 * {"apps":[{"appid":"a"}]} gives a null template and one App with appid "a", ret 0 and up_mode
	 * 0.
	 */
	public static W2APreUpdateResponse parseJson(JSONObject jsonObject) {
		W2APreUpdateResponse wap2AppUpdate = null;
		if (jsonObject != null) {
			wap2AppUpdate = new W2APreUpdateResponse();
			if (jsonObject.has("wap2app_template")) {
				try {
					// getJSONObject throws when the value is not an object; the catch below then
					// leaves the template null.
					JSONObject wap2appTemplateJo = jsonObject
							.getJSONObject("wap2app_template");
					if (wap2appTemplateJo != null) {
						W2ATemplate wap2AppTemplate = new W2ATemplate();
						if (wap2appTemplateJo.has("ret")) {
							wap2AppTemplate.setRet(wap2appTemplateJo
									.getInt("ret"));
						}
						if (wap2appTemplateJo.has("wap2app_url")) {
							wap2AppTemplate.setWap2app_url(wap2appTemplateJo
									.getString("wap2app_url"));
						}
						wap2AppUpdate.setWap2AppTemplate(wap2AppTemplate);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// If any element fails, the loop is abandoned and setApps is never reached, so apps
			// stays null even when earlier entries were good. An element whose "ret" is not
			// numeric is one such case.
			if (jsonObject.has("apps")) {
				try {
					JSONArray appsJa = jsonObject.getJSONArray("apps");
					if (appsJa != null && appsJa.length() > 0) {
						ArrayList<App> apps = new ArrayList<W2APreUpdateResponse.App>(
								appsJa.length());
						for (int i = 0; i < appsJa.length(); i++) {
							// A non-object element makes getJSONObject throw, which ends the loop
							// as described above.
							JSONObject appJo = appsJa.getJSONObject(i);
							if (appJo != null) {
								App app = new App();
								if (appJo.has("appid")) {
									app.setAppid(appJo.getString("appid"));
								}
								if (appJo.has("ret")) {
									app.setRet(appJo.getInt("ret"));
								}
								if (appJo.has("desc")) {
									app.setDesc(appJo.getString("desc"));
								}
								if (appJo.has("type")) {
									app.setType(appJo.getString("type"));
								}
								if (appJo.has("url")) {
									app.setUrl(appJo.getString("url"));
								}
								if (appJo.has("up_mode")) {
									app.setUp_mode(appJo.getInt("up_mode"));
								}
								if (appJo.has("icon_url")) {
									app.setIcon_url(appJo.getString("icon_url"));
								}
								if (appJo.has("splash_url")) {
									app.setSplash_url(appJo
											.getString("splash_url"));
								}
								// The lowercase JSON key "sitemap" is stored in siteMap.
								if (appJo.has("sitemap")) {
									app.setSiteMap(appJo.getString("sitemap"));
								}
								apps.add(app);
							}
						}
						wap2AppUpdate.setApps(apps);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
		return wap2AppUpdate;
	}

	public static class W2ATemplate {
		private int ret;
		private String wap2app_url;

		public int getRet() {
			return ret;
		}

		public void setRet(int ret) {
			this.ret = ret;
		}

		public String getWap2app_url() {
			return wap2app_url;
		}

		public void setWap2app_url(String wap2app_url) {
			this.wap2app_url = wap2app_url;
		}

	}

	public static class App {
		private String appid;
		private int ret;
		private String desc;
		private String type;
		private String url;
		private int up_mode;
		private String icon_url;
		private String splash_url;
		private String siteMap;

		public String getAppid() {
			return appid;
		}

		public void setAppid(String appid) {
			this.appid = appid;
		}

		public int getRet() {
			return ret;
		}

		public void setRet(int ret) {
			this.ret = ret;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public int getUp_mode() {
			return up_mode;
		}

		public void setUp_mode(int up_mode) {
			this.up_mode = up_mode;
		}

		public String getIcon_url() {
			return icon_url;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
		}

		public String getSplash_url() {
			return splash_url;
		}

		public void setSplash_url(String splash_url) {
			this.splash_url = splash_url;
		}

		public String getSiteMap() {
			return siteMap;
		}

		public void setSiteMap(String siteMap) {
			this.siteMap = siteMap;
		}

		@Override
		public String toString() {
			String result = "";
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("appid", appid);
				jsonObject.put("ret", ret);
				jsonObject.put("desc", desc);
				jsonObject.put("type", type);
				jsonObject.put("url", url);
				jsonObject.put("up_mode", up_mode);
				jsonObject.put("icon_url", icon_url);
				jsonObject.put("splash_url", splash_url);
				jsonObject.put("siteMap", siteMap);
				result = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
