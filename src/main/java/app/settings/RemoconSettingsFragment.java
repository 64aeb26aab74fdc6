/*
 * Builds the main remote-control settings screen from preferences_remocon. onCreate relabels the
 * image-check list so its first and last entries read as no_review and unlimited and the middle
 * ones as seconds, and labels every timer continuous-time value in seconds. It installs change
 * listeners that copy each chosen label into its summary. It wires two click preferences to open
 * IntervalCountSettingsFragment or IntervalTimeSettingsFragment in nav_host_fragment. The
 * keyFromRemocon extra on the hosting activity's intent disables the liveview list and makes
 * onPause close the activity with result code 2 once the screen is off. onResume refreshes four
 * summaries from stored values, skipping keys absent from the resource.
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import app.util.AppLogger;
import com.caldaro.oishare.R;
import app.util.BasePreferenceFragment;

public class RemoconSettingsFragment extends BasePreferenceFragment {

    private static final String TAG = "w";

    private Preference imgChkPreference = null;
    private Preference liveviewPreference = null;
    private Preference timerPreference = null;
    private Preference intervalPreference = null;
    /**
     * Set once in onCreate from the intent; drives the disabled liveview list and the screen-off
     * check in onPause.
     */
    private boolean fromRemocon = false;

    private boolean inSubFragment = false;

    public RemoconSettingsFragment() {
        super(R.string.title_settings_remocon);
    }

    /**
     * Replaces the content of nav_host_fragment with a new IntervalCountSettingsFragment; because
     * the transaction is on the back stack, Back restores this screen and its onResume refreshes
     * the summaries.
     */
    private void showIntervalCountSettings() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.showSettingsIntervalCount");
        }

        // 連写枚数設定画面を表示
        this.inSubFragment = true;
        // The parent manager is the one holding this fragment, so the replacement swaps this
        // screen out of the same container; commit only schedules the transaction, which runs
        // later on the main thread.
        FragmentManager fm = getParentFragmentManager();
        fm.beginTransaction()
                .replace(R.id.nav_host_fragment, new IntervalCountSettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Same navigation for the interval-time screen; that fragment reads keyFromRemocon from the
     * same activity intent, so the flag reaches it without fragment arguments.
     */
    private void showIntervalTimeSettings() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.showSettingsIntervalTime");
        }

        // 連写時間設定画面を表示
        this.inSubFragment = true;
        FragmentManager fm = getParentFragmentManager();
        fm.beginTransaction()
                .replace(R.id.nav_host_fragment, new IntervalTimeSettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
        }

        // Only request code 1 is acted on; other codes return after logging.
        switch(requestCode) {
        case 1:
            break;
        default:
            // 対象の返り値では無いため何もしない。
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "requestCodeが対象がいないので抜けます。");
            }
            return;
        }

        // Result 2 is passed up as 2 with the returned intent, or alone when data is null, and the
        // activity finishes; result 1 and any other code change nothing.
        switch(resultCode) {
        case 1:
            break;
        case 2:
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "finishします。");
            }
            if (data != null) {
                settingsActivity.setResult(2, data);
            } else {
                settingsActivity.setResult(2);
            }
            settingsActivity.finish();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first so the hierarchy from onCreatePreferences exists; the lookups below are
        // not null-checked.
        super.onCreate(savedInstanceState);
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate");
        }

        // Preferenceを取得
        Resources rsc = getResources();
        // アプリケーションクラスのインスタンスを取得
        getApp().isSupportedTouchAF();
        // Preferenceを取得
        String strSecond = rsc.getString(R.string.val_second);
        ListPreference listPreferenceImgChk = findPreference("settings.imgChk");
        CharSequence[] imgChkValues = listPreferenceImgChk.getEntryValues();
        int imgChkCount = imgChkValues.length;
        // Example with imgChkCount = 4: the loop fills only i = 1 and 2 with strSecond appended, then
        // index 0 becomes no_review and index 3 unlimited. The list needs at least one element: an
        // empty array throws on index 0, and with one element the no_review label is overwritten
        // by unlimited.
        String[] imgChkLabels = new String[imgChkCount];
        for (int i = 0; i < imgChkCount; i++) {
            if ((i > 0) && (i < imgChkCount - 1)) {
                imgChkLabels[i] = imgChkValues[i] + strSecond;
            }
        }
        imgChkLabels[0] = rsc.getString(R.string.no_review);
        imgChkLabels[imgChkCount - 1] = rsc.getString(R.string.unlimited);
        // Labels stay index-aligned with the entry values, which the imgChk change listener relies
        // on when it maps a value to its label.
        listPreferenceImgChk.setEntries(imgChkLabels);

        // Unlike imgChk, every timer continuous-time value, including the first and last, gets the
        // seconds suffix.
        ListPreference listPreferenceTimerContTime = findPreference("settings.timerContTime");
        CharSequence[] contTimeValues = listPreferenceTimerContTime.getEntryValues();
        int contTimeCount = contTimeValues.length;
        String[] contTimeLabels = new String[contTimeCount];
        for (int i = 0; i < contTimeCount; i++) {
            contTimeLabels[i] = contTimeValues[i] + strSecond;
        }
        listPreferenceTimerContTime.setEntries(contTimeLabels);

        // 連写枚数設定画面起動
        Preference prefIntervalCount = findPreference("settings.id.intervalCount");
        // Returning true marks the click handled, so only the fragment transaction in
        // showIntervalCountSettings runs.
        prefIntervalCount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#intervalCount");
                }

                // 連写枚数設定画面を表示
                showIntervalCountSettings();
                return true;
            }
        });

        // 連写時間設定画面起動
        Preference prefIntervalTime = findPreference("settings.id.intervalTime");
        // Returning true keeps the click handled here; the interval-time screen opens through
        // showIntervalTimeSettings.
        prefIntervalTime.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#intervalTime");
                }

                // 連写時間設定画面を表示
                showIntervalTimeSettings();
                return true;
            }
        });

        // リスの値変更検知
        listPreferenceImgChk.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange imgChk");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                // findIndexOfValue is used because the new value is not stored yet when the
                // listener runs, so getEntry would still give the old label.
                int index = listPreferenceImgChk.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceImgChk.getEntries();
                listPreferenceImgChk.setSummary(entries[index]);

                return true;
            }
        });
        // The liveview list keeps the labels from the resource, as onCreate does not rewrite them.
        ListPreference listPreferenceLiveview = findPreference("settings.liveview");
        listPreferenceLiveview.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange liveview");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                int index = listPreferenceLiveview.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceLiveview.getEntries();
                listPreferenceLiveview.setSummary(entries[index]);

                return true;
            }
        });
        listPreferenceTimerContTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (AppLogger.isDebugLoggable()) {
                    AppLogger.debug(TAG, "SettingsRemoconActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange timerContTime");
                }

                // 選択されたタイトルをサマリーに設定
                String selectedValue = (String) newValue;
                // The summary comes from the seconds-suffixed labels built above.
                int index = listPreferenceTimerContTime.findIndexOfValue(selectedValue);
                CharSequence[] entries = listPreferenceTimerContTime.getEntries();
                listPreferenceTimerContTime.setSummary(entries[index]);

                return true;
            }
        });

        // ImgChk系
        this.imgChkPreference = listPreferenceImgChk;
        this.liveviewPreference = listPreferenceLiveview;
        this.timerPreference = findPreference("settings.id.timer");
        this.intervalPreference = findPreference("settings.id.interval");

        // A missing keyFromRemocon extra reads as false, leaving the liveview list enabled.
        Intent intent = settingsActivity.getIntent();
        this.fromRemocon = intent.getBooleanExtra("keyFromRemocon", false);
        if (this.fromRemocon) {
            // Disabling keeps the list and its summary visible but stops it from being changed on
            // screens opened with the flag.
            listPreferenceLiveview.setEnabled(false);
        }
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "flgFromRemocon: " + this.fromRemocon);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // IDを確認する
        int itemId = item.getItemId();
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onOptionsItemSelected itemId: " + itemId);
        }

        if (itemId == android.R.id.home) {
            // Up finishes the whole activity held in settingsActivity instead of popping the back
            // stack.
            settingsActivity.finish();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debug(TAG, "SettingsRemoconActivity.onPause");
        }

        super.onPause();

        // With the flag set, a pause that finds the screen off sets result code 2 and finishes;
        // for request code 1, that code makes onActivityResult in this class and in
        // RemoconModeSettingsFragment pass 2 upward and finish.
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
            AppLogger.debug(TAG, "SettingsRemoconActivity.onResume");
        }
        this.inSubFragment = false;

        // Each lookup is null-checked here, so a key missing from the inflated resource is skipped
        // instead of failing.
        ListPreference listPreferenceImgChk = findPreference("settings.imgChk");
        if (listPreferenceImgChk != null) {
            listPreferenceImgChk.setSummary(listPreferenceImgChk.getEntry());
        }

        ListPreference listPreferenceLiveview = findPreference("settings.liveview");
        if (listPreferenceLiveview != null) {
            listPreferenceLiveview.setSummary(listPreferenceLiveview.getEntry());
        }

        ListPreference listPreferenceTimerContTime = findPreference("settings.timerContTime");
        if (listPreferenceTimerContTime != null) {
            listPreferenceTimerContTime.setSummary(listPreferenceTimerContTime.getEntry());
        }

        // timerMovieTime gets no relabelling or change listener in onCreate, so its summary is
        // updated only here, on each resume.
        ListPreference listPreferenceTimerMovieTime = findPreference("settings.timerMovieTime");
        if (listPreferenceTimerMovieTime != null) {
            listPreferenceTimerMovieTime.setSummary(listPreferenceTimerMovieTime.getEntry());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Defines the keys looked up in onCreate, which must all be present since those results
        // are used without null checks.
        setPreferencesFromResource(R.xml.preferences_remocon, rootKey);
    }
}
