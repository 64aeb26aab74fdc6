/*
 * Displays a static page from the activity_settings_app_google_play layout under the
 * titleAppInfoGooglePlay action-bar title, with the up arrow shown. Pressing back or the up arrow
 * finishes the activity; every other key or menu item is delegated to BaseFragmentActivity. Each
 * callback writes its debug log line only if AppLogger.isDebugLoggable returns true.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.util.AppLogger;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

/**
 * googlePlayソフトウェアポリシー。
 */
public class SettingsAppGooglePlayActivity extends BaseFragmentActivity {

    private static final String TAG = SettingsAppGooglePlayActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppGooglePlayActivity.onCreate");
        }

        setContentView(R.layout.activity_settings_app_google_play);

        // getActionBar is dereferenced directly, so the activity's theme must include a platform
        // action bar.
        final ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.titleAppInfoGooglePlay);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    /**
     * @see Activity#onKeyUp(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppGooglePlayActivity.onKeyUp keyCode: " + keyCode);
        }
        // Returning false after finish, without calling super, keeps the base class from handling
        // the same back release again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }
    /**
     * @see Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppGooglePlayActivity.onOptionsItemSelected itemId: " + itemId);
        }
        switch (itemId)
        {
        // The up arrow closes this screen the same way as back, so both lead to whatever activity
        // started it.
        case android.R.id.home:
            this.finish();
            return false;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Only logs; resuming changes no state here.
        super.onResume();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppGooglePlayActivity.onResume");
        }
    }
    /**
     * @see Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint(){

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppGooglePlayActivity.onUserLeaveHint");
        }
    }
}
