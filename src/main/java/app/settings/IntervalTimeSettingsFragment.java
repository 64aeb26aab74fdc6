/*
 * Shows two interval-time lists, keyed settings.intervalTimeNormal and settings.intervalTimeCont,
 * from preferences_remocon_interval_time. onCreate relabels each list as its stored value plus a
 * seconds suffix and installs listeners that copy the chosen label into the summary, while
 * onResume refreshes both summaries from the stored values. The keyFromRemocon extra of the
 * hosting activity's intent is read once in onCreate. It decides in onPause whether the activity
 * is closed with result code 2 when the screen has gone off. RemoconSettingsFragment opens this
 * screen as a back-stack replacement.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import com.caldaro.oishare.R;
import app.util.BasePreferenceFragment;

public class IntervalTimeSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "u";

    /**
     * Copied from the keyFromRemocon intent extra in onCreate and read only in onPause; it is
     * false when the extra is absent.
     */
    private boolean fromRemocon = false;

    /**
     * Public so the fragment manager can recreate it; RemoconSettingsFragment in this package also
     * creates it directly.
     */
    public IntervalTimeSettingsFragment() {
        super(R.string.title_settings_interval_time);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before the findPreference calls below, which use preferences inflated by
        // onCreatePreferences without null checks.
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onCreate");
        }

        // Preferenceを取得
        Resources rsc = getResources();
        String strSecond = rsc.getString(R.string.val_second);
        ListPreference listPreferenceNormal = findPreference("settings.intervalTimeNormal");
        // Labels are built index by index from the entry values, so a stored value "5" is shown as
        // "5" followed by the val_second string, while the persisted value stays "5".
        CharSequence[] normalValues = listPreferenceNormal.getEntryValues();
        int normalCount = normalValues.length;
        String[] normalLabels = new String[normalCount];
        for (int i = 0; i < normalCount; i++) {
            normalLabels[i] = normalValues[i] + strSecond;
        }
        listPreferenceNormal.setEntries(normalLabels);

        ListPreference listPreferenceCont = findPreference("settings.intervalTimeCont");
        CharSequence[] contValues = listPreferenceCont.getEntryValues();
        int contCount = contValues.length;
        String[] contLabels = new String[contCount];
        for (int i = 0; i < contCount; i++) {
            contLabels[i] = contValues[i] + strSecond;
        }
        listPreferenceCont.setEntries(contLabels);

        // リスの値変更検知
        listPreferenceNormal.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange intervalTimeNormal");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                // The listener runs before the new value is stored, so the summary is taken from
                // the new value's index in the labels set above rather than from getEntry, which
                // would still give the old choice.
                int index = listPreferenceNormal.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceNormal.getEntries();
                listPreferenceNormal.setSummary(entries[index]);

                return true;
            }
        });
        listPreferenceCont.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange intervalTimeCont");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                int index = listPreferenceCont.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceCont.getEntries();
                listPreferenceCont.setSummary(entries[index]);

                return true;
            }
        });

        Intent intent = settingsActivity.getIntent();
        this.fromRemocon = intent.getBooleanExtra("keyFromRemocon", false);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // IDを確認する
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onOptionsItemSelected itemId: " + itemId);
        }

        // Up closes the whole activity held in settingsActivity instead of popping this fragment
        // from the back stack; other items go to the superclass.
        if (itemId == android.R.id.home) {
            settingsActivity.finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onPause");
        }

        super.onPause();

        // Only for screens opened with keyFromRemocon: pausing with the screen off sets result
        // code 2 and finishes, the code that the onActivityResult handlers in the other two
        // settings fragments pass upward before finishing their own activity.
        if (this.fromRemocon) {
            PowerManager powerManager = (PowerManager) settingsActivity.getSystemService(Context.POWER_SERVICE);
            boolean isScreenOn = powerManager.isScreenOn();
            if (!isScreenOn) {
                settingsActivity.setResult(2);
                settingsActivity.finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalTimeActivity.onResume");
        }

        // Summaries are rebuilt from the stored values here because the change listeners fire only
        // on user edits, so on first show the current choice would otherwise not appear.
        ListPreference listPreferenceNormal = findPreference("settings.intervalTimeNormal");
        listPreferenceNormal.setSummary(listPreferenceNormal.getEntry());

        // リストに設定した値をサマリーに設定(コンティニュアス選択)
        ListPreference listPreferenceCont = findPreference("settings.intervalTimeCont");
        listPreferenceCont.setSummary(listPreferenceCont.getEntry());
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Every key looked up in onCreate and onResume must exist in this resource, since those
        // lookups are used without null checks.
        setPreferencesFromResource(R.xml.preferences_remocon_interval_time, rootKey);
    }
}
