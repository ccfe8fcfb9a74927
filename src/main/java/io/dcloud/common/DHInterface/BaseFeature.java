package io.dcloud.common.DHInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a feature's plug-in parts.
 */
public class BaseFeature {

	/**
	 * A module that a feature loads by class name (it needs a public no-argument constructor).
	 */
	public static abstract class BaseModule {
		public abstract JSONObject toJSONObject() throws JSONException;
	}
}
