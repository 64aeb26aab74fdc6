package app.wifi2;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;

/**
 * Name under which InformationActivity uses the view helpers of ViewUtils, plus the two activity
 * lookups it needs.
 */
public abstract class ActivityViewHelper extends ViewUtils {

    /**
     * Returns the activity's content view (android.R.id.content), or null when the activity has no
     * decor view yet.
     */
    public static View getContentView(Activity activity) {
        View root = getRootView(activity);
        if (root == null) {
            return null;
        }
        return root.findViewById(android.R.id.content);
    }

    /**
     * Returns the current height of the activity's action bar in pixels, or 0 when there is none.
     */
    public static int getActionBarHeight(Activity activity) {
        if (!isValidActivity(activity)) {
            return 0;
        }
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) {
            return 0;
        }
        return actionBar.getHeight();
    }
}
