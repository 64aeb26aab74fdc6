/*
 * Callback for press, release, cancelled-gesture and raw MotionEvent notifications.
 */
package com.caldaro.oishare.view;

import android.view.MotionEvent;

public interface MotionCallback {
	void onPress();
	void onRelease();
	void onCancelGesture();
	void onTouch(MotionEvent event);
}
