/*
 * Displays the activity_gdpr_notice_info layout under the pp_notice title with an up arrow;
 * SettingsPrivacyPolicyActivity opens it from its notice link. The key and menu overrides only
 * delegate to BaseFragmentActivity, so back and up behave as the base class defines.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;

/**
 * オリジナルGDPRアクティビティ
 */
public class SettingsGdprNoticeActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdpr_notice_info);
        final ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.pp_notice);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
