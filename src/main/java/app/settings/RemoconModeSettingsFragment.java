/*
 * Shows the remote-control mode list, keeping its summary on the chosen label, and two click
 * preferences that call showRemoconLiveview and showRemoconRelease. onActivityResult lets a screen
 * started with request code 1 close this one too. Result code 2 is passed on to the hosting
 * activity, with the returned intent when there is one, and the activity finishes. Up in the
 * action bar also finishes the activity.
 */
package app.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import com.caldaro.oishare.R;
import app.util.BasePreferenceFragment;

public class RemoconModeSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "v";

    private boolean fromRemocon = false;

    public RemoconModeSettingsFragment() {
        super(R.string.title_settings_remocon_mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        }

        // Only request code 1 is handled; any other code returns after logging, leaving the
        // activity's result untouched.
        switch(requestCode) {
        case 1:
            break;
        default:
            // 対象の返り値では無いため何もしない。
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
            }
            return;
        }

        // Result 1 is ignored, and any code other than 1 or 2 falls through the switch doing
        // nothing. For 2, a child that finished with setResult(2) and no intent arrives with data
        // null, so the plain setResult(2) branch runs.
        switch(resultCode) {
        case 1:
            break;
        case 2:
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "finishします。");
            }
            if (data != null) {
                settingsActivity.setResult(2, data);
            } else {
                settingsActivity.setResult(2);
            }
            settingsActivity.finish();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the preferences from onCreatePreferences exist before findPreference is
        // called below.
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate");
        }

        getResources();
        // アプリケーションクラスのインスタンスを取得
        getApp().isSupportedTouchAF();
        // Preferenceを取得
        ListPreference listPreferenceRemoconMode = findPreference("settings.remoconMode");

        // リスの値変更検知
        listPreferenceRemoconMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange remoconMode");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                // The summary comes from the new value's index because the value is not yet stored
                // while this listener runs.
                int index = listPreferenceRemoconMode.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceRemoconMode.getEntries();
                listPreferenceRemoconMode.setSummary(entries[index]);

                return true;
            }
        });

        // リモコン中継画面起動
        Preference remoconForwardLiveviewPref = findPreference("settings.remoconLiveview");
        // Returning true marks the click as handled, so the preference's own intent or fragment is
        // not launched.
        remoconForwardLiveviewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // リモコン中継画面を表示
                showRemoconLiveview();
                return true;
            }
        });

        // リモコン中継画面起動
        Preference remoconForwardReleasePref = findPreference("settings.remoconRelease");
        remoconForwardReleasePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // リモコン中継画面を表示
                showRemoconRelease();
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // IDを確認する
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onOptionsItemSelected itemId: " + itemId);
        }

        // Up finishes the activity held in settingsActivity rather than popping the back stack.
        if (itemId == android.R.id.home) {
            settingsActivity.finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onPause");
        }
        // Unlike the two other settings screens, pausing here never checks the screen state or
        // finishes the activity.
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onResume");
        }
        this.fromRemocon = false;

        // Refreshes the summary from the stored value, which the change listener does not cover on
        // first show.
        ListPreference listPreferenceRemoconMode = findPreference("settings.remoconMode");
        listPreferenceRemoconMode.setSummary(listPreferenceRemoconMode.getEntry());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Must define settings.remoconMode, settings.remoconLiveview and settings.remoconRelease,
        // as onCreate uses them without null checks.
        setPreferencesFromResource(R.xml.preferences_remocon_mode, rootKey);
    }
}
