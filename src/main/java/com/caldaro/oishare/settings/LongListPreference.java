/*
 * ListPreference that replaces the stock picker with its own AlertDialog single-choice list and
 * restyles the bound row so its text wraps. An optional precondition set through setPrecondition
 * can veto opening the dialog. Picking an item stores the new value, reports it to the change
 * listener and closes the dialog.
 */
package com.caldaro.oishare.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceViewHolder;

import com.caldaro.oishare.R;

import app.util.Utilities;

import java.util.concurrent.Callable;

public class LongListPreference extends ListPreference {


    /**
     * ClickListener内でdialogへアクセスする
     **/
    private AlertDialog dialog;

    public LongListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Styling runs after super binds the row, so it overrides the sizes set by the default
        // binding.
        applyTextStyle(holder.itemView);
    }

    /** trueを返すとダイアログを表示しない */
    private Callable precondition;

    @Override
    protected void onClick() {
        try {
            // The raw Callable's result is cast to boolean, so it must return a Boolean. Returning
            // null or a non-Boolean throws; the exception is caught and, like a true result, the
            // dialog is not shown.
            if (precondition != null && (boolean) precondition.call()) {
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(getContext(), R.layout.longlist_preference_item, getEntries());
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getDialogTitle());
        LongListPreference preference = this;
        // findIndexOfValue returns -1 when the current value matches no entry value, and then no
        // item is pre-checked.
        builder.setSingleChoiceItems(adapter, findIndexOfValue(getValue()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The value is stored only when a change listener is registered. Without one,
                // tapping an item just closes the dialog. The listener's return value is ignored,
                // so it cannot reject the new value.
                if (which != DialogInterface.BUTTON_NEGATIVE && getOnPreferenceChangeListener() != null) {
                    setValueIndex(which);
                    getOnPreferenceChangeListener().onPreferenceChange(preference, getValue());
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(getNegativeButtonText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog = builder.create();

        // Font sizing is applied again once the dialog is shown, when its views exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Utilities.setDefaultDialogFontSize(dialog);
            }
        });
        dialog.show();

        // フォントサイズを変更
        Utilities.setDefaultDialogFontSize(dialog);
    }

    /**
     * Walks the bound row recursively. Every leaf TextView becomes multi-line, unellipsized and
     * 16dip. At each level, the summary view found beneath it is then set to 14dip, so the summary
     * ends smaller than the title.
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
        if (tv != null) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }

    /**
     * Passing null removes the precondition, so the dialog always opens.
     */
    public void setPrecondition(Callable precondition) {
        this.precondition = precondition;
    }

}
