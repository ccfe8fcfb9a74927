/*
 * Text span for an a tag that keeps the font styling of FontSpan and adds a click script and a
 * link URL. A click runs the script in the given webview only when the script is non-empty, and
 * isClickable applies that same test. getUrl returns the stored href.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

/**
 * -@Description 继承FontSpan 是在FontSpan的一些样式上增加了onclick处理和跳转处理
 */
public class AHrefSpan extends FontSpan implements Clickable {

	String href = ""; // 跳转的url
	String onClickScript; // 点中级后执行该JS

	/**
	 * @param underline
	 *            {0:默认不加，1：下划线，2：删除线}
	 */
	public AHrefSpan(float fontSize, int color, int bold, int italic, int underline, String onClickScript, String href) {
		super(fontSize, color, bold, italic, underline);
		this.onClickScript = onClickScript;
		this.href = href;
	}

	@Override
	public void onClick(View v, IWebview iWebView) {
		String onClickScript = getOnClickScript();
		Log.e("richtext", "href--onclick");
		// A null or empty script leaves the click as a log entry only.
		if (!TextUtils.isEmpty(onClickScript)) {
			iWebView.executeScript(onClickScript);
		}
	}

	public String getOnClickScript() {
		return onClickScript;
	}

	@Override
	public boolean isClickable() {
		return !TextUtils.isEmpty(getOnClickScript());
	}

	@Override
	public String getUrl() {
		return this.href;
	}
}
