/*
 * Handles the hr tag. parse reads the align, width and size attributes and fills in defaults, and
 * render appends a newline plus a placeholder character covered by a DividerSpan that draws the
 * rule. Width and size strings are converted to pixels through the rich text context. The colour
 * comes from the border-color style, or a light grey default when that style is absent.
 */
package io.dcloud.feature.nativeObj.richtext.tag;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import io.dcloud.feature.nativeObj.richtext.RichTextContext;
import io.dcloud.feature.nativeObj.richtext.span.DividerSpan;

import org.xmlpull.v1.XmlPullParser;

/**
 * 
 * @Description hr标签对应的处理逻辑
 */
public class DividerNode extends ElementNode {

	String align; // 对齐方式,该属性为兼容HTML5中定义的属性，建议使用css样式代替
	String width; // 宽度,该属性为兼容HTML5中定义的属性，建议使用css样式代替
	String size; // 粗细,该属性为兼容HTML5中定义的属性，建议使用css样式代替 

	@Override
	public void parse(XmlPullParser attr) {
		super.parse(attr);
		align = attr.getAttributeValue(attr.getNamespace(), "align");
		width = attr.getAttributeValue(attr.getNamespace(), "width");
		if (TextUtils.isEmpty(width)) {
			// A missing width makes the rule as wide as the full text width.
			width = "100%";
		}
		size = attr.getAttributeValue(attr.getNamespace(), "size");
		if(TextUtils.isEmpty(size)) {
			size = "1px";
		}
		
	}

	@Override
	public void render(
			RichTextContext mRichText,
			TextView mTextView,
			SpannableStringBuilder spannableStringBuilder) {
		spannableStringBuilder.append("\n");
		// The placeholder character is replaced by the span when drawn, so it only reserves a
		// place in the text.
		spannableStringBuilder.append("1");
		int borderColor = mRichText.stringToColor(getBorderColor());
		
		// Alignment defaults to 0, which DividerSpan draws centred; only left and right, in any
		// case, change it.
		int alignCode = 0;
		if("left".equalsIgnoreCase(align)) {
			alignCode = 1;
		}else if ("right".equalsIgnoreCase(align)) {
			alignCode = 2;
		}
		int twidth = (int) mRichText.convertWidth(width, 1.0f);
		int tsize = (int) mRichText.convertHeight(size, 1.0f);//竖直方向的尺寸，作为粗细使用
		DividerSpan dividerSpan = new DividerSpan(alignCode, tsize, twidth, borderColor, (int)mRichText.convertWidth("100%", 1.0f));
		spannableStringBuilder.setSpan(dividerSpan,
				spannableStringBuilder.length() - 1,
				spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

	}

	String getBorderColor() {
		String color = "#EEEEEE";
		if (styles != null && styles.containsKey("border-color")) {
			return styles.get("border-color");
		} else {
			return color;
		}

	}
}
