/*
 * Renders a text-bearing tag as styled spans. render appends the node's text and wraps p text in
 * newlines. It then covers just that text with an AHrefSpan for a tags, or a FontSpan for any
 * other tag. Font size, weight, style and decoration come from the node's own style map and, when
 * missing there, from FontNode ancestors through recursive lookups. For tags other than a, colour
 * also checks the color attribute before looking at ancestors. render does nothing when text is
 * null or empty.
 */
package io.dcloud.feature.nativeObj.richtext.tag;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.nativeObj.richtext.RichTextContext;
import io.dcloud.feature.nativeObj.richtext.span.AHrefSpan;
import io.dcloud.feature.nativeObj.richtext.span.FontSpan;

import org.xmlpull.v1.XmlPullParser;

/**
 * -@Description font标签，对一些文字样式进行了处理。
 */
public class FontNode extends ElementNode {

	public String text; // 文本
	public String color; // 颜色值
	public String href; // 跳转链接

	@Override
	public void parse(XmlPullParser attr) {
		super.parse(attr);
		color = attr.getAttributeValue(attr.getNamespace(), "color");
		href = attr.getAttributeValue(attr.getNamespace(), "href");
		
	}

	@Override
	public void render(
			RichTextContext mRichText,
			TextView mTextView,
			SpannableStringBuilder spannableStringBuilder) {
		if(!TextUtils.isEmpty(text)) {
			boolean isATag = "a".equalsIgnoreCase(tagName);
			boolean isPTag = "p".equalsIgnoreCase(tagName);
			if(isPTag) {
				spannableStringBuilder.append("\n");
			}
			spannableStringBuilder.append(text);
			float fontSize = PdrUtil.parseFloat(getFontSize(), 100f, FontSpan.defaultSize, 1f);
			// The default colour depends on whether this is an a tag; a colour found by getColor
			// replaces it.
			int color = mRichText.getDefaultColor(isATag);
			int bold = getBoldFlag();
			int italic = getItalicFlag();
			int underline = getDecorationFlag();

			String spannableColor = getColor();
			if (!TextUtils.isEmpty(spannableColor)) {
				color = mRichText.stringToColor(spannableColor);
			} 
			if(isATag) {
				
				AHrefSpan aHrefSpan = new AHrefSpan(fontSize, color, bold,
						italic, underline, onClick, href);
				
				// The start is the length minus the text length, so the span covers exactly the
				// appended text and not the leading newline of a p tag.
				spannableStringBuilder.setSpan(aHrefSpan,
						spannableStringBuilder.length() - text.length(),
						spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}else {
				
				FontSpan fontSpan = new FontSpan(fontSize, color, bold, italic, underline);
				spannableStringBuilder.setSpan(fontSpan,
						spannableStringBuilder.length() - text.length(),
						spannableStringBuilder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
			
			// With an exclusive end, this trailing newline appended after setSpan stays outside
			// the span.
			if(isPTag) {
				spannableStringBuilder.append("\n");
			}
		}
	}

	/**
	 * 获取当前样式的文字大小,当没有时从父级获取
	 */
	String getFontSize() {
		String text = null;
		if (styles != null && styles.containsKey("font-size")) {
			text = styles.get("font-size");
		} else if(parent!=null&&parent instanceof FontNode) {
			text = ((FontNode)parent).getFontSize();
		}
		return text;
	}

	private int getBoldFlag() {
		// Only the exact word bold counts, so a numeric weight such as 700 gives 0.
		return "bold".equalsIgnoreCase(getFontWeight()) ? 1 : 0;
	}


	String getFontWeight() {
		String text = null;
		if (styles != null && styles.containsKey("font-weight")) {
			text = styles.get("font-weight");
		} else if(parent!=null&&parent instanceof FontNode) {
			text = ((FontNode)parent).getFontWeight();
		}
		return text;
	}
	

	private int getItalicFlag() {
		return "italic".equalsIgnoreCase(getFontStyle()) ? 1 : 0;
	}

	String getFontStyle() {
		String text = null;
		if (styles != null && styles.containsKey("font-style")) {
			text = styles.get("font-style");
		} else if(parent!=null&&parent instanceof FontNode) {
			text = ((FontNode)parent).getFontStyle();
		}
		return text;
	}

	/**
	 * 下划线或着删除线
	 * 
	 * @return {0:默认不加，1：下划线，2：删除线}
	 */
	int getDecorationFlag() {
		String tmp = getTextDecoration();
		int value = 0;
		// Values are matched whole, so underline line-through gives 0, or 1 on an a tag, which is
		// underlined by default when nothing matches.
		if ("underline".equalsIgnoreCase(tmp)) {
			value = 1;
		} else if ("line-through".equalsIgnoreCase(tmp)) {
			value = 2;
		} else if ("a".equalsIgnoreCase(tagName)) {
			value = 1;
		}
		return value;
	}

	String getTextDecoration() {
		String text = null;
		if (styles != null && styles.containsKey("text-decoration")) {
			text = styles.get("text-decoration");
		} else if(parent!=null&&parent instanceof FontNode) {
			text = ((FontNode)parent).getTextDecoration();
		}
		return text;
	}

	/**
	 * 获取字体的颜色，当文字没有的时候，获取父节点
	 */
	String getColor() {
		String spannableColor = null;
		if (styles != null && styles.containsKey("color")) {
			spannableColor = styles.get("color");
		} else if (!TextUtils.isEmpty(color)&&!"a".equalsIgnoreCase(tagName)) {//a标签颜色走默认的逻辑
			spannableColor = color;
		}else if(parent!=null&&parent instanceof FontNode) {
			spannableColor = ((FontNode)parent).getColor();
		}
		return spannableColor;
	}
}
