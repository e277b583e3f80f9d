/*
 * Measures text in pixels with a new Paint of the given size, for laying out chart labels.
 */
package com.selvebex.fetalMovement.utils;

import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;

/**
 * Text measures for the chart's labels.
 */
public class Util {

	public static int getFontHeight(int textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		FontMetrics fm = paint.getFontMetrics();
		// ascent is negative, so descent minus ascent is the full line height; for example -9.3
		// and 2.4 give 11.7, which rounds up to 12.
		return (int) Math.ceil(fm.descent - fm.ascent);
	}

	public static int GetTextWidth(String text, int textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		return (int) Math.ceil(paint.measureText(text));
	}

}
