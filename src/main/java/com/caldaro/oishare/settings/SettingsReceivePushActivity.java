/*
 * Shows one checkbox preference for receiving push notifications and gates turning it on behind
 * the privacy policy screen. Checking the box starts SettingsPrivacyPolicyActivity with request
 * code 8 and rejects the change; onActivityResult then reads the stored policy state, saves it and
 * sets the checkbox from it. Unchecking calls a().x().g(false) straight away. A request-code-1
 * result of 2 is passed up to this screen's caller, and the back key and up arrow both finish the
 * screen.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.caldaro.oishare.R;

import o5.a0_2;
import o5.b_2;
import o5.n_2;

public class SettingsReceivePushActivity extends b_2 {

    private static final String TAG = "SettingsReceivePushActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (n_2.g()) {
            n_2.a(TAG, "SettingsAppNoticeActivity.onCreate");
        }
        addPreferencesFromResource(R.xml.settings_receive_push);

        // This assumes the theme supplies an action bar, since getActionBar() is dereferenced
        // without a check.
        final ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.IDS_RECEIVE_PUSH_NOTIFICATION);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final LongTextCheckBoxPreference receivePush = (LongTextCheckBoxPreference) this
                .findPreference("settings.is.receivePush");
        receivePush
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                            final Preference preference, final Object newValue) {
                        // A null or non-Boolean value skips both branches and is accepted
                        // unchanged by the return true below.
                        if (newValue != null && newValue instanceof Boolean) {
                            if ((Boolean) newValue) {
                                // Turning on requires agreeing to the privacy policy first
                                final Intent agreeIntent = new Intent(
                                        SettingsReceivePushActivity.this,
                                        SettingsPrivacyPolicyActivity.class);
                                agreeIntent.putExtra("agree_check", true);
                                startActivityForResult(agreeIntent, 8);
                                // Returning false keeps the box unchecked, so it becomes checked
                                // only through onActivityResult after the policy screen returns.
                                return false;
                            } else {
                                // When a().x() returns null, a0_2.Q runs with a() and this
                                // activity before g(false) is called; returning true then shows
                                // the box unchecked.
                                if (a().x() == null) {
                                    a0_2.Q(a(),
                                            SettingsReceivePushActivity.this);
                                }
                                a().x().g(false);
                            }
                        }
                        return true;
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (n_2.g()) {
            n_2.a(TAG, "SettingsAppNoticeActivity.onActivityResult requestCode: " + requestCode
                    + " resultCode: " + resultCode);
        }
        switch (requestCode) {
            case 1:
                // Result 1 needs no action; result 2 is forwarded with any data so the caller also
                // receives code 2.
                if (resultCode == 1) {
                } else if (resultCode == 2) {
                    if (n_2.g()) {
                        n_2.a(TAG, "finishします。");
                    }
                    if (data != null) {
                        this.setResult(2, data);
                    } else {
                        this.setResult(2);
                    }
                    this.finish();
                }
                break;
            case 8:
                // pushSetting is true only when "is.privacyPolicyState" reads exactly 1; for
                // example 0 gives false, so the box stays off and g(false) runs. The same value is
                // also saved under "settings.is.sendSituation2".
                if (resultCode == RESULT_OK) {
                    final boolean pushSetting = a().K()
                            .d("is.privacyPolicyState") == 1;
                    a().K()
                            .s("settings.is.sendSituation2",
                                    pushSetting);
                    final LongTextCheckBoxPreference receivePush = (LongTextCheckBoxPreference) this
                            .findPreference("settings.is.receivePush");
                    // Setting the box from code does not run the change listener, so the policy
                    // screen is not opened again.
                    receivePush.setChecked(pushSetting);
                    a().x().g(pushSetting);
                }
                break;
            default:
                if (n_2.g()) {
                    n_2.a(TAG, "requestCodeが対象がいないので抜けます。");
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (n_2.g()) {
            n_2.a(TAG, "SettingsActivity.onResume");
        }
    }

    @Override
    protected void onUserLeaveHint() {
        if (n_2.g()) {
            n_2.a(TAG, "SettingsAppNoticeActivity.onUserLeaveHint");
        }

    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (n_2.g()) {
            n_2.a(TAG, "SettingsAppNoticeActivity.onKeyUp keyCode: " + keyCode);
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // The screen closes on key-up and returns false instead of passing the event to
                // super.
                this.finish();
                return false;
            default:
                break;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (n_2.g()) {
            n_2.a(TAG, "SettingsAppNoticeActivity.onOptionsItemSelected itemId: " + itemId);
        }
        if (itemId == android.R.id.home) {
            this.finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
