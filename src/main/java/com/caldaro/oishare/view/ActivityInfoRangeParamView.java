/*
 * Groups three ActivityInfoParamView rows for minimum, average and maximum with a range label
 * between them, all from one inflated layout. Outside the layout editor the constructor reads
 * eleven styled attributes by index and routes them through the per-row setters, applying the size
 * mode last. setTextSize maps mode 0 to each row's large mode and any other number to the rows'
 * compact mode 1. It also sizes the range label and its side padding to match.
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

public class ActivityInfoRangeParamView extends LinearLayout{

    private View root = null;
    private ActivityInfoParamView minView = null;
    private ActivityInfoParamView avgView = null;
    private ActivityInfoParamView maxView = null;
    private TextView rangeLabel = null;

    public ActivityInfoRangeParamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void bindViews(Context context){
        root = LayoutInflater.from(context).inflate(R.layout.activity_info_range_view, this);
        minView = root.findViewById(R.id.min);
        avgView = root.findViewById(R.id.avg);
        maxView = root.findViewById(R.id.max);
        rangeLabel = root.findViewById(R.id.rangeLabel);
    }

    private void init(Context context, AttributeSet attrs){
        // Unlike ActivityInfoParamView, nothing is inflated in the layout editor, so no children
        // are added there.
        if(isInEditMode()) return;
        bindViews(context);

        // Indices point into StyleableIds.activityInfoRangeParamViewAttrs and must follow its
        // order. The range label text is set before setTextSize because setTextSize pads the label
        // only when it is non-empty.
        TypedArray a = context.obtainStyledAttributes(attrs,StyleableIds.activityInfoRangeParamViewAttrs);
        setMinLabelText(a.getString(7));
        setMinValueText(a.getString(9));
        setMinUnitText(a.getString(8));
        setAvgLabelText(a.getString(0));
        setAvgValueText(a.getString(2));
        setAvgUnitText(a.getString(1));
        setMaxLabelText(a.getString(4));
        setMaxValueText(a.getString(6));
        setMaxUnitText(a.getString(5));
        rangeLabel.setText(a.getString(3));
        setTextSize(a.getInt(10, 0));
        a.recycle();
    }

    public void setAvgLabelText(String labelText) {
        avgView.setLabelText(labelText);
    }

    public void setAvgUnitText(String unitText) {
        avgView.setUnitText(unitText);
    }

    public void setAvgValueText(String valueText) {
        avgView.setValueText(valueText);
    }


    public void setMaxLabelText(String labelText) {
        maxView.setLabelText(labelText);
    }

    public void setMaxUnitText(String unitText) {
        maxView.setUnitText(unitText);
    }

    public void setMaxValueText(String valueText) {
        maxView.setValueText(valueText);
    }

    public void setMinLabelText(String labelText) {
        minView.setLabelText(labelText);
    }

    public void setMinUnitText(String unitText) {
        minView.setUnitText(unitText);
    }

    public void setMinValueText(String valueText) {
        minView.setValueText(valueText);
    }

    /**
     * The pixels-per-dp factor stays fractional until it is multiplied by the padding in dp, so
     * rounding happens once.
     */
    public void setTextSize(int textSize) {
        float textSizeDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        int paddingTop = rangeLabel.getPaddingTop();
        int paddingBottom = rangeLabel.getPaddingBottom();

        if (textSize == 0) {

            // Mode 0 keeps every row in its large mode and gives the range label 20dp text with
            // 15dp on each side; at 3 px per dp that side padding is 45 px.
            minView.setTextSize(0);
            avgView.setTextSize(0);
            maxView.setTextSize(0);


            rangeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            // Left and right padding are replaced while top and bottom are kept; with an empty
            // label the layout's own padding stays.
            if (rangeLabel.getText() != null && rangeLabel.getText().length() > 0)
                rangeLabel.setPadding((int) (textSizeDp * 15), paddingTop, (int) (textSizeDp * 15), paddingBottom);

        } else {
            // Any non-zero mode is passed to the rows as 1, and the rows treat every non-zero
            // value the same.
            minView.setTextSize(1);
            avgView.setTextSize(1);
            maxView.setTextSize(1);

            rangeLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            if (rangeLabel.getText() != null && rangeLabel.getText().length() > 0)
                rangeLabel.setPadding((int) (textSizeDp * 10), paddingTop, (int) (textSizeDp * 10), paddingBottom);

        }
    }
}
