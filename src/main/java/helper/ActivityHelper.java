package helper;

import android.app.Activity;

/**
 * Static helper of the palette edit screens. The edit screens run as tabs inside MainTabActivity,
 * so the menu key of a tab opens the options menu of the root (parent) activity. The several names
 * below are the ones the screens call; each resolves to the root activity or opens its menu.
 */
public final class ActivityHelper {

    private ActivityHelper() {
    }

    /** The top-most parent of the activity (the tab host), or the activity itself. */
    public static Activity getRootActivity(Activity activity) {
        Activity root = activity;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        return root;
    }

    public static Activity getActivityMenu(Activity activity) {
        return getRootActivity(activity);
    }

    public static Activity getHost(Activity activity) {
        return getRootActivity(activity);
    }

    public static Activity getMenuController(Activity activity) {
        return getRootActivity(activity);
    }

    public static Activity getMenuState(Activity activity) {
        return getRootActivity(activity);
    }

    public static Activity getActionBar(Activity activity) {
        return getRootActivity(activity);
    }

    public static Activity createMenuIntent(Activity activity) {
        return getRootActivity(activity);
    }

    /** Opens the options menu of the given activity. */
    public static void openOptionsMenu(Activity activity) {
        activity.openOptionsMenu();
    }

    public static void openMenu(Activity activity) {
        openOptionsMenu(activity);
    }

    public static void handleMenuKey(Activity activity) {
        openOptionsMenu(activity);
    }

    public static void showMenu(Activity activity) {
        openOptionsMenu(activity);
    }

    public static void launchMenu(Activity activity) {
        openOptionsMenu(activity);
    }
}
