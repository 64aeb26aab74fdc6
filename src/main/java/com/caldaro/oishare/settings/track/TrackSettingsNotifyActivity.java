/*
 * Controls the recording-notification screen: how many times to notify and at what interval.
 * onCreate replaces the labels of both lists with localized text: no notification, 1 to 3 times,
 * and 2, 4 or 8 hours. Change listeners set each summary to the chosen label, and choosing "no
 * notification" disables the interval item and blanks its title and summary. onResume rebuilds
 * both summaries from stored values and applies the same disabling when the stored count is "no
 * notification".
 */
package com.caldaro.oishare.settings.track;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.caldaro.oishare.R;
import com.caldaro.oishare.BaseActivity2;
import app.util.AppLog;
import app.util.SettingsStore;

/**
 * アクティビティクラス
 *
 */
public class TrackSettingsNotifyActivity extends BaseActivity2 {

    /**
     * ログ用
     */
    private static final String LOG_TAG = TrackSettingsNotifyActivity.class.getSimpleName();

    /**
     * フォーマット形式の文字列の作成
     */
    private void formatNotifySummary(final Preference pref, final Object value) {
        // This finds the entry whose value matches and uses its label as a format string, with the
        // value decoded as an Integer. For example, a label "%d x" with the value "3" gives "3 x".
        // Labels set in onCreate are already-formatted text without conversion specifiers, so the
        // format returns them unchanged and ignores the argument.
        ListPreference listPref = (ListPreference)pref;
        
        CharSequence fmt = null;
        if(null != value){
            CharSequence[] entries = listPref.getEntries();
            CharSequence[] values = listPref.getEntryValues();
            for (int index = 0; index < values.length; index++) {
                String vStr = values[index].toString();
                if (vStr.contentEquals(value.toString())) {
                    // Integer.decode accepts "0x" hex and leading-zero octal, so "010" decodes to
                    // 8. Entry values must be integer strings, or a NumberFormatException is
                    // thrown.
                    fmt = String.format(entries[index].toString(), Integer.decode(vStr));
                    break;
                }
            }
        }else{
            // A null value falls back to the label of the preference's current entry.
            fmt = listPref.getEntry();
        }
        pref.setSummary(fmt);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (AppLog.isEnabled()) {
            AppLog.debug(LOG_TAG, "TrackSettingsNotifyActivity.onActivityResult" + " requestCode: " + requestCode + " resultCode: "
                    + resultCode);
        }

        // Request 1 with result 2 passes result 2, and the Intent if any, to the caller, then
        // closes this screen.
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
            AppLog.debug(LOG_TAG, "TrackSettingsNotifyActivity.onCreate");
        }

        // プリファレンス設定画面の読み込み
        addPreferencesFromResource(R.xml.settings_track_notify);

        // タイトルを設定する
        ActionBar actionBar = getActionBar();
        actionBar.setTitle(R.string.IDS_NOTIFY_DURING_LOG);
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        final Resources res = getResources();
        final String noNotificationStr = res.getString(R.string.IDS_NO_NOTIFICATION);
        // getString with a format argument fills the resource text; for example, IDS_N_TIMES with
        // 1 gives the text for one time.
        final String once = res.getString(R.string.IDS_N_TIMES, 1);
        final String twice = res.getString(R.string.IDS_N_TIMES, 2);
        final String thrice = res.getString(R.string.IDS_N_TIMES, 3);
        final String two_hours = res.getString(R.string.IDS_N_HOUR, 2);
        final String four_hours = res.getString(R.string.IDS_N_HOUR, 4);
        final String eight_hours = res.getString(R.string.IDS_N_HOUR, 8);
        
        final ListPreference countPref = (ListPreference)findPreference("settings.recording.notify.count");
        final ListPreference intervalPref = (ListPreference)findPreference("settings.recording.notify.interval");
        
        // There are four count labels and three interval labels. Their positions must match each
        // preference's entry values, because summaries map a value's index to the label at the
        // same index.
        countPref.setEntries(new String[]{
              noNotificationStr,
              once,
              twice,
              thrice
        });
        intervalPref.setEntries(new String[]{
                two_hours,
                four_hours,
                eight_hours
        });
        // This makes the interval item look disabled whenever setEnabled(false) is called on it.
        intervalPref.setShouldDisableView(true);
        countPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                CharSequence fmt = countPref.getEntries()[countPref.findIndexOfValue(value)];
                // "No notification" is detected by comparing the chosen label with the localized
                // string, not by comparing the stored value.
                if(fmt.equals(noNotificationStr)){
                    intervalPref.setEnabled(false);
                    intervalPref.setTitle("");
                    intervalPref.setSummary("");
                }else{
                    // getEntry still reflects the interval's stored value, so its label returns
                    // when notifications are turned back on.
                    CharSequence intervalSummary = intervalPref.getEntry();
                    intervalPref.setEnabled(true);
                    intervalPref.setTitle(R.string.IDS_NOTIFICATION_INTERVAL);
                    intervalPref.setSummary(intervalSummary);
                }
                countPref.setSummary(fmt);
                return true;
            }
        });
        intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String)newValue;
                CharSequence fmt = intervalPref.getEntries()[intervalPref.findIndexOfValue(value)];
                intervalPref.setSummary(fmt);
                return true;
            }
        });
    }

    /** 
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event ) {
        if( AppLog.isEnabled() ) {
            AppLog.debug(LOG_TAG, "TrackSettingsNotifyActivity.onKeyUp" + " keyCode: " + keyCode);
        }
        
        // Back closes the screen on release without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return false;
        }
        
        return super.onKeyUp( keyCode, event );
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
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
            AppLog.debug(LOG_TAG, "TrackSettingsNotifyActivity.onResume");
        }
        
        final ListPreference countPref = (ListPreference)findPreference("settings.recording.notify.count");
        final ListPreference intervalPref = (ListPreference)findPreference("settings.recording.notify.interval");
        
        // These values come from the settings store rather than from the preferences themselves.
        final String notiCount = getApp().getSettingsStore().getString("settings.recording.notify.count");
        final String notiInterval = getApp().getSettingsStore().getString("settings.recording.notify.interval");
        
        formatNotifySummary(countPref, notiCount);
        formatNotifySummary(intervalPref, notiInterval);
        
        // The count preference must hold a value that matches one of its entries; otherwise
        // getEntry is null and toString below throws.
        final CharSequence value = countPref.getEntry();
        final String noNotificationStr = getResources().getString(R.string.IDS_NO_NOTIFICATION);
        // This runs after formatNotifySummary, so the blank summary replaces the interval label
        // just set. Re-enabling the interval happens only in the count change listener.
        if(value.toString().equals(noNotificationStr)){
            intervalPref.setEnabled(false);
            intervalPref.setTitle("");
            intervalPref.setSummary("");
        }
    }
}
