/*
 * Base module with empty default hooks for traffic calls made from script; unless a subclass
 * overrides them, freetrafficIsValid reports true and toJSONObject returns null.
 * StreamAppFeatureImpl casts the first loaded module to this type and forwards its calls here.
 */
package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IReflectAble;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTrafficFree extends BaseFeature.BaseModule
		implements
		IReflectAble {

	public void checkTrafficFreeInterface() {}

	public void freetrafficRequest(IWebview webview, JSONArray array){

	}

	public void freetrafficBind(IWebview webview, JSONArray array) {

	}

	public void freetrafficRelease(IWebview webview, JSONArray array){

	}

	public void freetrafficInfo(IWebview webview, JSONArray array){

	}

	public boolean freetrafficIsValid(IWebview webview, JSONArray array){
		return true;
	}

	public void onStateChange(int state, int code) {
	}


	@Override
	public JSONObject toJSONObject() throws JSONException {
		return null;
	}
}
