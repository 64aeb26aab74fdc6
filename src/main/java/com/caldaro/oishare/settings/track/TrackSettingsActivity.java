/*
 * Drives the top track-settings screen loaded from XML. onResume recomputes the summaries for map
 * type, distance/temperature units and elevation grid from stored settings. The elevation grid's
 * labels switch between meter and feet sets by the distance unit. Change listeners on the two list
 * preferences set the summary to the chosen label, and clicks on the distance-unit, record-notify
 * and confusion items call the matching show methods. The confusion category is removed when
 * ConfusionFeature reports it unavailable.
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
import com.caldaro.oishare.feature.ConfusionFeature;
import com.caldaro.oishare.BaseActivity2;
import app.util.AppLog;
import com.caldaro.oishare.settings.LongListPreference;
import app.util.SettingsStore;

/**
 * アクティビティクラス
 *
 */
public class TrackSettingsActivity extends BaseActivity2 {

    /**
     * ログ用
     */
    private static final String LOG_TAG = TrackSettingsActivity.class.getSimpleName();

    

    /**
     * 測高グリッドの設定画面のサマリーを更新
     */
    private void updateElevationDepthSummary() {
        SettingsStore settingsStore = getApp().getSettingsStore();
        // The distance unit also picks the grid labels: only "unit_km" gives the meter set, and
        // any other value, including null, gives the feet set.
        String unit = settingsStore.getString("settings.valUnit");
        ListPreference elvDepthSetting = (LongListPreference)this.findPreference("settings.elevationDepthGrid");
        
        if("unit_km".equals(unit)){
            // Only the labels are swapped, not the entry values. The label array must line up
            // index for index with the values so that setSummaryFromValue picks the right label.
            elvDepthSetting.setEntries(R.array.settings_elevation_depth_grid_meter);
        } else{
            elvDepthSetting.setEntries(R.array.settings_elevation_depth_grid_feet);
        }
        
        // The summary comes from the stored value, mapped through the label set just applied.
        String preferenceValue = settingsStore.getString("settings.elevationDepthGrid");
        setSummaryFromValue(elvDepthSetting, preferenceValue);
    }
    
    /**
     * 地図タイプの設定画面のサマリーを更新
     */
    private void updateMapTypeSummary() {
        ListPreference mapType = (ListPreference)this.findPreference("settings.mapType");
        SettingsStore settingsStore = getApp().getSettingsStore();
        String preferenceValue = settingsStore.getString("settings.mapType");
        setSummaryFromValue(mapType, preferenceValue);
    }

    /**
     * プリファレンス設定のサマリーをセット
     * 
     * @param preference プリファレンス
     * @param value 設定値
     */
    public static void setSummaryFromValue(final Preference preference, final Object value){
        // The cast requires a ListPreference. The summary is the label at the first index whose
        // value's string form equals value's string form. For example, with values {"a","b"} and
        // labels {"A","B"}, a value of "b" gives "B". A non-null value with no match gives a null
        // summary, and a null value falls back to getEntry.
        ListPreference listPreference = (ListPreference)preference;
        
        CharSequence fmt = null;
        if(null != value){
            CharSequence[] entries = listPreference.getEntries();
            CharSequence[] values = listPreference.getEntryValues();
            for(int index = 0; index < values.length; index++){
                if(values[index].toString().contentEquals(value.toString())){
                    fmt = entries[index];
                    break;
                }
            }
        }else{
            fmt = listPreference.getEntry();
        }
        preference.setSummary(fmt);
    }
    /**
     * 距離単位の設定画面のサマリーを更新
     */
    private void updateDistanceUnitSummary() {
        // The summary has the form distance label + '/' + temperature label, for example the km
        // label, then '/', then the Celsius label. If either stored setting is null, the summary
        // is empty.
        Preference distanceUnit = findPreference("settings.distanceUnit");
        SettingsStore settingsStore = getApp().getSettingsStore();
        String distance = settingsStore.getString("settings.valUnit");
        String temperature = settingsStore.getString("settings.temperatureValUnit");
        
        String summary = "";
        if (distance != null && temperature != null) {
            if (distance.equals("unit_km")) {
                summary += getResources().getString(R.string.IDS_GL_UNIT_KM);
            } else {
                // "unit_mi" gives the MI label; any other value except "unit_km" gives the ML
                // label.
                summary += distance.equals("unit_mi")?getResources().getString(R.string.IDS_GL_UNIT_MI):getResources().getString(R.string.IDS_GL_UNIT_ML);
            }

            summary += '/';

            // Only "unit_C" gives Celsius; any other value shows Fahrenheit.
            if (temperature.equals("unit_C")) {
                summary += getResources().getString(R.string.IDS_GL_CELSIUS);
            } else {
                summary += getResources().getString(R.string.IDS_GL_FAHRENHEIT);
            }
            
        }
        distanceUnit.setSummary(summary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "TrackSettingsActivity.onActivityResult" + " requestCode: " + requestCode + " resultCode: "
                    + resultCode);
        }

