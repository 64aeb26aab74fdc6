/*
 * Shows a preference screen, loaded from an XML resource, for choosing a value unit and a
 * temperature unit, and keeps each list's summary showing the label of its chosen entry. onCreate
 * builds the screen and installs change listeners that rewrite the summary on each pick, while
 * onResume reloads both summaries from the app's stored settings. The back key and the action bar
 * home icon close the screen, and a result code 2 for request 1 is passed on to the caller before
 * finishing.
 */
package com.caldaro.oishare.settings.track;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.caldaro.oishare.R;
import com.caldaro.oishare.BaseActivity2;
import app.util.AppLog;

public class TrackSettingsUnitActivity extends BaseActivity2 {
    private static final String logTag = TrackSettingsUnitActivity.class
            .getSimpleName();

    /**
     * PreferenceのサマリーにTextをセットする。
     * 
     * @param preference ListPreference。
     * @param selectedValue 選択値。nullの場合はpreferenceから取得する。
     */
    private void updateSummary(Preference preference, Object selectedValue) {
        ListPreference listPreference = (ListPreference) preference;
        CharSequence summary = null;

        // A given value is matched as text against the entry values, and the first match's label
        // becomes the summary; e.g. with entry values {"0","1"} and an Integer 1, "1" matches
        // index 1 and entries[1] is shown. If nothing matches, summary stays null and the summary
        // is cleared.
        if (selectedValue != null) {
            CharSequence[] entries = listPreference.getEntries();
            CharSequence[] entryValues = listPreference.getEntryValues();

            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].toString().contentEquals(selectedValue.toString())) {
                    summary = entries[i];
                    break;
                }
            }
        } else {
            // With no value given, the label of the preference's own current value is used.
            summary = listPreference.getEntry();
        }

        preference.setSummary(summary);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppLog.isDebug()) {
            AppLog.debug(logTag, "TrackSettingsUnitActivity.onActivityResult requestCode: " + requestCode
                    + " resultCode: " + resultCode);
        }

        switch (requestCode) {
            case 1:
                // Only result code 2 from request 1 is passed back; any other code leaves this
                // screen open.
                if (resultCode == 2) {
                    if (AppLog.isDebug()) {
                        AppLog.debug(logTag, "finishします。");
                    }
                    // Passing data along when present lets the caller receive the same extras this
                    // screen got back.
                    if (data != null) {
                        setResult(2, data);
                    } else {
                        setResult(2);
                    }
                    finish();
                }
                break;
            default:
                if (AppLog.isDebug()) {
                    AppLog.debug(logTag, "requestCodeが対象がいないので抜けます。");
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppLog.isDebug()) {
            AppLog.debug(logTag, "TrackSettingsUnitActivity.onCreate");
        }

        addPreferencesFromResource(R.xml.settings_track_unit);

        ActionBar actionBar = this.getActionBar();
        actionBar.setTitle(R.string.IDS_GL_UNITS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // ValUnitのセット
        final ListPreference valUnitPreference = (ListPreference) findPreference("settings.valUnit");
        // Returning true lets the new value be saved, and the summary is set to match it right
        // away rather than waiting for onResume.
        valUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = (String) newValue;

                CharSequence[] s = valUnitPreference.getEntries();
                // findIndexOfValue gives the position within the entry values, and the label at
                // that same position in the entries is shown.
                int index = valUnitPreference.findIndexOfValue(summary);
                valUnitPreference.setSummary(s[index]);
                return true;
            }
        });

        // TemperatureValUnitのセット
        final ListPreference temperatureValUnitPreference = (ListPreference) findPreference("settings.temperatureValUnit");
        temperatureValUnitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = (String) newValue;

                CharSequence[] s = temperatureValUnitPreference.getEntries();
                int index = temperatureValUnitPreference.findIndexOfValue(summary);
                temperatureValUnitPreference.setSummary(s[index]);
                return true;
            }
        });

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isDebug()) {
            AppLog.debug(logTag, "TrackSettingsUnitActivity.onKeyUp keyCode: " + keyCode);
        }

        // The back key closes the screen here and returns false instead of passing the event to
        // the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // アクションバーのアイコンにより前の画面に戻る
            case android.R.id.home:
                // After finish the code goes on to the superclass call, since this case has no
                // break or return.
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume() {
        super.onResume();

        if (AppLog.isDebug()) {
            AppLog.debug(logTag, "TrackSettingsUnitActivity.onResume");
        }

        // Summaries are taken from the app's settings under the same keys as the preferences, so
        // each one matches the stored value each time the screen comes back to the front.
        updateSummary((ListPreference) findPreference("settings.valUnit"), getApp().getSettings().getValue("settings.valUnit"));
        updateSummary((ListPreference) findPreference("settings.temperatureValUnit"),
                getApp().getSettings().getValue("settings.temperatureValUnit"));

    }

}
