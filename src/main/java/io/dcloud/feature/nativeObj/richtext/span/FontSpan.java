/*
 * Absolute-size span that also applies colour, fake bold, a skew for italic, and underline or
 * strike-through to the text paint.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

/**
 * -@Description 文字的颜色、font-size等属性的样式都在该span中处理
 * 
 */
public class FontSpan extends AbsoluteSizeSpan {
	public static float defaultSize = 12f;
	int color = Color.BLACK; //文本颜色
	int bold = 0;//是否加粗 {0：默认不加，1:加粗}
	int italic = 0;//是否斜体 {0：默认不加，1:斜体}
	int underline = 0;// {0:默认不加，1：下划线，2：删除线}

	/**
	 * @param size 文本大小
	 * @param spanColor 字体颜色
	 * @param underline {0:默认不加，1：下划线，2：删除线}
	 */
	public FontSpan(float size,int spanColor, int bold,int italic,int underline) {
		// The true flag makes the size count as dip, so it is scaled by screen density; the float
		// size is truncated to int.
		super((int) size, true);
		color = spanColor;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setColor(color); // 设置文字颜色
		// 给span中的文字添加下划线或着删除线
		if(underline == 2){
			ds.setStrikeThruText(true);
		}else if (underline == 1) {
			ds.setUnderlineText(true);
		}
		if (italic == 1) {
			ds.setTextSkewX(-0.3f);//用-0.3f代表斜体
		}
		// The else branch clears fake bold, so only bold 1 leaves it set on the paint.
		if (bold == 1) {
			ds.setFakeBoldText(true);
		} else {
			ds.setFakeBoldText(false);
		}

		super.updateDrawState(ds);
	}

}
