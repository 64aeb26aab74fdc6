/*
 * Holds text, font, color, shadow and background settings as public fields of a serializable
 * object, with a copy constructor and a matching comparison.
 */
package com.caldaro.oishare.palette.jorudan.config;

import android.graphics.Color;
import android.graphics.Typeface;

import com.caldaro.oishare.palette.jorudan.baseAct.TypefaceRegistry.FontFamily;

import java.io.Serializable;

public class TextSignConfig implements Serializable {
	private static final long serialVersionUID = -6599451563278495441L;
	
	public String content = "";
	public FontFamily fontFamily = FontFamily.Default;
	public int fontStyle = Typeface.NORMAL;
	public int color = Color.BLACK;
	/**
	 * 0xff/2.55 comes out just above 100.0, so the cast yields 100; bgAlpha uses the same default.
	 */
	public int alpha = (int)(0xff/2.55);
	public boolean shadow = false;

	public int textGravity = 0;
	public int bgPaint = 2131296445;
	public int bgLayout = 2131296434;
	public int bgColor = 0x00FFFFFF;
	public int bgAlpha = (int)(0xff/2.55);
	public boolean bgShadow = false;
	
	public TextSignConfig() {}

	/**
	 * Copies each of the twelve fields one by one; a field added to the class must also be added
	 * here and in isEquals, or copies and comparisons will ignore it.
	 */
	public TextSignConfig(TextSignConfig c) {
		content = c.content;
		fontFamily = c.fontFamily;
		fontStyle = c.fontStyle;
		color = c.color;
		alpha = c.alpha;
		shadow = c.shadow;
		textGravity = c.textGravity;
		bgPaint = c.bgPaint;
		bgLayout = c.bgLayout;
		bgColor = c.bgColor;
		bgAlpha = c.bgAlpha;
		bgShadow = c.bgShadow;
	}

	public boolean isEquals(TextSignConfig c) {

		// Compares content by value and every other field with ==; c and c.content must be
		// non-null, or a NullPointerException is thrown.
		return (c.content.equals(this.content)
				&& c.fontFamily == this.fontFamily
				&& c.fontStyle == this.fontStyle
				&& c.color == this.color
				&& c.alpha == this.alpha
				&& c.shadow == this.shadow
				&& c.textGravity == this.textGravity
				&& c.bgPaint == this.bgPaint
				&& c.bgLayout == this.bgLayout
				&& c.bgColor == this.bgColor
				&& c.bgAlpha == this.bgAlpha
				&& c.bgShadow == this.bgShadow) ? true : false;

	}
}
