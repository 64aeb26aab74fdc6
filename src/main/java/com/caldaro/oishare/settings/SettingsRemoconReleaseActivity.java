/*
 * Settings screen for the remote release mode, built from the settings_remocon_release preference
 * resource. onCreate inflates the preferences, sets the action bar title and up arrow, reads the
 * vibration flag and looks up four preferences by key. Back and the up arrow close the screen, and
 * a result code 2 from the child opened with request code 1 is passed on to this screen's caller
 * before it also closes.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MenuItem;

import app.util.AppLog;
import com.caldaro.oishare.AppUtils;
import com.caldaro.oishare.BaseActivity2;
import com.caldaro.oishare.R;

/**
 * リモコンレリーズモード
 */
public class SettingsRemoconReleaseActivity extends BaseActivity2 {
	/** デバッグ用コンポーネント */
	private static final String logTag = SettingsRemoconReleaseActivity.class.getSimpleName();
	/** ハーフプッシュ */
	private Preference halfPushPreference = null;
	/**
	 * Preference for the shutter sound in remote mode, found under the key
	 * settings.is.remoconSound in onCreate.
	 */
	private Preference remoconSoundPreference = null;
	/** バイブレーション */
	private Preference remoconVibePreference = null;
	/**
	 * Preference found under the key settings.is.remoconNight in onCreate.
	 */
	private Preference remoconNightPreference = null;
	/** フラグ：バイブレーション*/
	private boolean vibeFlag = false;
	/** フォアグラウンドの有無 */
	private boolean leftForeground = false;

	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);

		// Only request code 1 is handled; any other request code falls to default and is just
		// logged.
		switch(requestCode) {
		case 1:
			switch(resultCode) {
			// Result code 1 leaves this screen open.
			case 1:
				// 何もしない
				break;
			// Result code 2 is passed up: this screen finishes with the same code, so its caller
			// gets code 2 as well.
			case 2:
				if (AppLog.isDebug()) AppLog.debug(logTag, "finish\u3057\u307e\u3059\u3002");
				// The child may finish without an Intent, so the extras are forwarded only when
				// present and setResult(2) is used otherwise.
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

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onCreate");

		// The preferences must be inflated before the findPreference lookups below, which only
		// find keys present in this resource.
		addPreferencesFromResource(R.xml.settings_remocon_release);

		// ActionBarを設定
		ActionBar mActionBar = getActionBar();
		mActionBar.setTitle(R.string.IDS_REMOCON_MODE_RELEASE);
		mActionBar.setDisplayHomeAsUpEnabled(true);

		getResources();
		getApp().resetLocale();

		// リモコンのフラグ
		vibeFlag = AppUtils.isRemoconVibe(this);

		// vibeFlag holds the value AppUtils read when the screen was created and is not re-read
		// later.
		if (AppLog.isDebug()) AppLog.debug(logTag, "flgVibe: " + vibeFlag);

		// 自動ハーフプッシュ
		halfPushPreference = (Preference) findPreference("settings.is.halfPush");

		//  シャッター音再生(リモコン)
		remoconSoundPreference = (Preference) findPreference("settings.is.remoconSound");

		// バイブレーション
		remoconVibePreference = (Preference) findPreference("settings.is.remoconVibe");

		// ナイトモード
		remoconNightPreference = (Preference) findPreference("settings.is.remoconNight");
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onKeyUp(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onKeyUp keyCode: " + keyCode);

		// バックキー
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			// Back is handled on key-up by finishing directly and returning false, so
			// super.onKeyUp never runs for the back key.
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

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onOptionsItemSelected itemId: " + mItemId);

		switch (mItemId) {
		// The up arrow finishes without calling setResult, so the caller gets the default
		// cancelled result.
		case android.R.id.home:
			finish();
			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onPause");

		super.onPause();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onResume");

		// フラグを初期化
		leftForeground = false;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onUserLeaveHint()
	 */
	@Override
	protected void onUserLeaveHint() {
		// Only logs; super.onUserLeaveHint is not called.
		if (AppLog.isDebug()) AppLog.debug(logTag, "SettingsRemoconActivity.onUserLeaveHint");
	}
}
