/*
 * Static factories wrap Toast.makeText and set the text size of the toast view's direct TextView
 * children to 14 dip; the makeText overloads delegate to them.
 */
package com.caldaro.oishare.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

public abstract class ToastHelper {

	public static Toast makeToast(Context context, int resId, int duration) {
		Toast toast = Toast.makeText(context, resId, duration);
		adjustFontSize(toast.getView());
		return toast;
	}

	public static Toast makeToastWithText(Context context, CharSequence charSequence, int duration) {
		Toast toast = Toast.makeText(context, charSequence, duration);
		adjustFontSize(toast.getView());
		return toast;
	}

	/** Same as {@link #makeToast(Context, int, int)}. */
	public static Toast makeText(Context context, int resId, int duration) {
		return makeToast(context, resId, duration);
	}

	/** Same as {@link #makeToastWithText(Context, CharSequence, int)}. */
	public static Toast makeText(Context context, CharSequence charSequence, int duration) {
		return makeToastWithText(context, charSequence, duration);
	}

	// トースト内のTextViewの文字サイズを14dipに揃える
	private static void adjustFontSize(View view) {

		// A null view fails instanceof, so the toast is left unchanged, and TextViews nested
		// deeper than one level are not resized.
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				if (child instanceof TextView) {
					TextView tv = ((TextView) child);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				}
			}
		}

	}

}
