/*
 * Runs the resize sub-screen opened from the image-transfer settings, with list preferences for
 * image size ("settings.imgTransSize") and movie size ("settings.movTransSize"). onCreate loads
 * the XML and attaches change listeners that rewrite each summary from the chosen entry. onResume
 * rebuilds both summaries from the stored entries. The movie summary is the entry label followed
 * by five note strings, built the same way in both paths.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.caldaro.oishare.R;
import com.caldaro.oishare.BaseActivity2;
import app.util.AppLog;

public class SettingsImgTransResizeActivity extends BaseActivity2 {
    private final static String TAG = SettingsImgTransResizeActivity.class.getSimpleName();

    /**
     * Set at the end of initializePreferences to the same movie-size preference the listener uses.
     */
    private ListPreference movTransSizePreference = null;

    /**
     * Called from onResume to rebuild the summaries from the stored entries.
     */
    private void updateSummaries() {
        ListPreference preference = (ListPreference) findPreference("settings.imgTransSize");
        if(preference != null) {
            CharSequence charSequence = null;
            charSequence = preference.getEntry();
            preference.setSummary(charSequence);
        }

        Resources resources = getResources();

        // Movie size summary with the notes on camera-side resizing
        ListPreference movPreference = (ListPreference) findPreference("settings.movTransSize");
        if(movPreference != null) {
            CharSequence charSequenceSuNR = movPreference.getEntry();
            String summarySuNR = charSequenceSuNR.toString();
            // A blank line separates the entry label from the notes, and single newlines separate
            // each note from the next.
            summarySuNR += "\n\n";
            summarySuNR += resources.getString(R.string.IDS_VIDEO_RESIZE_BY_CAMERA);

            summarySuNR += "\n";
            summarySuNR += resources.getString(R.string.IDS_MSG_C4K_IS_NOT_RESIZE);

            summarySuNR += "\n";
            summarySuNR += resources.getString(R.string.IDS_VIDEO_MAY_NOT_RESIZED);

            summarySuNR += "\n";
            summarySuNR += resources.getString(R.string.IDS_VIDEO_FPS_MAY_CHANGED);

            summarySuNR += "\n";
            summarySuNR += resources.getString(R.string.IDS_MSG_SUPPORT_RISIZE_ONLY_OLYCAMERA);

            movPreference.setSummary(summarySuNR);
        }
    }

    private void initializePreferences() {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransResizeActivity.initialize");

        final ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.IDS_RESIZE);
        actionBar.setDisplayHomeAsUpEnabled(true);

        final ListPreference imageSizePreference = (ListPreference) findPreference("settings.imgTransSize");
        imageSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransResizeActivity.initialize#OnPreferenceChangeListener.onPreferenceChange imgTransSize");

                String value = (String) newValue;
                CharSequence charSequence = null;
                CharSequence charSequences[] = imageSizePreference.getEntries();
                // The listener runs before the value is saved, so the label comes from the entries
                // at the new value's index rather than from getEntry.
                charSequence = charSequences[imageSizePreference.findIndexOfValue(value)];
                imageSizePreference.setSummary(charSequence);
                return true;
            }
        });

        final ListPreference movTransSizePreference = (ListPreference) findPreference("settings.movTransSize");
        movTransSizePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransResizeActivity.initialize#OnPreferenceChangeListener.onPreferenceChange movTransSize");

                String value = (String) newValue;

                CharSequence charSequence = null;
                CharSequence charSequences[] = movTransSizePreference.getEntries();
                // Uses the same index lookup as the image listener, then appends the same five
                // notes that updateSummaries adds.
                charSequence = charSequences[movTransSizePreference.findIndexOfValue(value)];
                Resources resources = getResources();
                String summarySuNR = charSequence.toString();
                summarySuNR += "\n\n";
                summarySuNR += resources.getString(R.string.IDS_VIDEO_RESIZE_BY_CAMERA);

                summarySuNR += "\n";
                summarySuNR += resources.getString(R.string.IDS_MSG_C4K_IS_NOT_RESIZE);

                summarySuNR += "\n";
                summarySuNR += resources.getString(R.string.IDS_VIDEO_MAY_NOT_RESIZED);

                summarySuNR += "\n";
                summarySuNR += resources.getString(R.string.IDS_VIDEO_FPS_MAY_CHANGED);

                summarySuNR += "\n";
                summarySuNR += resources.getString(R.string.IDS_MSG_SUPPORT_RISIZE_ONLY_OLYCAMERA);
                movTransSizePreference.setSummary(summarySuNR);

                return true;
            }
        });
        this.movTransSizePreference = movTransSizePreference;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransResizeActivity.onCreate");

        super.onCreate(savedInstanceState);

        // Must run before initializePreferences, whose findPreference calls rely on the loaded
        // XML.
        addPreferencesFromResource(R.xml.settings_img_trans_resize);

        initializePreferences();
    }

    @Override
    public void onResume() {
        if (AppLog.isDebug()) AppLog.debug(TAG, "SettingsImgTransResizeActivity.onResume");

        super.onResume();

        // Rebuilds both summaries so they match the stored values each time the screen is shown.
        updateSummaries();
    }
}
