/*
 * Checkbox preference whose bound row is walked recursively after default binding. Text is made
 * multi-line and unellipsized at 16dip, with the summary at 14dip.
 */
package com.caldaro.oishare.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

public class LongTextCheckBoxPreference extends CheckBoxPreference {

	public LongTextCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public LongTextCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		applyTextStyle(holder.itemView);
	}

	
	/**
	 * CheckBox is a TextView subclass, so a checkbox widget inside the row also receives the
	 * multi-line, 16dip treatment.
	 */
	protected void applyTextStyle(View v) {
	    if( v instanceof ViewGroup ) {
	    	ViewGroup vg = (ViewGroup)v;
	        for( int i = 0; i < vg.getChildCount(); i++ ) {
	            applyTextStyle( vg.getChildAt(i) );
	        }
	    } else if( v instanceof TextView ) {
	    	TextView tv = (TextView)v;
	    	tv.setSingleLine(false);
	    	tv.setEllipsize(null);
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	    }
	    // This lookup runs at every level of the recursion. Whichever call reaches the summary
	    // last leaves it at 14dip.
	    TextView tv = v.findViewById(android.R.id.summary);
	    if( tv != null )
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	}
}
