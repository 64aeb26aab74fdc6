/*
 * A sub-screen for recording notifications with two list rows: how many times to notify and at
 * what interval. At runtime onCreate replaces both rows' labels with strings formatted from
 * resources (counts 1 to 3 plus a "none" label, and intervals 2, 4 and 8). It also links the rows
 * so that picking "none" disables and blanks the interval row. onResume rebuilds both summaries
 * from SettingsStore and applies the same disabling rule to the stored value.
 */
package app.track.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;

import com.caldaro.oishare.R;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;

public class TrackSettingsNotifyActivity extends BasePreferenceFragment {

  private static final String TAG = "b";

  public TrackSettingsNotifyActivity() {
    super(R.string.pref_title_track_setting_recording_notify);
  }

  /**
   * Uses the matched label as a String.format pattern with the entry value as an integer; for
   * example, value "4" with a pattern containing %d gives that number in the text. The value has
   * to be a literal that Integer.decode accepts. Because String.format ignores extra arguments, a
   * label that was already formatted in onCreate passes through unchanged. If no value matches,
   * the summary is null.
   */
  private void setFormattedListSummary(Preference pPreference, Object pValue) {
    ListPreference listPreference = (ListPreference) pPreference;
    CharSequence csSummary = null;
    if (pValue != null) {
      final CharSequence[] entries = listPreference.getEntries();
      final CharSequence[] entryValues = listPreference.getEntryValues();
      for (int i = 0; i < entryValues.length; i++) {
        final String entryValue = entryValues[i].toString();
        if (entryValue.contentEquals(pValue.toString())) {
          final String _pattern = entries[i].toString();
          final Integer _val = Integer.decode(entryValue);
          csSummary = String.format(_pattern, _val);
          break;
        }
      }
    } else {
      csSummary = listPreference.getEntry();
    }
    pPreference.setSummary(csSummary);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Same handling as the main track screen: request 1 with result 2 passes result 2, and the
    // data when present, to the host, then finishes it.
    super.onActivityResult(requestCode, resultCode, data);
    if (AppLogger.isDebugLoggable()) {
      AppLogger.debug(
          TAG,
          "TrackSettingsNotifyActivity.onActivityResult requestCode: " + requestCode
              + " resultCode: " + resultCode);
    }
    switch (requestCode) {
      case 1:
        switch (resultCode) {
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
    // Must run first so the XML rows exist before findPreference and setEntries below.
    super.onCreate(savedInstanceState);
    if (AppLogger.isDebugLoggable()) {
      AppLogger.debug(TAG, "TrackSettingsNotifyActivity.onCreate");
    }

    final Resources r = getResources();
    // Position matters: index 0 is the "none" label and 1 to 3 are counts, and they replace the
    // XML labels one for one, so the XML entryValues must be in this same order.
    final String[] countEntries = new String[4];
    countEntries[0] = r.getString(R.string.pref_title_track_setting_recording_notify_none);
    countEntries[1] = r.getString(
        R.string.pref_title_track_setting_recording_notify_countN, Integer.valueOf(1));
    countEntries[2] = r.getString(
        R.string.pref_title_track_setting_recording_notify_countN, Integer.valueOf(2));
    countEntries[3] = r.getString(
        R.string.pref_title_track_setting_recording_notify_countN, Integer.valueOf(3));
    final String intervalEntry2 =
        r.getString(R.string.pref_title_track_recording_notify_interval, Integer.valueOf(2));
    final String intervalEntry4 =
        r.getString(R.string.pref_title_track_recording_notify_interval, Integer.valueOf(4));
    final String intervalEntry8 =
        r.getString(R.string.pref_title_track_recording_notify_interval, Integer.valueOf(8));

    final ListPreference countPreference =
        findPreference("settings.recording.notify.count");
    final ListPreference intervalPreference =
        findPreference("settings.recording.notify.interval");
    // Three interval labels for 2, 4 and 8, again matched by position to the XML entryValues.
    final CharSequence[] intervalEntries = new String[3];
    intervalEntries[0] = intervalEntry2;
    intervalEntries[1] = intervalEntry4;
    intervalEntries[2] = intervalEntry8;
    countPreference.setEntries(countEntries);
    intervalPreference.setEntries(intervalEntries);
    intervalPreference.setPersistent(true);
    countPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        final String stringValue = (String) newValue;
        final CharSequence[] _entries = countPreference.getEntries();
        final int _idx = countPreference.findIndexOfValue(stringValue);
        final CharSequence _summary = _entries[_idx];
        // Recognises "none" by comparing against countEntries[0], so it depends on that label
        // being unique. Choosing it disables the interval row and blanks its title and summary,
        // and any other count restores the title and shows the interval's stored label.
        if (_summary.equals(countEntries[0])) {
          // setting:なし
          intervalPreference.setEnabled(false);
          intervalPreference.setTitle("");
          intervalPreference.setSummary("");
        } else {
          // getEntry here reflects the interval value already saved, which has not been changed by
          // this count change.
          final CharSequence lIntervalSummary = intervalPreference.getEntry();
          intervalPreference.setEnabled(true);
          intervalPreference
              .setTitle(R.string.pref_title_track_recording_notify_interval_title);
          intervalPreference.setSummary(lIntervalSummary);
        }
        countPreference.setSummary(_summary);
        return true;
      }
    });

    intervalPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Looks up the new value's label by its index in entryValues and shows it as the summary.
        final String stringValue = (String) newValue;
        final CharSequence[] _entries = intervalPreference.getEntries();
        final int _idx = intervalPreference.findIndexOfValue(stringValue);
        final CharSequence _summary = _entries[_idx];
        intervalPreference.setSummary(_summary);
        return true;
      }
    });
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    // Called from super.onCreate, which supplies the rows that onCreate edits.
    setPreferencesFromResource(R.xml.preferences_track_notify, rootKey);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Home closes the host activity; the item is still handed to super.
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

    if (AppLogger.isDebugLoggable()) {
      AppLogger.debug(TAG, "TrackSettingsNotifyActivity.onResume");
    }

    final ListPreference countPreference =
        findPreference("settings.recording.notify.count");
    final ListPreference intervalPreference =
        findPreference("settings.recording.notify.interval");
    final String countValue =
        getApp().getSettingsStore().getSettingString("settings.recording.notify.count");
    final String intervalValue =
        getApp().getSettingsStore().getSettingString("settings.recording.notify.interval");
    // Rebuilds both summaries from the stored strings.
    setFormattedListSummary(countPreference, countValue);
    setFormattedListSummary(intervalPreference, intervalValue);

    final CharSequence lCountEntry = countPreference.getEntry();
    final String noneEntry =
        getResources().getString(R.string.pref_title_track_setting_recording_notify_none);
    // Re-applies the "none" rule on every resume, because the enabled state and title set by the
    // count listener are not kept once the screen is recreated.
    if (lCountEntry.toString().equals(noneEntry)) {
      intervalPreference.setEnabled(false);
      intervalPreference.setTitle("");
      intervalPreference.setSummary("");
    }
  }
}
