/*
 * Plain preference whose bound row is restyled recursively: text wraps at 16dip and the summary is
 * shown at 14dip. On the first bind in the process it also records the summary view's default text
 * color into static fields shared by every instance and subclass. Those fields are never reset
 * afterwards. Subclasses extend the styling by overriding applyTextStyle.
 */
package com.caldaro.oishare.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.caldaro.oishare.R;

public class LongTextPreference extends Preference {

    /** Summaryの文字色。onBindViewHolder()で初めて設定値の色を読み取られ、以後は変更されない。 */
    private static int defaultSummaryColor = android.R.color.secondary_text_dark;
    /**
     * Because this flag is static, only the first LongTextPreference or subclass bound in the
     * process records a color.
     */
    private static boolean summaryColorCaptured = false;

	public LongTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Only this constructor sets the icon layout. The two- and one-argument constructors keep
		// the default Preference layout unless a subclass sets one.
		setLayoutResource(R.layout.pref_icon_selectable_text);
	}
	
	public LongTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LongTextPreference(Context context) {
		super(context);
	}

    /** 設定値からSummaryの文字色を見つける。 */
    @SuppressWarnings("deprecation")
    private int readSummaryColor(View v) {
        // Returns the default color of the summary's ColorStateList. When there is no summary view
        // or color list, it returns the android.R.color.secondary_text_dark constant instead.
        TextView tv = v.findViewById(android.R.id.summary);
        if (tv != null) {
            ColorStateList colorList = tv.getTextColors();
            if (colorList != null) {
                return colorList.getDefaultColor();
            }
        }
        return android.R.color.secondary_text_dark;
    }

	/**
	 * Same recursion as the sibling preference classes: leaf TextViews get 16dip, then the summary
	 * beneath each level is set to 14dip, so the summary ends smaller.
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
	    TextView tv = v.findViewById(android.R.id.summary);
	    if( tv != null )
	    	tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		applyTextStyle(holder.itemView);

        // 現在設定されている色を見つける
        if (!summaryColorCaptured) {
            // The color is read after applyTextStyle. That method changes only size and wrapping,
            // so the value is the color left by the default binding.
            defaultSummaryColor = readSummaryColor(holder.itemView);
            summaryColorCaptured = true;
        }
	}

}
