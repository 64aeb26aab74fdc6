package com.caldaro.oishare.palette.jorudan.baseView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells a listener when the soft keyboard opens or closes, judged from its own
 * height changes (the window resizes for the keyboard).
 */
public class MRelativeLayout extends RelativeLayout {

    /** No change seen since the last reset. */
    public static final int KEYBOARD_STATE_INIT = -1;
    /** The keyboard was closed. */
    public static final int KEYBOARD_STATE_HIDE = -2;
    /** The keyboard was opened. */
    public static final int KEYBOARD_STATE_SHOW = -3;

    public interface OnKeyboardStateListener {
        void onKeyboardStateChanged(int state);
    }

    private OnKeyboardStateListener listener;
    private boolean keyboardShown = false;
    private int maxHeight = 0;

    public MRelativeLayout(Context context) {
        super(context);
    }

    public MRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnkbdStateListener(OnKeyboardStateListener listener) {
        this.listener = listener;
    }

    public boolean isKeyboardShown() {
        return keyboardShown;
    }

    /** Forgets the keyboard state and the full height, e.g. after a rotation. */
    public void resetKeyboardState() {
        keyboardShown = false;
        maxHeight = 0;
        if (listener != null) {
            listener.onKeyboardStateChanged(KEYBOARD_STATE_INIT);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (h > maxHeight) {
            maxHeight = h;
        }
        // A keyboard takes more than an eighth of the screen; smaller changes are other views.
        int threshold = getResources().getDisplayMetrics().heightPixels / 8;
        if (!keyboardShown && maxHeight - h > threshold) {
            keyboardShown = true;
            if (listener != null) {
                listener.onKeyboardStateChanged(KEYBOARD_STATE_SHOW);
            }
        } else if (keyboardShown && maxHeight - h <= threshold) {
            keyboardShown = false;
            if (listener != null) {
                listener.onKeyboardStateChanged(KEYBOARD_STATE_HIDE);
            }
        }
    }
}
