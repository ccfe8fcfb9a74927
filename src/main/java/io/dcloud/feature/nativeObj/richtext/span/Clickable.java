/*
 * Contract for spans that react to clicks in a webview and carry a URL.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

public interface Clickable {
	void onClick(View v, IWebview iWebView);
	boolean isClickable();
	String getUrl();
}
