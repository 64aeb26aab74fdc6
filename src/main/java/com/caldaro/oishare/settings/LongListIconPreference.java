/*
 * List preference drawn with an icon layout. The icon drawable is read once from XML attributes in
 * the constructor and is placed into the R.id.icon view each time the row is bound.
 */
package com.caldaro.oishare.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.caldaro.oishare.R;

import app.util.StyleableIds;

public class LongListIconPreference extends LongListPreference{
    private Drawable iconDrawable;

    @SuppressLint("Recycle")
    public LongListIconPreference(Context context, AttributeSet attrs){
        super(context, attrs);
        setLayoutResource(R.layout.pref_icon_selectable_text);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.ICON_PREFERENCE_ATTRS, 0, 0);
        // Index 0 is the first attribute of ICON_PREFERENCE_ATTRS. If the attribute is absent,
        // getDrawable returns null and onBindViewHolder leaves the icon view untouched.
        iconDrawable = typedArray.getDrawable(0);
    }
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        ImageView iconView = holder.itemView.findViewById(R.id.icon);
        if(iconView != null && iconDrawable != null){
            iconView.setImageDrawable(iconDrawable);
        }
    }
}
