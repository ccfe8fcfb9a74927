package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

/**
 * A web view of the web runtime, as handed to a feature's calls by the host.
 */
public interface IWebview extends IReflectAble {
	/** The app whose page this web view shows. */
	IApp obtainApp();

	/** The full URL of the page shown. */
	String obtainFullUrl();

	Context getContext();

	Activity getActivity();

	/** Runs the script in the page. */
	void executeScript(String script);
}
