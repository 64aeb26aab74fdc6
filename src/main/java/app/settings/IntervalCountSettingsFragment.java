/*
 * Shows two interval list settings, normal and continuous, whose labels are built at runtime by
 * formatting each numeric entry value into a string resource. Change listeners and onResume keep
 * each row's summary equal to its selected label. If the host activity was started with the
 * "keyFromRemocon" extra set, pausing while the screen is off sets result 2 and finishes the
 * activity.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;

public class IntervalCountSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "t";

    /**
     * Set from the host Intent at the end of onCreate and read only in onPause.
     */
    private boolean openedFromRemocon = false;

    public IntervalCountSettingsFragment() {
        super(2131821836);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(2132017165, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onCreate");
        }
        Resources res = getResources();
        final ListPreference normalIntervalPref = findPreference(
                "settings.intervalCountNormal");

        // Each entry value must parse as an integer and is passed as the format argument, so a
        // value "5" becomes the resource string formatted with 5; a non-numeric value throws
        // NumberFormatException. The new entries keep the count and order of the values, so
        // findIndexOfValue positions still line up.
        CharSequence[] values = normalIntervalPref.getEntryValues();
        int len = values.length;

        String[] entries = new String[len];

        for (int i = 0; i < len; i++) {
            int n = Integer.valueOf(values[i].toString()).intValue();
            entries[i] = res.getString(2131821839, n);
        }
        normalIntervalPref.setEntries(entries);

        final ListPreference contIntervalPref = findPreference(
                "settings.intervalCountCont");
        // Same rebuild for the continuous list.
        values = contIntervalPref.getEntryValues();
        len = values.length;

        entries = new String[len];
        for (int i = 0; i < len; i++) {
            int n = Integer.valueOf(values[i].toString()).intValue();
            entries[i] = res.getString(2131821839, n);
        }
        contIntervalPref.setEntries(entries);
        normalIntervalPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object value) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange intervalCountNormal");
                        }
                        // Runs before the value is stored, so the summary comes from the entry at
                        // the new value's index rather than from getEntry.
                        String newValue = (String) value;
                        CharSequence[] entries = normalIntervalPref.getEntries();
                        int i = normalIntervalPref.findIndexOfValue(newValue);
                        CharSequence summary = entries[i];
                        normalIntervalPref.setSummary(summary);
                        return true;
                    }
                });
        contIntervalPref
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                                                      Object value) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange intervalCountCont");
                        }
                        String newValue = (String) value;
                        CharSequence[] entries = contIntervalPref.getEntries();
                        int i = contIntervalPref.findIndexOfValue(newValue);
                        CharSequence summary = entries[i];
                        contIntervalPref.setSummary(summary);
                        return true;
                    }
                });

        Intent intent = settingsActivity.getIntent();
        // A missing extra defaults to false, so for other callers the pause check never finishes
        // the activity.
        openedFromRemocon = intent.getBooleanExtra("keyFromRemocon", false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onOptionsItemSelected itemId: " + itemId);
        }
        if (itemId == android.R.id.home) {
            // Home finishes without setting a result.
            settingsActivity.finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onPause");
        }
        super.onPause();
        // Both conditions must hold: opened with the flag, and the screen off at pause. Result 2
        // is the same value that dispatchDefaultResult in ImgTransSettingsFragment passes up
        // before finishing.
        if ((openedFromRemocon) && (!((PowerManager) settingsActivity.getSystemService(Context.POWER_SERVICE)).isScreenOn())) {
            settingsActivity.setResult(2);
            settingsActivity.finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsIntervalCountActivity.onResume");
        }

        final ListPreference normalIntervalPref = findPreference(
                "settings.intervalCountNormal");
        // Reads the entries built in onCreate, so the summary shows the formatted label of the
        // stored value.
        normalIntervalPref.setSummary(normalIntervalPref.getEntry());

        final ListPreference contIntervalPref = findPreference(
                "settings.intervalCountCont");
        contIntervalPref.setSummary(contIntervalPref.getEntry());
    }
}
