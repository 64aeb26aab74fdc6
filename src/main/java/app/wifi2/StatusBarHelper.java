/*
 * Measures an activity's status bar height from its window's visible display frame, falling back
 * to the root view's height when the frame starts at zero.
 */
package app.wifi2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import app.util.AppLogger;

public abstract class StatusBarHelper extends ViewUtils {
    private static final String TAG = "h";

    /**
     * Returns 0 when the root view, the window or the decor view is missing. Example of the
     * fallback: frame top 0, bottom 1856 and root height 1920 give 1920 - 1856 = 64.
     */
    public static int getStatusBarHeight(Activity activity) {
        View rootView = ViewUtils.getRootView(activity);
        if (rootView == null) {
            return 0;
        }
        Rect rect = new Rect();
        int height = rootView.getHeight();
        Window window = activity.getWindow();
        if (window == null || window.getDecorView() == null) {
            return 0;
        }
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int visibleHeight = rect.bottom - statusBarHeight;
        if (0 >= statusBarHeight) {
            statusBarHeight = height - visibleHeight;
        }
        // The frame edges are logged only when debug logging is on.
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "getHeightStatusBar getWindowVisibleDisplayFrame");
            AppLogger.debug(TAG, "    top    = " + String.valueOf(rect.top));
            AppLogger.debug(TAG, "    bottom = " + String.valueOf(rect.bottom));
            AppLogger.debug(TAG, "    left   = " + String.valueOf(rect.left));
            AppLogger.debug(TAG, "    right  = " + String.valueOf(rect.right));
        }
        return statusBarHeight;
    }
}
