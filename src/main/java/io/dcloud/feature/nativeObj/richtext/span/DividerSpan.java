/*
 * Replacement span that draws a horizontal rule in place of its text. getSize reserves the full
 * totalWidth and makes the line exactly thickness tall. draw paints a filled rectangle lineWidth
 * wide and thickness tall, placed according to align.
 */
package io.dcloud.feature.nativeObj.richtext.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class DividerSpan extends ReplacementSpan {  
    int align;
    int thickness;
    int lineWidth;
    int color;
    int totalWidth;
    
    /**
     * 
     * @param align 对齐方式
     * @param thickness 粗细，竖直方向压缩大小
     * @param lineWidth 线宽
     * @param color 线的颜色
     * @param totalWidth 总宽度
     */
    public DividerSpan(int align,int thickness, int lineWidth, int color,int totalWidth) {
        this.align = align;
        this.thickness = thickness;
        this.lineWidth = lineWidth;
        this.color = color;
        this.totalWidth = totalWidth;
    }
  
    @Override  
    public int getSize(Paint paint, CharSequence text, int start,  
            int end, Paint.FontMetricsInt fm) {  
        // fm can be null when only the width is measured; ascent 0 and descent thickness make the
        // line height equal the rule thickness.
        if (fm != null) {  
            //调整行间距  
            fm.ascent = 0;  
            fm.descent = thickness;  
            fm.bottom = fm.descent;  
            fm.top = fm.ascent;  
        }  
        return totalWidth;
          
    }  
  
    @Override  
    public void draw(Canvas canvas, CharSequence text, int start, int end,  
            float x, int top, int y, int bottom, Paint paint) {  
 
        paint.setStrokeWidth(this.thickness);  
        paint.setStyle(Paint.Style.FILL);  
        paint.setColor(color);  
        
        // align 0 centres the rule: with totalWidth 300 and lineWidth 100, w is 100, so the rule
        // spans x+100 to x+200.
        if(align == 0) {
        	int w = (totalWidth - lineWidth)/2;
        	canvas.drawRect(w + x, y, this.lineWidth + x + w, this.thickness + y, paint);  
          
        }else if (align == 2) {
        	canvas.drawRect(totalWidth + x - this.lineWidth, y, x + totalWidth, this.thickness + y, paint);
        }else if (align == 1) {
			canvas.drawRect(x, y, this.lineWidth + x, this.thickness + y, paint);
		}
    }  
  
}
