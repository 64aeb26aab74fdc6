/*
 * Shows the photo editing settings screen from a preference XML resource and keeps the summaries
 * of its three list preferences showing the label of the chosen entry. onCreate attaches a change
 * listener to each list preference and a click handler to the photo info item. onResume refreshes
 * the summaries from the stored values, and the home menu item closes the hosting settings
 * activity.
 */
package app.settings2;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;

public class EditPhotoSettingsPage extends BasePreferenceFragment {
    private static final String TAG = "a";

    public EditPhotoSettingsPage() {

        super(2131820933);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(2132017162, rootKey);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsEditPhotoActivity.onCreate");
        }

        // findPreference returns null when a key is absent from the inflated XML, so these keys
        // must match the resource loaded by onCreatePreferences, which runs during super.onCreate.
        final ListPreference saveSizePreference = findPreference("setting.save.size");
        saveSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange saveSize");
                }

                // ListPreference passes its new value as a String, so the cast holds.
                final String value = (String) newValue;
                // The summary is the entry at the same index as the new value in entryValues: if
                // the new value is the third entry value, findIndexOfValue gives 2 and the summary
                // becomes entries[2]. Returning true lets the new value be stored.
                final int listIndex = saveSizePreference.findIndexOfValue(value);
                final CharSequence title = saveSizePreference.getEntries()[listIndex];
                saveSizePreference.setSummary(title);
                return true;
            }
        });

        final ListPreference panelLocationPreference = findPreference("setting.panel.location");
        panelLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange panelLocation");
                }

                final String value = (String) newValue;
                // Same value-to-label mapping as the save size listener.
                final int listIndex = panelLocationPreference.findIndexOfValue(value);
                final CharSequence title = panelLocationPreference.getEntries()[listIndex];
                panelLocationPreference.setSummary(title);
                return true;
            }
        });

        final ListPreference inputDatePreference = findPreference("setting.input.date");
        inputDatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, final Object newValue) {

                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange inputDate");
                }

                final String value = (String) newValue;
                // Same value-to-label mapping as the save size listener.
                final int listIndex = inputDatePreference.findIndexOfValue(value);
                final CharSequence title = inputDatePreference.getEntries()[listIndex];
                inputDatePreference.setSummary(title);
                return true;
            }
        });


        final Preference photoInfoPreference = findPreference("setting.photo.info");
        // A tap calls the inherited showPhotoInfo, and returning true marks the click as handled.
        photoInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(final Preference preference) {

                showPhotoInfo();
                return true;
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int itemId = item.getItemId();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsEditPhotoActivity.onOptionsItemSelected itemId: " + itemId);
        }

        // The home button closes the whole settings activity instead of popping this page, and
        // false is returned so the selection is not reported as consumed.
        if (itemId == android.R.id.home) {
            settingsActivity.finish();
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsEditPhotoActivity.onResume");
        }

        // These are the same keys as in onCreate, so each summary set by a listener is also
        // refreshed here.
        final ListPreference saveSizePreference = findPreference("setting.save.size");
        final ListPreference panelLocationPreference = findPreference("setting.panel.location");
        final ListPreference inputDatePreference = findPreference("setting.input.date");

        // Summaries are set again from getEntry() on every resume. The change listeners only touch a
        // summary when its value changes, so this covers the first display and a return to the
        // page.
        saveSizePreference.setSummary(saveSizePreference.getEntry());
        panelLocationPreference.setSummary(panelLocationPreference.getEntry());
        inputDatePreference.setSummary(inputDatePreference.getEntry());
    }
}
