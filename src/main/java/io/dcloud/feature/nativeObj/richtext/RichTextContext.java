/*
 * Holds the node list and image table that parse fills and render consumes. setRichText runs parse
 * then render, and render walks mNodes in order: it draws img nodes itself and hands every other
 * node its own render. The touch listener maps a touch point to a character offset and fires the
 * first Clickable span found there. stringToColor, convertWidth, convertHeight and getDefaultColor
 * turn attribute text into colors and pixel sizes; renderImage uses the two size helpers.
 */
package io.dcloud.feature.nativeObj.richtext;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.feature.nativeObj.richtext.span.Clickable;
import io.dcloud.feature.nativeObj.richtext.span.ImageClickSpan;
import io.dcloud.feature.nativeObj.richtext.tag.DividerNode;
import io.dcloud.feature.nativeObj.richtext.tag.ElementNode;
import io.dcloud.feature.nativeObj.richtext.tag.FontNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * -@Description 富文本: 用XML pull解析器把类似HTML的文本解析成节点(FontNode/DividerNode/ElementNode),
 * 再渲染成TextView中的span; 点击带onclick的span时在IWebview中执行其脚本。
 */
public class RichTextContext {
	/** 作为FontNode处理的文字标签 */
	static final List<String> FONT_TAGS = Arrays.asList("font", "a", "p", "span", "b", "i", "u", "em", "strong", "label");

	IWebview mWebview;
	TextView mTextView;
	/**
	 * Nodes in render order: text nodes are added at their start tag, all other nodes at their end
	 * tag.
	 */
	ArrayList<ElementNode> mNodes = new ArrayList<ElementNode>();
	/** img标签的 {src, width, height} */
	HashMap<ElementNode, String[]> mImages = new HashMap<ElementNode, String[]>();

