/*
 * Exposes the action-sheet styleable array, its attribute indices, one attr id and one style id as
 * constants. Each is resolved at runtime through RInformation by resource type and name, not taken
 * from a compiled R class.
 */
package io.dcloud.appstream.share;

import io.dcloud.RInformation;

public interface StreamShareR {
	
	/**
	 * Holds the attribute ids of the ActionSheet styleable, the form obtainStyledAttributes
	 * expects. The styleable int constants below are positions in this array. Because none of
	 * these fields are compile-time constants, every lookup runs when the interface is first
	 * initialized.
	 */
	final static int[] ACTS_STYLE_ACTIONSHEET = RInformation.getIntArray("styleable", "ActionSheet");
	
	final static int ACTS_STYLE_actionSheetBackground = RInformation.getInt("styleable", "ActionSheet_actionSheetBackground");
	final static int ACTS_STYLE_cancelButtonBackground = RInformation.getInt("styleable", "ActionSheet_cancelButtonBackground");
	final static int ACTS_STYLE_otherButtonTopBackground = RInformation.getInt("styleable", "ActionSheet_otherButtonTopBackground");
	final static int ACTS_STYLE_otherButtonMiddleBackground = RInformation.getInt("styleable", "ActionSheet_otherButtonMiddleBackground");
	final static int ACTS_STYLE_otherButtonBottomBackground = RInformation.getInt("styleable", "ActionSheet_otherButtonBottomBackground");
	final static int ACTS_STYLE_ActionSheet_cancelButtonTextColor = RInformation.getInt("styleable", "ActionSheet_otherButtonSingleBackground");
	final static int ACTS_STYLE_cancelButtonTextColor = RInformation.getInt("styleable", "ActionSheet_cancelButtonTextColor");
	final static int ACTS_STYLE_otherButtonTextColor = RInformation.getInt("styleable", "ActionSheet_otherButtonTextColor");
	
	final static int ACTS_STYLE_actionSheetPadding = RInformation.getInt("styleable", "ActionSheet_actionSheetPadding");
	final static int ACTS_STYLE_otherButtonSpacing = RInformation.getInt("styleable", "ActionSheet_otherButtonSpacing");
	final static int ACTS_STYLE_cancelButtonMarginTop = RInformation.getInt("styleable", "ActionSheet_cancelButtonMarginTop");
	final static int ACTS_STYLE_actionSheetTextSize = RInformation.getInt("styleable", "ActionSheet_actionSheetTextSize");
	final static int ACTS_STYLE_otherButtonSingleBackground = RInformation.getInt("styleable", "ActionSheet_otherButtonSingleBackground");

	/**
	 * Unlike the styleable positions above, these two are a theme attribute id and a style
	 * resource id, so they are not array indices.
	 */
	final static int ACTS_ATTR_ActionSheetStyle = RInformation.getInt("attr", "actionSheetStyle");
	final static int ACTS_STYLE_ActionSheetStyleIOS7 = RInformation.getInt("style", "ActionSheetStyleIOS7");
	
	final static int ACTS_STYLE_titleButtonTextColor = RInformation.getInt("styleable", "ActionSheet_titleButtonTextColor");
	final static int ACTS_STYLE_destructiveButtonTextColor = RInformation.getInt("styleable", "ActionSheet_destructiveButtonTextColor");
	final static int ACTS_STYLE_otherButtonTitleBackground = RInformation.getInt("styleable", "ActionSheet_otherButtonTitleBackground");
}
