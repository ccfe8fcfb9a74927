/*
 * Drives the action sheet of Streamapp_Share inside a StreamAppMainActivity. Each sendShare call
 * shows a dialog. pick() finds an item by its text, clicks it and checks that the dialog closed.
 * The test then reads what the chosen target received: for the app items this is the static
 * sLastMessage on the matching API manager, and for the extra item it is the chooser Intent that
 * Robolectric recorded.
 */
package io.dcloud.appstream.share;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.share.mm.WeiXinApiManager;
import io.dcloud.share.qq.QQApiManager;
import io.dcloud.share.sina.SinaWeiboApiManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StreamappShareTest {
	Activity act = Robolectric.buildActivity(StreamAppMainActivity.class).setup().get();
	Streamapp_Share share = new Streamapp_Share(null);

	/**
	 * Searches the view tree depth-first and returns the first TextView whose text is exactly
	 * equal, or null if there is none.
	 */
	static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView t = find(((ViewGroup) v).getChildAt(i), text);
				if (t != null) return t;
			}
		return null;
	}

	Dialog pick(String item) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		find(d.getWindow().getDecorView(), item).performClick();
		assertFalse(d.isShowing());
		return d;
	}

	String chooserText() {
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void appItemsGoToTheirTargetsWithFlag() throws Exception {
		// Each row gives the item label, the manager that receives the message and the expected
		// flag. The two items sent to the "mm" manager differ only in their flag, 1 versus 0.
		String[][] cases = { { "新浪微博", "sina", "0" }, { "微信朋友圈", "mm", "1" }, { "微信好友", "mm", "0" }, { "QQ", "qq", "0" } };
		for (String[] c : cases) {
			// All three messages are cleared, so a message left over from an earlier row cannot
			// satisfy this row's check.
			SinaWeiboApiManager.sLastMessage = WeiXinApiManager.sLastMessage = QQApiManager.sLastMessage = null;
			share.sendShare(act, "appA", "Demo");
			pick(c[0]);
			String got = "sina".equals(c[1]) ? SinaWeiboApiManager.sLastMessage
					: "mm".equals(c[1]) ? WeiXinApiManager.sLastMessage : QQApiManager.sLastMessage;
			JSONObject m = new JSONObject(got);
			// The item label serves as the assertion message, so a failure names the row that
			// failed.
			assertEquals(c[0], Integer.parseInt(c[2]), m.getInt("flag"));
			assertEquals("推荐 - Demo", m.getString("title"));
			assertTrue(m.getString("href").contains("/s/appA?"));
			assertFalse(m.getString("thumbs").isEmpty());
		}
		share.sendShare(act, "appA", "Demo");
		Dialog d = pick("更多分享");
		// The text ends with the app's share link, which is built from the app id "appA".
		assertTrue(chooserText().endsWith("体验吧。http://share.example/s/appA?__f=d2&__streamapp"));
		// 标题是位置 0, 不可点; 样式来自 ActionSheetStyleIOS7
		assertEquals(0xFF8F8F8F, find(d.getWindow().getDecorView(), "分享").getCurrentTextColor());
	}

	@Test
	public void messageShareAndOutsideTouch() throws Exception {
		// This overload takes a message object with title, content and href instead of an app id
		// and name.
		JSONObject msg = new JSONObject("{\"title\":\"T\",\"content\":\"C \",\"href\":\"http://h/\"}");
		share.sendShare(act, msg);
		pick("微信朋友圈");
		assertEquals(1, new JSONObject(WeiXinApiManager.sLastMessage).getInt("flag"));
		share.sendShare(act, msg);
		pick("QQ");
		JSONObject m = new JSONObject(QQApiManager.sLastMessage);
		assertEquals(0, m.getInt("flag"));
		assertEquals("T", m.getString("title"));
		share.sendShare(act, msg);
		pick("更多分享");
		// The chooser text is the content followed directly by the href. The trailing space in "C
		// " is what separates the two.
		assertEquals("C http://h/", chooserText());

		share.sendShare(act, msg);
		Dialog d = ShadowDialog.getLatestDialog();
		((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(d.isShowing());
	}
}
