/*
 * Image span that adds a click script, a link URL and the image source to ImageSpan. A click runs
 * the script in the webview only when the script is non-empty, which is also what isClickable
 * reports.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;

import io.dcloud.common.DHInterface.IWebview;

/**
 * -@Description 扩展ImageSpan支持图片的点击和跳转
 */
public class ImageClickSpan extends ImageSpan implements Clickable {

	String href = ""; // 跳转的url
	String onClickScript; // 点中级后执行该JS
	String source = "";

	public ImageClickSpan(Drawable b, String source, int verticalAlignment,String onClickScript, String href) {
		super(b, source, verticalAlignment);
		this.onClickScript = onClickScript;
		this.href = href;
		// The source is kept in a field of its own so getSource can return it.
		this.source = source;
	}

	@Override
	public void onClick(View v, IWebview iWebView) {
		String onClickScript = getOnClickScript();
		Log.e("richtext", "img--onclick");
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
	
	public String getSource() {
		return source;
	}

}
