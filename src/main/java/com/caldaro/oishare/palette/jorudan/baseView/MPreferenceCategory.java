/*
 * Preference category header whose title can wrap onto several lines and uses a 16dp text size.
 */
package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class MPreferenceCategory extends PreferenceCategory {
    public MPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Runs after the base binding so these settings replace the ones it applied; a layout
        // without android.R.id.title is left unchanged.
        TextView titleView = (TextView) holder.itemView.findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setSingleLine(false);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
    }
}