        // Result 2 from request 1 is passed up with the same code, along with the Intent when
        // there is one, and this screen then closes.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 1:
                        // 何もしない
                        break;

                    case 2:
                        // 設定画面を閉じる
                        if (AppLog.isEnabled()) {
                            AppLog.debug(LOG_TAG, "finishします。");
                        }
                        if (data != null) {
                            setResult(2, data);
                        } else {
                            setResult(2);
                        }
                        finish();
                        break;
                }
                break;
                
            default:
                if (AppLog.isEnabled()) {
                    AppLog.debug(LOG_TAG, "requestCodeが対象がいないので抜けます。");
                }
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "TrackSettingsActivity.onCreate");
        }

        // プリファレンス設定画面の読み込み
        addPreferencesFromResource(R.xml.settings_track_top);

        // タイトルを設定する
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.ID_SETTING);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // The new value must be one of the entry values; findIndexOfValue gives -1 otherwise, and
        // that index is used directly.
        final ListPreference mapTypePref = (ListPreference)this.findPreference("settings.mapType");
        mapTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                CharSequence fmt = mapTypePref.getEntries()[mapTypePref.findIndexOfValue(value)];
                mapTypePref.setSummary(fmt);
                // Returning true lets the preference save the new value.
                return true;
            }
        });
        
        final ListPreference elvDepthPref =(ListPreference)this.findPreference("settings.elevationDepthGrid");
        elvDepthPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                // This reads the label array currently set, which updateElevationDepthSummary
                // chose by the distance unit.
                CharSequence fmt = elvDepthPref.getEntries()[elvDepthPref.findIndexOfValue(value)];
                elvDepthPref.setSummary(fmt);
                return true;
            }
        });
        // Returning true marks the click as handled.
        findPreference("settings.distanceUnit").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDistanceUnitSettings();
				return true;
			}
		});
        final Preference recordNotify = (Preference)findPreference("settings.recordNotify");
        recordNotify.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                showRecordNotifySettings();
                return true;
            }
        });
        
        final Preference confusion = (Preference)findPreference("settings.activity.confusion");
        confusion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showConfusionSettings();
                return true;
            }
        });
        // confusionの検出 
        if ( !ConfusionFeature.isAvailable( this, false ) ) {
            // This runs after the confusion listener is attached, so the listener is set whether
            // or not the category stays.
            final Preference confusionCategory = findPreference("settings.category.confusion");
            // removePreference looks only at the screen's direct children, so the category must
            // sit at the top level.
            this.getPreferenceScreen().removePreference( confusionCategory );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "TrackSettingsActivity.onKeyUp" + " keyCode: " + keyCode);
        }

        // 4 is KeyEvent.KEYCODE_BACK; the screen closes on release without calling super.
        if (keyCode == 4) {
            finish();
            return false;
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only home is acted on; every item is still passed to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "TrackSettingsActivity.onResume");
        }
        
        // These run on each resume because the settings they read may have changed on other
        // screens. For example, a unit change alters both the distance summary and the
        // elevation-grid labels.
        updateMapTypeSummary();
        updateDistanceUnitSummary();
        updateElevationDepthSummary();
    }
}
