/*
 * Long-text preference with an icon. The drawable is read from XML attributes, honouring defStyle,
 * when the preference is built, and is set into the R.id.icon view on every bind.
 */
package com.caldaro.oishare.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.preference.PreferenceViewHolder;

import com.caldaro.oishare.R;

import app.util.StyleableIds;

public class LongTextIconPreference extends LongTextPreference {

    private Drawable iconDrawable;

    public LongTextIconPreference(Context context, AttributeSet attrs) {
        // Delegating with defStyle 0 makes both constructors set the icon layout and read the
        // icon.
        this(context, attrs, 0);
    }
    public LongTextIconPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // This sets the same layout the parent's three-argument constructor already applies.
        setLayoutResource(R.layout.pref_icon_selectable_text);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, StyleableIds.ICON_PREFERENCE_ATTRS, defStyle, 0);
        iconDrawable = typedArray.getDrawable(0);
        // The TypedArray is recycled after reading; the Drawable obtained from it is kept in the
        // field.
        typedArray.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder){
        super.onBindViewHolder(holder);
        ImageView iconView = holder.itemView.findViewById(R.id.icon);
        if(iconView != null && iconDrawable != null){
            // Both checks are needed: the layout may lack R.id.icon, and the XML may not set an
            // icon.
            iconView.setImageDrawable(iconDrawable);
        }
    }
}
