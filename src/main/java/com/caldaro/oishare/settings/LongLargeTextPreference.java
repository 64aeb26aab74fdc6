/*
 * Preference row that keeps LongTextPreference's wrapping layout but enlarges the main text to
 * 18dip.
 */
package com.caldaro.oishare.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * 通常の文字より大きい文字のためのPreference。
 *
 */
public class LongLargeTextPreference extends LongTextPreference {

	public LongLargeTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LongLargeTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongLargeTextPreference(Context context) {
		super(context);
	}

	/**
	 * 親クラスのスタイル適用後、TextViewに大きなフォントサイズを設定する。
	 */
	@Override
	protected void applyTextStyle(View v) {
        super.applyTextStyle(v);
	    // Because the parent's recursion calls this override on every child, each leaf TextView
	    // ends at 18dip. The parent then resets the summary to 14dip while handling the root
	    // group, so the title shows at 18dip and the summary at 14dip.
	    if( v instanceof TextView ) {
	    	TextView tv = (TextView)v;
	    	// テキストサイズを大きく
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
	    }
	}
}
