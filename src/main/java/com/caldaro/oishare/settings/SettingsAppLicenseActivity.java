/*
 * Presents the open source license text from the activity_settings_app_license layout, with the
 * stringTitleOpenSourceLicenses title and an up arrow in the action bar. Back and the up arrow
 * both finish the activity; other keys and menu items fall through to BaseFragmentActivity. It has
 * no onResume override, and its logging runs only when AppLogger allows debug output.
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
 * アプリ設定のオープンソースライセンス表示アクティビティ
 */
public class SettingsAppLicenseActivity
    extends BaseFragmentActivity
{
    private static final String TAG = SettingsAppLicenseActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppLicenseActivity.onCreate");
        }

        setContentView(R.layout.activity_settings_app_license);

        // No null check here: the theme must provide a platform ActionBar, or this line fails.
        final ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.stringTitleOpenSourceLicenses);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
    /**
     * @see Activity#onKeyUp(int, KeyEvent)
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppLicenseActivity.onKeyUp keyCode: " + keyCode);
        }
        // Back is consumed here by finishing; super.onKeyUp is not called for it.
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
            AppLogger.debug(TAG, "SettingsAppLicenseActivity.onOptionsItemSelected itemId: " + itemId);
        }
        switch (itemId)
        {
        // android.R.id.home fires for the up arrow enabled in onCreate and is handled exactly like
        // back.
        case android.R.id.home:
            this.finish();
            return false;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    /**
     * @see Activity#onUserLeaveHint()
     */
    @Override
    protected void onUserLeaveHint(){

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsAppLicenseActivity.onUserLeaveHint");
        }
    }
}
