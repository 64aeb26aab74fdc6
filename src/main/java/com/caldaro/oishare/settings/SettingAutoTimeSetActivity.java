/*
 * Preference fragment that loads its preference resource, sets the action bar title with Up
 * navigation, and appends a shared update note to both the checked and unchecked summaries of the
 * settings.is.AutoTimeSetting checkbox.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;

import com.caldaro.oishare.R;

import app.util.BasePreferenceFragment;

/**
 * 位置情報・カメラの日時合わせ機能についての設定画面
 *
 */
public class SettingAutoTimeSetActivity
		extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loadPreferences(2132017160);

		// アクションバーの設定
		ActionBar actionBar = settingsActivity.getActionBar();
		actionBar.setTitle(R.string.SETTINGS_TIME_SET_TITLE);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// サマリーに説明文を追記する
		CheckBoxPreference box = (CheckBoxPreference) findPreference("settings.is.AutoTimeSetting");
		if (box != null) {
			box.isChecked();
			CharSequence summaryOn = box.getSummaryOn();
			CharSequence summaryOff = box.getSummaryOff();
			// Both summaries must exist, otherwise neither is changed. For example, an on-summary
			// "A" becomes "A", two line breaks, then the update note.
			if (summaryOn != null && summaryOff != null) {
				Resources resources = getResources();
				box.setSummaryOn(summaryOn.toString() + "\n\n" + resources.getString(R.string.SETTINGS_TIME_SET_SUMMARY_UPDATE));
				box.setSummaryOff(summaryOff.toString() + "\n\n" + resources.getString(R.string.SETTINGS_TIME_SET_SUMMARY_UPDATE));
			}
		}
	}

	public SettingAutoTimeSetActivity() {
		super(0);
	}

}
