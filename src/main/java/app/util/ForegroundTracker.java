/*
 * Counts started activities from lifecycle callbacks to tell foreground from background, and
 * remembers the activity currently resumed. On the 0-to-1 transition it clears keepAlive and, 500
 * ms later, asks the application to stop its service if the count is still exactly 1. When the
 * count falls to 0, it asks the application to run auto transfer 500 ms later, unless keepAlive is
 * set or the stopping activity is changing orientation. It checks those conditions again when the
 * delay ends.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.caldaro.oishare.OIShareApplication;

public class ForegroundTracker implements Application.ActivityLifecycleCallbacks{
	private static final String LOG_TAG = "a";


	private OIShareApplication app;
	private int activityCount = 0;
    private boolean keepAlive = false;

    private Activity resumedActivity = null;

    public ForegroundTracker(OIShareApplication app) {
		super();
		this.app = app;
	}

    public Activity getCurrentActivity() {
        if (isBackground()) {
            return null;
        }
        return resumedActivity;
    }

	/**
	 * Background means no activity is started. The clamp in onActivityStopped keeps the count from
	 * going negative.
	 */
	public boolean isBackground() {
		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".isBackground mRunning=" + activityCount);
		return (0 < activityCount) ? false : true;
	}

    // trueの間は全Activity停止時のサービス起動を行わない
    public void setKeepAlive(boolean keepAlive) {
        // The flag stays set until the next 0-to-1 transition resets it.
        this.keepAlive = keepAlive;
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityCreated activity=" + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityDestroyed activity=" + activity.getClass().getSimpleName());
	}

	@Override
	public void onActivityPaused(Activity activity) {
		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityPaused activity=" + activity.getClass().getSimpleName());

        // Cleared only by the pause of the same activity, so a late pause of another activity
        // leaves the newer resumed one in place.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
	}

	@Override
	public void onActivityResumed(Activity activity) {
		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityResumed activity=" + activity.getClass().getSimpleName());
        resumedActivity = activity;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivitySaveInstanceState activity=" + activity.getClass().getSimpleName());

	}

	@Override
	public void onActivityStarted(Activity activity) {

		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStarted activity=" + activity.getClass().getSimpleName());

		if (1 == ++activityCount) {
			AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped サービス停止1");
            // If a second activity starts within the delay, the count is 2 and the stop is
            // skipped.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( (1 == activityCount) && (app != null) ) {
                        AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped サービス停止2");
                        app.stopServiceIfRunning();
                    }
                }
            }, 500);
            keepAlive = false;
        }

		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStarted mRunning=" + activityCount);
	}

	@Override
	public void onActivityStopped(Activity activity) {

		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped activity=" + activity.getClass().getSimpleName());

		// A stop without a matching start would push the count below zero, so it is held at 0
		// instead.
		if (0 > --activityCount) {
			activityCount = 0;
		}

        // True when the stopping activity is going away for an orientation change, such as a
        // rotation, which must not count as leaving the app.
        boolean isChangingConfigurations = ((activity.getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) != 0);

        // 全てのActivityが停止し、画面回転中でもない時はサービス起動
        if ( (0 == activityCount) && (!keepAlive) && (!isChangingConfigurations) ) {
            AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped サービス起動1");
            // If any activity starts within the 500 ms, the count is above 0 and nothing is
            // started. The rotation flag checked again here is the value captured at this stop.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if ( (0 == activityCount) && (!keepAlive) && (!isChangingConfigurations) && (app != null) ) {
                        AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped サービス起動2");
                        app.autoTransferIfEnabled();
                    }
                }
            }, 500);
        }

		AppLog.debugIfLoggable(LOG_TAG, LOG_TAG + ".onActivityStopped mRunning=" + activityCount + " Rotate=" + isChangingConfigurations);
	}
}