	public RichTextContext(IWebview webview, TextView textView) {
		mWebview = webview;
		mTextView = textView;
		mTextView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				Layout layout = mTextView.getLayout();
				// Only DOWN and UP are handled; moves and cancels pass through to the TextView.
				if ((action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN)
						|| layout == null || !(mTextView.getText() instanceof Spanned)) {
					return false;
				}
				// Converts view coordinates to layout coordinates by removing padding and adding
				// scroll.
				int x = (int) event.getX() - mTextView.getTotalPaddingLeft() + mTextView.getScrollX();
				int y = (int) event.getY() - mTextView.getTotalPaddingTop() + mTextView.getScrollY();
				int line = layout.getLineForVertical(y);
				int off = layout.getOffsetForHorizontal(line, x);
				if (off > layout.getLineStart(line) && layout.getPrimaryHorizontal(off) > x) {
					off--; // 点在该字符的右半边时取的是其后的位置
				}
				// The range off to off+1 covers one character, so a span is hit only if it covers
				// the character that was touched.
				Clickable[] spans = ((Spanned) mTextView.getText()).getSpans(off, off + 1, Clickable.class);
				if (spans.length == 0) {
					return false;
				}
				if (action == MotionEvent.ACTION_UP) {
					spans[0].onClick(v, mWebview);
				}
				// Consuming DOWN over a span makes the following UP arrive here; the click fires
				// only on UP.
				return true;
			}
		});
	}

	/**
	 * 解析富文本并显示到TextView
	 */
	public void setRichText(String richText) {
		parse(richText);
		render();
	}

	void parse(String richText) {
		mNodes.clear();
		mImages.clear();
		ElementNode current = null;
		try {
			XmlPullParser parser = Xml.newPullParser();
			// 富文本可以有多个顶层标签, 外面包一层(深度1)不生成节点
			parser.setInput(new StringReader("<richtext>" + richText + "</richtext>"));
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				// Depth 1 is the wrapper, so it never becomes a node and its end tag is ignored.
				if (type == XmlPullParser.START_TAG && parser.getDepth() > 1) {
					String tag = parser.getName().toLowerCase();
					// hr becomes a DividerNode, the FONT_TAGS become FontNodes, and any other tag,
					// img included, becomes a plain ElementNode.
					ElementNode node = "hr".equals(tag) ? new DividerNode()
							: FONT_TAGS.contains(tag) ? new FontNode() : new ElementNode();
					node.parse(parser);
					node.parent = current;
					// Attributes are read while the parser is still on the start tag; absent ones
					// are stored as null.
					if ("img".equals(tag)) {
						mImages.put(node, new String[] { parser.getAttributeValue(null, "src"),
								parser.getAttributeValue(null, "width"), parser.getAttributeValue(null, "height") });
					}
					if (node instanceof FontNode) {
						mNodes.add(node);
					}
					// current tracks the innermost open element, and each new node is linked to it
					// through parent.
					current = node;
				} else if (type == XmlPullParser.END_TAG && parser.getDepth() > 1) {
					// 其他标签(块级的换行、hr、img)在其内容之后渲染
					if (!(current instanceof FontNode)) {
						mNodes.add(current);
					}
					current = current.parent;
				} else if (type == XmlPullParser.TEXT && !parser.isWhitespace()) {
					// 文字归当前的文字标签; 其子标签之后(或非文字标签里)的文字另成一个继承其样式的span节点
					if (current instanceof FontNode && ((FontNode) current).text == null
							&& mNodes.get(mNodes.size() - 1) == current) {
						((FontNode) current).text = parser.getText();
					} else {
						// For <b>x<i>y</i>z</b>, "x" fills b and "y" fills i. "z" arrives after i
						// was appended, so it becomes a new span whose parent is b.
						FontNode node = new FontNode();
						node.tagName = "span";
						node.parent = current;
						node.text = parser.getText();
						mNodes.add(node);
					}
				}
			}
		} catch (Exception e) {
			// 格式错误时显示已解析的部分
			Log.e("richtext", "parse error: " + e);
		}
	}

	void render() {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		for (ElementNode node : mNodes) {
			// img nodes never reach their own render; they are drawn here as an image span.
			if (mImages.containsKey(node)) {
				renderImage(node, mImages.get(node), builder);
			} else {
				node.render(this, mTextView, builder);
			}
		}
		mTextView.setText(builder);
	}

	private void renderImage(ElementNode node, String[] img, SpannableStringBuilder builder) {
		Drawable drawable = null;
		String path = img[0];
		if (!TextUtils.isEmpty(path)) {
			IApp app = mWebview == null ? null : mWebview.obtainApp();
			if (app != null) {
				path = app.convert2AbsFullPath(mWebview.obtainFullUrl(), path);
			}
			if (path != null && path.startsWith("file://")) {
				path = path.substring("file://".length());
			}
			drawable = path == null ? null : Drawable.createFromPath(path);
		}
		// 48 dp in pixels, for example 144 px at density 3, used when the drawable reports no size
		// of its own.
		int defaultSize = (int) (48 * mTextView.getResources().getDisplayMetrics().density);
		if (drawable == null) {
			drawable = new ColorDrawable(0xFFCCCCCC); // 取不到图片时的占位
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : defaultSize;
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : defaultSize;
		// Explicit attributes override the intrinsic size. Width "50%" of a 600 px content area
		// gives 300, and "80" gives 80.
		drawable.setBounds(0, 0, TextUtils.isEmpty(img[1]) ? w : (int) convertWidth(img[1], 1.0f),
				TextUtils.isEmpty(img[2]) ? h : (int) convertHeight(img[2], 1.0f));
		// An image inside a FontNode takes that node's href, if it has one.
		String href = node.parent instanceof FontNode ? ((FontNode) node.parent).href : null;
		// U+FFFC is the object replacement character, the one-character placeholder the ImageSpan
		// draws over.
		builder.append("\uFFFC");
		builder.setSpan(new ImageClickSpan(drawable, img[0], ImageSpan.ALIGN_BOTTOM, node.onClick, href),
				builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * "#rgb", "#rrggbb", "#aarrggbb", 颜色名, "rgb(r,g,b)", "rgba(r,g,b,a)"; 无法识别时为默认文字颜色
	 */
	public int stringToColor(String value) {
		try {
			String s = value.trim().toLowerCase();
			if (s.startsWith("rgb")) {
				// Takes the text between the parentheses. For example, "rgba(255,0,0,0.5)" gives
				// alpha (int)(0.5*255) = 127 and red 255.
				String[] v = s.substring(s.indexOf('(') + 1, s.indexOf(')')).split(",");
				int alpha = v.length > 3 ? (int) (Float.parseFloat(v[3].trim()) * 255) : 255;
				return Color.argb(alpha, Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
						Integer.parseInt(v[2].trim()));
			}
			if (s.length() == 4 && s.charAt(0) == '#') {
				// "#abc" is expanded to "#aabbcc" before it reaches Color.parseColor.
				s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
			}
			return Color.parseColor(s);
		} catch (Exception e) {
			return getDefaultColor(false);
		}
	}

	/**
	 * 宽度: "50%" 相对TextView内容区宽度, "2px" 为像素; 无法识别时为整个宽度
	 */
	public float convertWidth(String value, float scale) {
		// Before layout getWidth is 0, so the measured width is tried next, then the screen width.
		int width = mTextView.getWidth() > 0 ? mTextView.getWidth() : mTextView.getMeasuredWidth();
		if (width <= 0) {
			width = mTextView.getResources().getDisplayMetrics().widthPixels;
		}
		float base = width - mTextView.getTotalPaddingLeft() - mTextView.getTotalPaddingRight();
		// An unreadable width falls back to the full content width; a 640 px view with 20 px
		// padding on each side gives 600.
		return PdrUtil.parseFloat(value, base, base, scale);
	}

	/**
	 * 高度: "50%" 相对TextView内容区高度, "2px" 为像素; 无法识别时为0
	 */
	public float convertHeight(String value, float scale) {
		int height = mTextView.getHeight() > 0 ? mTextView.getHeight() : mTextView.getMeasuredHeight();
		if (height <= 0) {
			height = mTextView.getResources().getDisplayMetrics().heightPixels;
		}
		float base = height - mTextView.getTotalPaddingTop() - mTextView.getTotalPaddingBottom();
		// Unlike width, an unreadable height gives 0.
		return PdrUtil.parseFloat(value, base, 0, scale);
	}

	/**
	 * 默认颜色: 链接用TextView的链接颜色, 其他用其文字颜色
	 */
	public int getDefaultColor(boolean isLink) {
		if (isLink) {
			return mTextView.getLinkTextColors() != null ? mTextView.getLinkTextColors().getDefaultColor() : Color.BLUE;
		}
		return mTextView.getCurrentTextColor();
	}
}
