/*
 * A sub-screen where the user picks the distance unit (settings.valUnit) and the temperature unit
 * (settings.temperatureValUnit), the two values that TrackSettingsActivity turns into its combined
 * summary and its choice of elevation grid labels. onCreate sets listeners that show the chosen
 * label as the summary, and onResume sets both summaries from SettingsStore through a local lookup
 * helper.
 */
package app.track.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;

import com.caldaro.oishare.R;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.SettingsStore;

public class TrackSettingsUnitActivity extends BasePreferenceFragment {
	private static final String TAG = "c";

	public TrackSettingsUnitActivity() {
		super(R.string.pref_title_track_setting_val_unit);
	}

  @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 with result 2 forwards result 2, and the Intent when present, to the host
		// activity and closes it; other codes are only logged.
		super.onActivityResult(requestCode, resultCode, data);
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "TrackSettingsUnitActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
		}
    switch(requestCode) {
      case 1:
        switch(resultCode) {
          case 1:
            break;
          case 2:
            if (AppLogger.isDebugLoggable()) {
              AppLogger.debug(TAG, "finishします。");
            }
            if (data != null) {
              activity.setResult(2, data);
            } else {
              activity.setResult(2);
            }
            activity.finish();
          default:
            break;
        }
        break;
      default:
        if (AppLogger.isDebugLoggable()) {
          AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
        }
        break;
    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "TrackSettingsUnitActivity.onCreate");
		}

		final ListPreference valUnitPreference = findPreference("settings.valUnit");
		// Shows the label at the new value's index in entryValues, and returning true allows the
		// value to be saved.
		valUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final String stringValue = (String)newValue;
					final CharSequence[] _entries = valUnitPreference.getEntries();
					final int _idx = valUnitPreference.findIndexOfValue(stringValue);
					CharSequence _summary = _entries[_idx];
					valUnitPreference.setSummary(_summary);
					return true;
				}
		});
		final ListPreference temdivUnitPreference = findPreference("settings.temperatureValUnit");
		// Same label lookup for the temperature unit.
		temdivUnitPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
					final String stringValue = (String)newValue;
					final CharSequence[] _entries = temdivUnitPreference.getEntries();
					final int _idx = temdivUnitPreference.findIndexOfValue(stringValue);
					CharSequence _summary = _entries[_idx];
					temdivUnitPreference.setSummary(_summary);
					return true;
				}
		});

	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		setPreferencesFromResource(R.xml.preferences_track_unit, rootKey);
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			activity.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

  @Override
	public void onResume() {
		super.onResume();

		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "TrackSettingsUnitActivity.onResume");
		}
		// Reads both stored units and maps each to its label, so the summaries match the stored
		// values when the screen comes back to the front.
		final Preference prefValUnit = (ListPreference)findPreference("settings.valUnit");
		final SettingsStore sst = getApp().getSettingsStore();
		final String valUnit = sst.getSettingString("settings.valUnit");
		setListSummary(prefValUnit,valUnit);
		final Preference prefTemdivUnit = (ListPreference)findPreference("settings.temperatureValUnit");
		final String temdivUnit = sst.getSettingString("settings.temperatureValUnit");
		setListSummary(prefTemdivUnit,temdivUnit);

	}
  /**
   * Same lookup as TrackSettingsActivity.setListSummary: a string match over entryValues that
   * gives a null summary when nothing matches, and the preference's own current label when the
   * value is null.
   */
  private void setListSummary(final Preference preference,final Object value) {
    final ListPreference lPref = (ListPreference)preference;
    CharSequence csSummary = null;
    if(value != null) {
      final CharSequence[] entries = lPref.getEntries();
      final CharSequence[] entryValues = lPref.getEntryValues();
      for(int i = 0; i < entryValues.length; i++) {
        if (entryValues[i].toString().contentEquals(value.toString())) {
          csSummary = entries[i];
          break;
        }
      }
    }
    else {
      csSummary = lPref.getEntry();
    }
    preference.setSummary(csSummary);
  }

}
