/*
 * Base node for a parsed tag. parse reads id, tag name, onclick and the style attribute at the
 * current XmlPullParser position. By default render appends one newline to mark a block break.
 */
package io.dcloud.feature.nativeObj.richtext.tag;

import android.text.SpannableStringBuilder;
import android.widget.TextView;

import io.dcloud.feature.nativeObj.richtext.RichTextContext;

import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class ElementNode {
	public ElementNode parent;
	public HashMap<String,String> styles; // 标签的style属性对应的key-value存储
	public String elementId; // 当前标签的id属性
	public String tagName; // 当前node的标签名称
	public String onClick; // onclick对应的js脚本

	public void parse(XmlPullParser attr) {
		elementId = attr.getAttributeValue(attr.getNamespace(), "id");
		tagName = attr.getName();
		parseStyle(attr.getAttributeValue(attr.getNamespace(), "style"));
		onClick = attr.getAttributeValue(attr.getNamespace(), "onclick");
	}

	public void parseStyle(String styleStr) {
		if (styleStr != null) {
			// A style such as color:red; font-size:14px gives the entries color→red and
			// font-size→14px; an entry without a colon throws on s[1] and is skipped.
			String[] styles = styleStr.split(";");
			if (styles!=null&&styles.length>0) {
				// The map is created only when a style attribute exists, so styles stays null
				// otherwise.
				this.styles = new HashMap<String, String>(2);
				for (int i = 0; i < styles.length; i++) {
					try {
						String style = styles[i];
						String[] s = style.split(":");
						String key = s[0].trim();
						String value = s[1].trim();
						this.styles.put(key, value);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * 定义\n为H5块级元素的换行
	 */
	public void render(RichTextContext mRichText, TextView spanned, SpannableStringBuilder spannableStringBuilder) {

		spannableStringBuilder.append("\n");
	}
}
