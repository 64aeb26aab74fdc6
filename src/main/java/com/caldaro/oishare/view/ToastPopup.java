/*
 * Shows a short text message in its own window at the bottom centre of the screen, a window that
 * ignores touch and focus, then removes it after 3000 ms and calls an optional listener. makeText
 * stores the context, text, duration and listener in static fields shared by every instance, so a
 * later makeText changes what an earlier instance shows next. The context must be an Activity,
 * whose inflater builds the view, and show needs a thread with a Looper because the removal is
 * posted to a Handler on that thread.
 */
package com.caldaro.oishare.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caldaro.oishare.R;

import java.lang.ref.WeakReference;

public class ToastPopup {
    private static String message;
    private static int duration;
    private static WeakReference contextRef;
    private static DismissListener dismissListener;
    private View view = null;
    private Handler handler = null;
    private Runnable dismissRunnable = null;

    public static ToastPopup makeText(Context context, CharSequence msg) {
        // Only a weak reference to the context is kept, and any listener left from an earlier
        // popup is cleared.
        contextRef = new WeakReference(context);
        message = msg.toString();
        duration = 3000;
        dismissListener = null;
        return new ToastPopup();
    }

    public void setOnDismissListener(DismissListener dismissListener) {
        ToastPopup.dismissListener = dismissListener;
    }

    /**
     * Removes the view at once; the listener is cleared only when a removal was still pending, and
     * it is never called here.
     */
    public void cancel() {
        if (handler != null && dismissRunnable != null) {
            handler.removeCallbacks(dismissRunnable);
            dismissListener = null;
        }

        handler = null;
        dismissRunnable = null;

        if (view != null) {
            WindowManager manager = (WindowManager) ((Context) contextRef.get()).getSystemService(Context.WINDOW_SERVICE);
            manager.removeView(view);
            view = null;
        }
    }

    /**
     * Calling show again while the popup is visible cancels the pending removal and replaces the
     * window, so the 3000 ms timer starts over.
     */
    public void show() {
        if (view != null) {
            handler.removeCallbacks(dismissRunnable);
            ((WindowManager) ((Context) contextRef.get()).getSystemService(Context.WINDOW_SERVICE)).removeView(view);
        }
        view = ((LinearLayout)((Activity) contextRef.get()).getLayoutInflater().inflate(R.layout.completion_toast, null));
        ((TextView)view.findViewById(android.R.id.message)).setText(message);
        WindowManager.LayoutParams layoutparams = new android.view.WindowManager.LayoutParams();
        layoutparams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutparams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // These flags let touches pass through to the windows behind and keep the popup from
        // taking focus.
        layoutparams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutparams.format = PixelFormat.TRANSLUCENT;
        final WindowManager manager = (WindowManager) ((Context) contextRef.get()).getSystemService(Context.WINDOW_SERVICE);
        manager.addView(view, layoutparams);
        handler = new Handler(Looper.myLooper());
        dismissRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs on the Handler's thread after duration ms; the listener is cleared after it
                // fires, so it is called at most once per show.
                manager.removeView(view);
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                    dismissListener = null;
                }
                handler = null;
                dismissRunnable = null;
                view = null;
            }
        };

        handler.postDelayed(dismissRunnable, (long) duration);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
