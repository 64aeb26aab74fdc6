/*
 * Settings screen for photo editing, built from the settings_edit_photo preference resource. Three
 * list preferences (save size, panel location, input date) show the label of their chosen entry as
 * the summary. onResume sets that label from the stored value, and a change listener updates it
 * when the user picks a new one. Clicking the photo info entry calls openPhotoInfoSettings. Result
 * handling, back and the up arrow work as in the remote release screen: a child result code 2 for
 * request 1 is passed up and this screen finishes.
 */
package com.caldaro.oishare.settings.palette;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.util.AppLog;
import com.caldaro.oishare.BaseActivity2;
import com.caldaro.oishare.R;

/**
 * Activity：画像編集設定画面
 */
public class PaletteEditPhotoActivity extends BaseActivity2 {
	/** デバッグ用コンポーネント */
	private static final String logTag = PaletteEditPhotoActivity.class.getSimpleName();

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

		// Only request code 1 is handled; other codes are just logged.
		switch(requestCode) {
		case 1:
			switch(resultCode) {
			case 1:
				// 何もしない
				break;
			// The child's result code 2, with its Intent when there is one, becomes this screen's
			// result before finishing.
			case 2:
				if (AppLog.isDebug()) AppLog.debug(logTag, "finish\u3057\u307e\u3059\u3002");
				if (data != null) {
					setResult(2, data);
				} else {
					setResult(2);
				}
				finish();
				break;
			}
			break;
		// 対象がいない時。
		default:
			if (AppLog.isDebug()) AppLog.debug(logTag, "requestCode\u304c\u5bfe\u8c61\u304c\u3044\u306a\u3044\u306e\u3067\u629c\u3051\u307e\u3059\u3002");
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onCreate");

		// Inflated first so every findPreference call below finds its key.
		addPreferencesFromResource(R.xml.settings_edit_photo);

		// ActionBarを設定
		final ActionBar mActionBar = getActionBar();

		mActionBar.setTitle(R.string.IDS_EDIT_PHOTO);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		// 保存サイズ
		final ListPreference saveSize = (ListPreference) findPreference("setting.save.size");

		// 保存サイズで、選択した値を保存
		saveSize.setOnPreferenceChangeListener(
			new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {

					if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange saveSize");

					// newValue is the entry value chosen in the list; findIndexOfValue gives its
					// position, and getEntries() at that position is the label shown. If the
					// entries were Small, Medium, Large and the value at index 2 is picked, the
					// summary becomes Large. The value must be one of the preference's entry
					// values, since an unknown value gives index -1.
					final String saveSizevalue =  (String)newValue;
					final int i = saveSize.findIndexOfValue(saveSizevalue);
					final CharSequence cs = saveSize.getEntries()[i];
					saveSize.setSummary(cs);
					// Returning true accepts the change, so the ListPreference stores newValue;
					// false would reject it and leave the stored value unchanged.
					return true;
				}
			}
		);

		// パネル位置
		final ListPreference panelLocation = (ListPreference) findPreference("setting.panel.location");

		// パネル位置で、選択した値を保存
		panelLocation.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {

						if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange panelLocation");

						final String panelLocationvalue =  (String)newValue;
						// Same mapping as for save size: the chosen value's index selects the
						// label shown as the summary.
						final int i = panelLocation.findIndexOfValue(panelLocationvalue);
						final CharSequence cs = panelLocation.getEntries()[i];
						panelLocation.setSummary(cs);
						return true;
					}
				});

		// 入力可能日付
		final ListPreference inputDate = (ListPreference) findPreference("setting.input.date");

		// 入力可能日付で、選択した値を保存
		inputDate.setOnPreferenceChangeListener(
		new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onCreate#OnPreferenceChangeListener.onPreferenceChange inputDate");

				final String inputDatevalue = (String)newValue;
				// Same value-to-label mapping, applied to the input date list.
				final int i = inputDate.findIndexOfValue(inputDatevalue);
				final CharSequence cs = inputDate.getEntries()[i];
				inputDate.setSummary(cs);

				return true;
			}
		});

		// Not a value setting: a click only opens another screen, and returning true marks the
		// click as handled.
		final Preference exifInfoSort = findPreference("setting.photo.info");

		exifInfoSort.setOnPreferenceClickListener(
			new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					openPhotoInfoSettings();
					return true;
				}
		});
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onKeyUp keyCode: " + keyCode);

		// バックキー
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes on key-up and returns false, skipping super.onKeyUp.
			finish();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int mItemId = item.getItemId();

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onOptionsItemSelected itemId: " + mItemId);

		switch (mItemId) {
		case android.R.id.home:
			// The up arrow finishes without setting a result.
			finish();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsEditPhotoActivity.onResume");

		// The change listeners only run when a value changes, so the summaries are set here from
		// the stored values each time the screen comes back.
		final ListPreference saveSize = (ListPreference) findPreference("setting.save.size");
		final ListPreference panelLocation = (ListPreference) findPreference("setting.panel.location");
		final ListPreference inputDate = (ListPreference) findPreference("setting.input.date");

		// 保存サイズの概略を表示
		saveSize.setSummary(saveSize.getEntry());
		// getEntry returns null when the stored value matches no entry, which leaves the summary
		// empty.
		panelLocation.setSummary(panelLocation.getEntry());
		inputDate.setSummary(inputDate.getEntry());
	}
}
