/*
 * Locates views in an Android view hierarchy. findViewByClass walks a tree depth-first to find a
 * view by its exact runtime class name. getRootView returns an activity's window decor view, after
 * isValidActivity has checked that the activity is non-null and each step to the decor view is
 * non-null; in debug builds it logs the step that failed.
 */
package app.wifi2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.util.AppLogger;

public abstract class ViewUtils {
    private static final String TAG = "i";

    /**
     * @param view View
     * @param name 調査対象オブジェクトのクラスname
     * @return nullの時は引数viewが空、又は見つからなかった場合
     */
    public static View findViewByClass(View view, String name) {
        if (view == null) {
            return null;
        }

        View ret = null;
        // getName gives the fully qualified runtime class name, so the match is exact: a subclass
        // or a simple name such as "TextView" does not match.
        String className = view.getClass().getName();
        if (className.equals(name)) {
            ret = view;
        } else {
            if (view instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                // Children are searched in index order, and each child's whole subtree before the
                // next sibling, so the first match in pre-order wins; a hit deep inside child 0 is
                // returned before a matching child 1.
                for (int i = 0; i < childCount; i++) {
                    View v = viewGroup.getChildAt(i);
                    View result = findViewByClass(v, name);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return ret;
    }


    public static View getRootView(Activity activity) {
        if (!isValidActivity(activity)) {
            return null;
        }

        if (activity.getWindow() == null) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "getViewOfRoot activity.getWindow() == null");
            }
            return null;
        }

        if (activity.getWindow().getDecorView() == null) {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "getViewOfRoot activity.getWindow().getDecorView() == null");
            }
            return null;
        }

        // The decor view is the top of the window's view tree, so it can serve as the starting
        // view for findViewByClass.
        return activity.getWindow().getDecorView();
    }

    /**
     * Activityの使用可能チェック
     *
     * @param activity Activity
     * @return true= 使用可
     */
    protected static boolean isValidActivity(Activity activity) {
        // Only null is checked; a finishing or destroyed activity still counts as usable.
        boolean result = false;
        if (activity != null) {
            result = true;
        }

        if (!result && AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "isValidActivity activity == null");
        }

        return result;
    }
}
