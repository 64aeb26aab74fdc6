package app.wifi2;

import android.app.Activity;
import android.view.View;

/**
 * Finds the content view and the action bar of an activity's window, on the helpers of
 * {@link ViewUtils}. Both return an empty value (null, 0) when the view is not there.
 */
public abstract class ActivityViewHelper extends StatusBarHelper {

    /** The framework's container of the window's action bar. */
    private static final String ACTION_BAR_CONTAINER = "com.android.internal.widget.ActionBarContainer";

    /** The view that holds the activity's layout (android.R.id.content), or null. */
    public static View getContentView(Activity activity) {
        View rootView = getRootView(activity);
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(android.R.id.content);
    }

    /** The measured height of the window's action bar, 0 when there is none or it is not laid out. */
    public static int getActionBarHeight(Activity activity) {
        View actionBar = findViewByClass(getRootView(activity), ACTION_BAR_CONTAINER);
        if (actionBar == null) {
            return 0;
        }
        return actionBar.getHeight();
    }
}
