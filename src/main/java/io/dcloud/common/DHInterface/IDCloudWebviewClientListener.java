/*
 * Declares callbacks with the same signatures as Android's WebViewClient hooks, so one object can
 * take page start and finish, URL override, request interception, history update, SSL error and
 * load error events from a WebView.
 */
package io.dcloud.common.DHInterface;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

/**
*webviewclient 扩充包装
*/
public interface IDCloudWebviewClientListener extends IReflectAble{
	boolean shouldOverrideUrlLoading(WebView view, String url);
	/**
	 * The String form matches the older WebViewClient hook, the WebResourceRequest overload below
	 * the newer one.
	 */
	WebResourceResponse shouldInterceptRequest(WebView view, String url);
	WebResourceResponse shouldInterceptRequest(WebView view,  android.webkit.WebResourceRequest request);
	void onPageFinished(WebView view, String url);
	/**
	 * The handler's proceed or cancel decides whether the page keeps loading.
	 */
	void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error);
	void doUpdateVisitedHistory(WebView view, String url, final boolean isReload);
	void onPageStarted(WebView view, String url, Bitmap favicon);
	void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
}
