/*
 * A compound row that shows a label, a value and a unit from one inflated layout, in one of two
 * size modes chosen by an integer. Mode 0 gives a large value (20dp) and unit (14dp), and any
 * other number gives 10dp for all three. The constructor inflates the children and then, outside
 * the layout editor, passes four styled attributes through the public setters. After each layout
 * pass, fitTextToWidth compares the available width with the combined width of the value and unit
 * text. It shrinks both in proportion, or restores the mode's full sizes once the text fits again.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaro.oishare.R;

import app.util.StyleableIds;
import app.util.Utilities;

public class ActivityInfoParamView extends LinearLayout {
    private View root = null;
    private TextView labelView = null;
    private TextView valueView = null;
    private TextView unitView = null;


    /**
     * Last mode passed to setTextSize, where 0 is the large mode and any other number the compact
     * one; fitTextToWidth reads it to rebuild the full pixel sizes it compares against.
     */
    private int textSize = 0;


    public ActivityInfoParamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void fitTextToWidth() {
        // nothing to fit when the width wraps the content
        if (getLayoutParams().width == LayoutParams.WRAP_CONTENT) return;


        // Full sizes in pixels for the current mode, matching the dp sizes setTextSize applied;
        // for example at 2 px per dp the large mode gives 40 px for the value and 28 px for the
        // unit.
        float valueTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSize == 0 ? 20 : 10, getResources().getDisplayMetrics());
        float unitTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                textSize == 0 ? 14 : 10, getResources().getDisplayMetrics());

        float totalTextWidth = Utilities.getTextWidth(valueView.getText().toString(), valueTextSize);
        totalTextWidth += Utilities.getTextWidth(unitView.getText().toString(), unitTextSize);

        float availableWidth = getMeasuredWidth();
        // The unit's left padding is the gap setTextSize puts between value and unit, so it is
        // taken from the space as well.
        availableWidth -= getPaddingLeft() + getPaddingRight() + unitView.getPaddingLeft();

        if (availableWidth < totalTextWidth) {
            // Available space is smaller than needed, shrink the text to fit.
            float textHeight = Utilities.getTextHeight(valueTextSize);
            String text = valueView.getText().toString() + unitView.getText().toString();
            // The fitted size is computed for value and unit text joined, at the height of the
            // full value size.
            float newTextSize = Utilities.getFontSizeToFit(text, availableWidth, textHeight);
            // Only ever shrinks: a fitted size at or above the full size leaves the current sizes
            // alone.
            if (newTextSize < valueTextSize) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
                // The unit keeps its ratio to the value: with full sizes 40 px and 28 px and a
                // fitted size of 30 px, the unit becomes 30 / 40 * 28 = 21 px.
                unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize / valueTextSize * unitTextSize);
            }
        } else if (valueView.getTextSize() < valueTextSize) {
            // Enough space again, restore the full text sizes
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
            unitView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unitTextSize);
        }

    }

    private void bindViews(Context context) {
        // Inflating with this view as parent attaches the layout's children to it, so the returned
        // root is this view itself.
        root = LayoutInflater.from(context).inflate(R.layout.activity_info_param_view, this);
        labelView = root.findViewById(R.id.label);
        valueView = root.findViewById(R.id.value);
        unitView = root.findViewById(R.id.unit);
    }

    private void init(Context context, AttributeSet attrs) {
        bindViews(context);
        // In the layout editor only the inflated layout is shown and the styled attributes are not
        // applied.
        if(isInEditMode()) return;

        // Indices point into StyleableIds.activityInfoParamViewAttrs and must follow its order.
        // The unit text is set before setTextSize because setTextSize adds the unit gap only when
        // the unit text is non-empty.
        TypedArray a = context.obtainStyledAttributes(attrs,StyleableIds.activityInfoParamViewAttrs);
        setLabelText(a.getString(0));
        setValueText(a.getString(3));
        setUnitText(a.getString(2));
        setTextSize(a.getInt(1, 0));
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Fitting runs after the children are placed, since it needs the measured width and the
        // current text.
        fitTextToWidth();
    }

    public void setLabelText(String label) {
        labelView.setText(label);
    }

    public void setTextSize(int textSize) {
        // Pixels per dp, kept fractional. The gap is converted to whole pixels only after it is
        // multiplied out.
        float textSizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int paddingTop = unitView.getPaddingTop();
        int paddingRight = unitView.getPaddingRight();
        int paddingBottom = unitView.getPaddingBottom();

        if (textSize == 0) {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            unitView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // The gap is set only when a unit is showing, so a unit set later gets no gap until
            // setTextSize runs again; the other three paddings are kept as they were.
            if (unitView.getText() != null && unitView.getText().length() > 0)
                unitView.setPadding((int) (textSizeDp * 6),paddingTop,paddingRight,paddingBottom);

        } else {
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            unitView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            if (unitView.getText() != null && unitView.getText().length() > 0)
                unitView.setPadding((int) (textSizeDp * 3),paddingTop,paddingRight,paddingBottom);

        }

        // Stored last, so fitTextToWidth uses the same mode for its full sizes.
        this.textSize = textSize;
    }

    public void setUnitText(String unit) {
        unitView.setText(unit);
    }

    public void setValueText(String value) {
        valueView.setText(value);

    }


}
