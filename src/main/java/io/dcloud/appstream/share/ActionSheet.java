/*
 * A dialog that fills the screen with a dimmed backdrop and stacks a bottom panel of an optional
 * title, the item buttons and a cancel button. Callers set titles, items, listener and outside-tap
 * behaviour first, then showMenu builds the views from those values and shows the dialog. Styling
 * comes from the theme attribute via StreamShareR, read once in the constructor. Tapping an item
 * dismisses the dialog and passes the item's 1-based position to the listener; cancel only
 * dismisses.
 */
package io.dcloud.appstream.share;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 底部弹出的菜单: 标题(位置 0), 各菜单项(位置从 1 开始), 最下面是取消按钮。
 * 样式取自主题属性 actionSheetStyle, 没有时用 ActionSheetStyleIOS7 (见 StreamShareR)。
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

	public interface MenuItemClickListener {
		void onItemClick(int itemPosition);
	}

	/**
	 * -1 cannot collide with item ids, which start at 1.
	 */
	private static final int CANCEL_ID = -1;

	private String mCancelTitle = "";
	private String mActionTitle;
	private ArrayList<String> mItems = new ArrayList<String>();
	private MenuItemClickListener mListener;
	/**
	 * false until set, so by default a tap on the backdrop is ignored.
	 */
	private boolean mCancelableOnTouchOutside;

	// 样式
	private Drawable mBackground, mCancelBackground, mTitleBackground, mTopBackground,
			mMiddleBackground, mBottomBackground, mSingleBackground;
	private int mCancelTextColor, mOtherTextColor, mTitleTextColor;
	private int mPadding, mSpacing, mCancelMarginTop;
	private float mTextSize;

	public ActionSheet(Context context) {
		this(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	public ActionSheet(Context context, int theme) {
		super(context, theme);
		readStyle(context);
	}

	private void readStyle(Context context) {
		// Values come from the theme's actionSheetStyle attribute when set, otherwise from the
		// ActionSheetStyleIOS7 style resource, and then from the defaults given below.
		TypedArray a = context.obtainStyledAttributes(null, StreamShareR.ACTS_STYLE_ACTIONSHEET,
				StreamShareR.ACTS_ATTR_ActionSheetStyle, StreamShareR.ACTS_STYLE_ActionSheetStyleIOS7);
		mBackground = a.getDrawable(StreamShareR.ACTS_STYLE_actionSheetBackground);
		mCancelBackground = a.getDrawable(StreamShareR.ACTS_STYLE_cancelButtonBackground);
		mTitleBackground = a.getDrawable(StreamShareR.ACTS_STYLE_otherButtonTitleBackground);
		mTopBackground = a.getDrawable(StreamShareR.ACTS_STYLE_otherButtonTopBackground);
		mMiddleBackground = a.getDrawable(StreamShareR.ACTS_STYLE_otherButtonMiddleBackground);
		mBottomBackground = a.getDrawable(StreamShareR.ACTS_STYLE_otherButtonBottomBackground);
		mSingleBackground = a.getDrawable(StreamShareR.ACTS_STYLE_otherButtonSingleBackground);
		mCancelTextColor = a.getColor(StreamShareR.ACTS_STYLE_cancelButtonTextColor, Color.BLUE);
		mOtherTextColor = a.getColor(StreamShareR.ACTS_STYLE_otherButtonTextColor, Color.BLUE);
		mTitleTextColor = a.getColor(StreamShareR.ACTS_STYLE_titleButtonTextColor, Color.GRAY);
		float density = context.getResources().getDisplayMetrics().density;
		// Pixel sizes are scaled by density, so 10dp at density 3 gives 30 px.
		mPadding = a.getDimensionPixelSize(StreamShareR.ACTS_STYLE_actionSheetPadding, (int) (10 * density));
		mSpacing = a.getDimensionPixelSize(StreamShareR.ACTS_STYLE_otherButtonSpacing, 0);
		mCancelMarginTop = a.getDimensionPixelSize(StreamShareR.ACTS_STYLE_cancelButtonMarginTop, (int) (8 * density));
		mTextSize = a.getDimension(StreamShareR.ACTS_STYLE_actionSheetTextSize, 16 * density);
		// The TypedArray must be recycled after reading; all values were copied into fields first.
		a.recycle();
	}

	public void setCancelButtonTitle(String title) {
		mCancelTitle = title;
	}

	public void setActionTitle(String title) {
		mActionTitle = title;
	}

	/** 每项是 {"title": "..."} */
	public void addItems(JSONArray items) {
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// A non-object entry still adds an empty title, so later items keep their positions.
			mItems.add(item == null ? "" : item.optString("title"));
		}
	}

	public void setItemClickListener(MenuItemClickListener listener) {
		mListener = listener;
	}

	public void setCancelableOnTouchMenuOutside(boolean cancelable) {
		mCancelableOnTouchOutside = cancelable;
	}

	public void showMenu() {
		Context context = getContext();
		FrameLayout root = new FrameLayout(context);
		// ARGB with alpha 0x66 (102 of 255), roughly 40% black over the whole screen.
		root.setBackgroundColor(0x66000000);
		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCancelableOnTouchOutside) {
					dismiss();
				}
			}
		});

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setPadding(mPadding, mPadding, mPadding, mPadding);
		panel.setBackgroundDrawable(mBackground);
		panel.setClickable(true); // 菜单内的点击不算菜单外
		root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

		boolean hasTitle = mActionTitle != null && mActionTitle.length() > 0;
		// Counts the title as an element, so one item plus a title gives 2.
		int count = mItems.size() + (hasTitle ? 1 : 0);
		int index = 0;
		if (hasTitle) {
			// The title takes the single background only when there are no items.
			TextView title = createButton(mActionTitle, count == 1 ? mSingleBackground : mTitleBackground, mTitleTextColor);
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize * 0.8f);
			panel.addView(title);
			index++;
		}
		for (int i = 0; i < mItems.size(); i++, index++) {
			Drawable bg;
			// With a title and two items, count is 3: the title is index 0 with the title
			// background, the items get index 1 (middle) and 2 (bottom); without a title, two
			// items get top and bottom.
			if (count == 1) {
				bg = mSingleBackground;
			} else if (index == 0) {
				bg = mTopBackground;
			} else if (index == count - 1) {
				bg = mBottomBackground;
			} else {
				bg = mMiddleBackground;
			}
			TextView item = createButton(mItems.get(i), bg, mOtherTextColor);
			item.setId(i + 1); // 位置 0 是标题
			// The title has no click listener, so only items and cancel reach onClick.
			item.setOnClickListener(this);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Every element but the first gets mSpacing above it; with a title, the first item is
			// index 1 and is spaced too.
			lp.topMargin = index > 0 ? mSpacing : 0;
			panel.addView(item, lp);
		}
		TextView cancel = createButton(mCancelTitle, mCancelBackground, mCancelTextColor);
		// The cancel id tells onClick to dismiss without calling the listener.
		cancel.setId(CANCEL_ID);
		cancel.setOnClickListener(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.topMargin = mCancelMarginTop;
		panel.addView(cancel, lp);

		setContentView(root);
		// A transparent window with a full-screen layout lets the dimmed root cover the screen
		// instead of the theme's window frame.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		show();
	}

	private TextView createButton(String text, Drawable background, int textColor) {
		TextView button = new TextView(getContext());
		button.setText(text);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(textColor);
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		// 每个按钮各用一份 drawable, 按下状态互不影响
		if (background != null && background.getConstantState() != null) {
			// A null drawable, or one without constant state, is used as it is.
			background = background.getConstantState().newDrawable().mutate();
		}
		button.setBackgroundDrawable(background);
		// The cast applies to mTextSize before the arithmetic: 48.0 px gives 48 * 3 / 4 = 36 px of
		// padding.
		int v = (int) mTextSize * 3 / 4;
		button.setPadding(v, v, v, v);
		return button;
	}

	@Override
	public void onClick(View v) {
		// The dialog closes before the listener runs; the listener receives the view id, 1 for the
		// first item.
		dismiss();
		if (v.getId() != CANCEL_ID && mListener != null) {
			mListener.onItemClick(v.getId());
		}
	}
}
