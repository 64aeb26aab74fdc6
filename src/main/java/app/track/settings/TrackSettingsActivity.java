/*
 * A settings screen for track recording that inflates the preferences_track layout, keeps the map
 * type, elevation/depth grid and distance-unit rows showing readable summaries, and hands clicks
 * on three rows to showTrackDistance, showTrackNotify and showTrackImportData. onCreate attaches
 * the listeners, and onResume rebuilds every summary from SettingsStore. The unit values are
 * edited on TrackSettingsUnitActivity, so refreshing on resume is what brings the new labels back
 * to this screen. A category is dropped from the screen when FeatureAvailability reports the
 * feature as unavailable.
 */
package app.track.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;

import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.LongListPreference;

import feature.FeatureAvailability;
import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.SettingsStore;

public class TrackSettingsActivity extends BasePreferenceFragment {
	private static final String TAG = "a";

	/**
	 * Passes the screen's title string resource to the base fragment.
	 */
	public TrackSettingsActivity() {
		super(R.string.pref_title_track_setting);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the only one handled: result 2 is passed on to the host activity and
		// the host is closed, so a finish signal from a child screen travels back up the chain,
		// while result 1 leaves this screen open.
		super.onActivityResult(requestCode, resultCode, data);
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "TrackSettingsActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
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
				// Forwards the child's Intent when there is one so that its extras reach whoever
				// started the host activity.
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
		// The base class inflates the XML through onCreatePreferences here, so this call must come
		// before any findPreference below or those lookups find nothing.
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "TrackSettingsActivity.onCreate");
		}
		final ListPreference mapTypePreference = findPreference("settings.mapType");
		// Maps the new stored value to its display label by position, e.g. a value at index 2 of
		// entryValues shows entries[2]; returning true lets the value be saved.
		mapTypePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(final Preference preference, final Object newValue) {
				final String stringValue = (String)newValue;
				final CharSequence[] _entries = mapTypePreference.getEntries();
				final int _idx = mapTypePreference.findIndexOfValue(stringValue);
				CharSequence _summary = _entries[_idx];
				mapTypePreference.setSummary(_summary);
				return true;
			}
		});
    // Uses the same lookup as the map type, so the label comes from whichever entry array
    // updateElevationDepthGrid installed last.
    final ListPreference elevationDepthGridPreference = findPreference("settings.elevationDepthGrid");
    elevationDepthGridPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String stringValue = (String)newValue;
        final CharSequence[] _entries = elevationDepthGridPreference.getEntries();
        final int _idx = elevationDepthGridPreference.findIndexOfValue(stringValue);
        CharSequence _summary = _entries[_idx];
        elevationDepthGridPreference.setSummary(_summary);
        return true;
      }
    });
    findPreference("settings.distanceUnit").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pPreference) {
        showTrackDistance();
        return true;
      }
    });
    findPreference("settings.recordNotify").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pPreference) {
				showTrackNotify();
				return true;
			}
		});
    findPreference("settings.activity.confusion").setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference pPreference) {
        showTrackImportData();
        return true;
      }
    });
    // Removes the whole settings.category.confusion category from the screen rather than disabling
    // each row inside it.
    if (!FeatureAvailability.isAvailable(activity, false)) {
      // カテゴリを非表示にする
      Preference lPreference = findPreference("settings.category.confusion");
      getPreferenceScreen().removePreference(lPreference);
    }
	}

  /**
   * Builds a "distance/temperature" summary; for example unit_mi with any temperature value other
   * than unit_C gives the val_unit_mi text, "/", then the degf text. Any distance value besides
   * unit_km or unit_mi shows the nm label, and if either setting is null the summary is cleared to
   * empty.
   */
  private void updateDistanceUnitSummary() {
  	final CharSequence csSummary = "";
  	final Preference prefDistanceUnit = findPreference("settings.distanceUnit");
  	final SettingsStore sst = getApp().getSettingsStore();
  	final String valUnit = sst.getSettingString("settings.valUnit");
  	final String temdivUnit = sst.getSettingString("settings.temperatureValUnit");
  	if(valUnit == null || temdivUnit == null) {
  		prefDistanceUnit.setSummary(csSummary);
  		return;
  	}
  	String summary = "";
  	if(valUnit.equals("unit_km")) {
  		summary = summary + getResources().getString(R.string.val_unit_km);
  	}
  	else if(valUnit.equals("unit_mi")) {
  		summary = summary + getResources().getString(R.string.val_unit_mi);
  	}
  	else {
  		summary = summary + getResources().getString(R.string.val_unit_nm);
  	}
  	summary = summary +"/";
  	if(temdivUnit.equals("unit_C")) {
  		summary = summary + getResources().getString(R.string.pref_summary_degc);
  	}
  	else {
  		summary = summary + getResources().getString(R.string.pref_summary_degf);
  	}
  	prefDistanceUnit.setSummary(summary);
  }

	private void updateMapTypeSummary() {
		final SettingsStore ss = getApp().getSettingsStore();
		final ListPreference mapTypePref = findPreference("settings.mapType");
		final String mapType = ss.getSettingString("settings.mapType");
		setListSummary(mapTypePref, mapType);
	}

  /**
   * Swaps only the labels, meters for unit_km and feet for any other unit, while the entry values
   * stay the same, so the stored grid value keeps its position and just reads in the other unit.
   */
  private void updateElevationDepthGrid() {
    final SettingsStore ss = getApp().getSettingsStore();
    final String valUnit = ss.getSettingString("settings.valUnit");
    final ListPreference elevationDepthGridPref = (LongListPreference)findPreference("settings.elevationDepthGrid");
    if ("unit_km".equals(valUnit)) {
      elevationDepthGridPref.setEntries(R.array.unti_m_entries);
    } else {
      elevationDepthGridPref.setEntries(R.array.unti_ft_entries);
    }
    setListSummary(elevationDepthGridPref, ss.getSettingString("settings.elevationDepthGrid"));
  }

	/**
	 * Finds the label by a linear scan of entryValues compared as strings; if nothing matches the
	 * summary becomes null. With a null value it falls back to getEntry, the label of the value
	 * the preference itself holds.
	 */
	public static void setListSummary(final Preference preference, final Object value) {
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

  @Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Called from super.onCreate, so the rows exist before onCreate looks them up.
		setPreferencesFromResource(R.xml.preferences_track, rootKey);
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar home button closes the host activity, and super still receives the item so
		// its return value is used.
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
			AppLogger.debug(TAG, "TrackSettingsActivity.onResume");
		}

		// Each call reads the current stored values, so summaries are correct after returning from
		// the unit or notify screens.
		updateMapTypeSummary();
		updateDistanceUnitSummary();
		updateElevationDepthGrid();
	}

}
