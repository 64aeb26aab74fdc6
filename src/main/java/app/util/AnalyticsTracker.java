package app.util;

import android.content.Context;

import common.Analytics;

/**
 * The name most callers use for the analytics sender {@link Analytics}. The one shared instance
 * is of this class, so both names return the same object.
 */
public class AnalyticsTracker extends Analytics {

    public AnalyticsTracker(Context context) {
        super(context);
    }

    public static AnalyticsTracker getInstance(Context context) {
        return (AnalyticsTracker) Analytics.getInstance(context);
    }
}
