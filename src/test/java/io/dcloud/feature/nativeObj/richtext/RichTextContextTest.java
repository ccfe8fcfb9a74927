/*
 * Renders HTML snippets with RichTextContext into the activity's first content TextView, then
 * checks the spans that result. IWebview is a dynamic proxy that records every executeScript
 * argument in scripts and returns null for every call. This lets click handling be observed
 * without a real webview. NATIVE graphics mode gives a real text layout, which tap() needs in
 * order to place touch points on characters.
 */
package io.dcloud.feature.nativeObj.richtext;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.nativeObj.richtext.span.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RichTextContextTest {
	Activity act = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
	TextView tv = (TextView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
	List<String> scripts = new ArrayList<String>();
	IWebview web = (IWebview) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { IWebview.class },
			(p, m, a) -> { if (m.getName().equals("executeScript")) scripts.add((String) a[0]); return null; });
	RichTextContext rt = new RichTextContext(web, tv);

	<T> T span(String text, Class<T> c) {
		Spanned s = (Spanned) tv.getText();
		int i = s.toString().indexOf(text);
		return s.getSpans(i, i + 1, c)[0];
	}

	/**
	 * Applies the span's draw state to a fresh TextPaint so its color, bold and skew can be read
	 * back. AHrefSpan objects are passed in here too, so they cast to FontSpan.
	 */
	static TextPaint paint(Object span) {
		TextPaint p = new TextPaint();
		((FontSpan) span).updateDrawState(p);
		return p;
	}

	/**
	 * Reads a private int field of DividerSpan through reflection.
	 */
	static int field(Object o, String name) throws Exception {
		Field f = DividerSpan.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}

	@Test
	public void rendersNodesIntoSpans() {
		rt.setRichText("<p style=\"font-size:14px;color:#ff0000\">Hi</p><hr align=\"left\" width=\"50%\" size=\"2px\"/>"
				+ "<a onclick=\"go()\" href=\"x.html\">more</a><img src=\"no.png\" onclick=\"big()\"/>");
		// The p adds a newline before and after "Hi". The hr is the "1" that its DividerSpan
		// covers. The img becomes the object replacement character U+FFFC.
		assertEquals("\nHi\n\n1more\uFFFC", tv.getText().toString());
		FontSpan hi = span("Hi", FontSpan.class);
		assertEquals(14, hi.getSize());
		assertEquals(0xFFFF0000, paint(hi).getColor());
		assertEquals("x.html", span("more", AHrefSpan.class).getUrl());
		assertTrue(span("\uFFFC", ImageClickSpan.class).isClickable());
		assertNotNull(span("1", DividerSpan.class));
		rt.setRichText("<div>Line one</div>Line two");
		// A div puts a newline between its text and the text that follows it, and adds no leading
		// newline.
		assertEquals("Line one\nLine two", tv.getText().toString());
	}

	@Test
	public void inheritsFromParentsAndDefaults() throws Exception {
		rt.setRichText("<font style=\"font-size:20px;bold;color:#00ff00;font-style:italic\">A<span style=\"font-weight:bold\">B</span></font>"
				+ "<div>C</div><a href=\"y\" color=\"#ff0000\">D</a><a style=\"text-decoration:none\">E</a><hr/>"
				+ "<hr width=\"50%\" size=\"3px\" style=\"border-color:#0000ff\"/>");
		TextPaint a = paint(span("A", FontSpan.class)), b = paint(span("B", FontSpan.class));
		assertEquals(20, span("B", FontSpan.class).getSize());
		assertEquals(0xFF00FF00, b.getColor());
		// B inherits the size, color and italic skew of its font tag, and is bold through its own
		// style. A is not bold, which shows the bare "bold" token in the font style has no effect.
		assertTrue(b.isFakeBoldText() && b.getTextSkewX() < 0 && !a.isFakeBoldText());
		// div 不是文字标签: C 不继承, 用默认大小与颜色
		assertEquals((int) FontSpan.defaultSize, span("C", FontSpan.class).getSize());
		assertEquals(tv.getCurrentTextColor(), paint(span("C", FontSpan.class)).getColor());
		TextPaint d = paint(span("D", AHrefSpan.class));
		// The link uses the TextView's link color, not the color attribute on the tag, and is
		// underlined even with text-decoration:none.
		assertEquals(tv.getLinkTextColors().getDefaultColor(), d.getColor());
		assertNotEquals(tv.getCurrentTextColor(), d.getColor());
		assertTrue(d.isUnderlineText() && paint(span("E", AHrefSpan.class)).isUnderlineText());
		Spanned s = (Spanned) tv.getText();
		DividerSpan[] hr = s.getSpans(0, s.length(), DividerSpan.class);
		int total = field(hr[0], "totalWidth");
		assertTrue(total > 0);
		// A bare hr spans the full width with thickness 1. The second hr is half as wide (integer
		// division of total by 2), 3 px thick and takes its color from border-color.
		assertEquals(total, field(hr[0], "lineWidth"));
		assertEquals(1, field(hr[0], "thickness"));
		assertEquals(total / 2, field(hr[1], "lineWidth"));
		assertEquals(3, field(hr[1], "thickness"));
		assertEquals(0xFF0000FF, field(hr[1], "color"));
	}

	/**
	 * Taps 2 px inside the glyph at the text's offset, adding the TextView padding. It sends a
	 * down event and then an up event, the pair a click needs.
	 */
	void tap(String text) {
		int off = tv.getText().toString().indexOf(text);
		Layout l = tv.getLayout();
		float x = l.getPrimaryHorizontal(off) + tv.getTotalPaddingLeft() + 2;
		float y = l.getLineTop(l.getLineForOffset(off)) + tv.getTotalPaddingTop() + 2;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			tv.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void clickRunsOnclickScript() {
		rt.setRichText("<p>plain</p><a href=\"z\">nolink</a><a onclick=\"go()\">more</a><img src=\"no.png\" onclick=\"big()\"/>");
		// 1 << 30 is MeasureSpec.EXACTLY, so the view is measured at exactly 400 by 800 px. It is
		// then laid out so that getLayout() is available to tap().
		tv.measure(400 | 1 << 30, 800 | 1 << 30);
		tv.layout(0, 0, 400, 800);
		tap("plain");
		tap("nolink");
		// Plain text and a link that has only an href run no script. Only onclick handlers do.
		assertTrue(scripts.isEmpty());
		tap("more");
		tap("\uFFFC");
		assertEquals("[go(), big()]", scripts.toString());
	}
}
