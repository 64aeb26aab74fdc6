/*
 * Edits the image and movie transfer sizes; ImgTransSettingsFragment reads these two keys to build
 * its resize summary once this screen is popped off the back stack. The image row shows its
 * selected label. The movie row shows its label, a blank line and five fixed lines from string
 * resources. Listeners set in onCreate update a summary when a value changes, and onResume
 * rebuilds both summaries from the stored values.
 */
package app.settings;

import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;

public class ResizeSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "s";

    private ListPreference resizePref = null;

    public ResizeSettingsFragment() {
        super(2131821969);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(2132017164, rootKey);
    }

    /**
     * Each row is looked up with a null check, so a missing row is skipped. The movie text here
     * must match the text built in the movie listener, or the summary would change between a
     * selection and the next resume.
     */
    private void updateSummaries() {
        ListPreference pref = findPreference("settings.imgTransSize");
        if (pref != null) {
            pref.setSummary(pref.getEntry());
        }

        Resources res = getResources();
        pref = findPreference("settings.movTransSize");
        if (pref != null) {
            // The label, a blank line, then five resource strings each on its own line.
            String summary = pref.getEntry().toString() + "\n\n";
            summary += res.getString(2131822207);
            summary += "\n" + res.getString(2131821628);
            summary += "\n" + res.getString(2131822204);
            summary += "\n" + res.getString(2131822203);
            summary += "\n" + res.getString(2131821786);
            pref.setSummary(summary);
        }
    }

    /**
     * Needs the preference tree, so it must run after super.onCreate.
     */
    private void setupListeners() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransResizeActivity.initialize");
        }

        final ListPreference imgTransSizePref =
                findPreference("settings.imgTransSize");
        imgTransSizePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsImgTransResizeActivity.initialize#OnPreferenceChangeListener.onPreferenceChange imgTransSize");
                        }
                        // The value is not stored yet when this runs, so the summary uses the
                        // entry at the new value's index.
                        String newValue = (String) val;
                        CharSequence[] entries = imgTransSizePref.getEntries();
                        int i = imgTransSizePref.findIndexOfValue(newValue);
                        CharSequence summary = entries[i];
                        imgTransSizePref.setSummary(summary);
                        return true;
                    }
                }
        );

        final ListPreference movTransSizePref =
                findPreference("settings.movTransSize");
        movTransSizePref.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object val) {
                        if (AppLogger.isDebugLoggable()) {
                            AppLogger.debug(TAG, "SettingsImgTransResizeActivity.initialize#OnPreferenceChangeListener.onPreferenceChange movTransSize");
                        }
                        Resources res = getResources();
                        String newValue = (String) val;
                        CharSequence[] entries = movTransSizePref.getEntries();
                        int i = movTransSizePref.findIndexOfValue(newValue);
                        // Builds the same text as updateSummaries, but from the newly selected
                        // entry.
                        String summary = entries[i].toString() + "\n\n";
                        summary += res.getString(2131822207);
                        summary += "\n" + res.getString(2131821628);
                        summary += "\n" + res.getString(2131822204);
                        summary += "\n" + res.getString(2131822203);
                        summary += "\n" + res.getString(2131821786);
                        movTransSizePref.setSummary(summary);
                        return true;
                    }
                }
        );
        this.resizePref = movTransSizePref;
    }

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransResizeActivity.onCreate");
        }
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which inflates the preferences that setupListeners looks up.
        setupListeners();
    }

    @Override
    public void onResume() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsImgTransResizeActivity.onResume");
        }
        super.onResume();
        // Refreshes on every resume so both summaries match the stored values.
        updateSummaries();
    }
}
