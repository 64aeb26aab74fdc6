package app.settings;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.preference.Preference;

import app.util.AppLogger;
import app.util.BasePreferenceFragment;
import app.util.Utilities;

import com.caldaro.oishare.R;
import com.caldaro.oishare.settings.SettingsActivity;

/**
 * 設定画面のUI処理
 *
 */
public class MainSettingsFragment extends BasePreferenceFragment {
	private final static String TAG = "m";

	/**
	 * 0 means no automatic jump. Any value other than 1 or 2 behaves the same way.
	 */
	private int fromMode = 0;

	/**
	 * Result code 2 from a child screen closes the host with code 2, and with the returned Intent
	 * when there is one. Code 1 and other codes are ignored. The cast requires the host to be a
	 * SettingsActivity.
	 */
	ActivityResultHandler resultListener = new ActivityResultHandler() {

		@Override
		public void onPositiveResult(ActivityResult result) {
			int resultCode = result.getResultCode();
			Intent data = result.getData();
			switch (resultCode) {
			case 1:
				break;

			case 2:
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "finishします。");
				}
				SettingsActivity hostActivity = (SettingsActivity) getActivity();
				if (data != null) {
					hostActivity.setResult(2, data);
				} else {
					hostActivity.setResult(2);
				}
				hostActivity.finish();
				break;

			default:
				break;
			}
		}

		@Override
		public void onNegativeResult(ActivityResult result) {

		}
	};

	/**
	 * コンストラクタ
	 */
	public MainSettingsFragment() {
		super(R.string.title_activity_settings);
	}

	/**
	 * The mode travels in the arguments Bundle, so onCreate can read it back from getArguments.
	 */
	public static MainSettingsFragment newInstance(int fromMode) {
		MainSettingsFragment mainSettingsFragment = new MainSettingsFragment();
		Bundle data = new Bundle();
		data.putInt("fromMode", fromMode);
		mainSettingsFragment.setArguments(data);
		return mainSettingsFragment;
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "SettingsActivity.onCreate");
		}

		// Without arguments, for example when built through the no-argument constructor, fromMode
		// stays 0.
		if (getArguments() != null) {
			fromMode  = getArguments().getInt("fromMode");
		}

		Resources resources = getResources();
		setResultHandler(resultListener);

		Preference prefWifi = findPreference("settings.id.wifi");
		prefWifi.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefWifi");
            }

            isResumed = true;

			// Wi-Fi設定を表示する。
			Utilities.showWifiSettings(getActivity());
			return true;
		});

		Preference prefCameraManage = findPreference("settings.id.cameraManage");
		prefCameraManage.setOnPreferenceClickListener(preference -> {
			AppLogger.debugIfLoggable(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefCameraManage");

			// 設定画面へ切り替え
			showCameraManage();
			return true;
		});

		Preference prefRemocon = findPreference("settings.id.remocon");
		prefRemocon.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefRemocon");
            }

            // 設定画面へ切り替え
			showRemocon();
			return true;
		});

		Preference prefImgTrans = findPreference("settings.id.imgTrans");
		prefImgTrans.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefImgTrans");
            }
            // Passes false here, while onResume passes true when fromMode is 2.
            showImgTrans(false);
            return true;
        });

		Preference prefEditPhoto = findPreference("settings.id.editPhoto");
		prefEditPhoto.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefEditPhoto");
            }

            // 画像編集アプリの選択ダイアログを表示
			showEditPhoto();
			return true;
		});

		Preference prefGps = findPreference("settings.id.addGps");
		prefGps.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefGps");
            }
            // 軌跡機能を表示する。
			showTrack();
			return true;
		});

		Preference prefGuide = findPreference("settings.id.guide");
		prefGuide.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefGuide");
            }

            // ガイドを表示
			showGuide();
			return true;
		});

		Preference prefAppSituation = findPreference("settings.id.appSituation");
		prefAppSituation.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefAppSituation");
            }
            // アプリの現在の状況を表示
			showAppSituation();
			return true;
		});

		Preference prefAppPrivacyPolicy = findPreference("settings.id.appPrivacyPolicy");
		prefAppPrivacyPolicy.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefAppPrivacyPolicy");
            }
            // アプリのプライバシーポリシーを表示
			showPrivacyPolicy(false);
			return true;
		});

		Preference prefAppNotice = findPreference("settings.id.appNotice");
		prefAppNotice.setOnPreferenceClickListener(preference -> {
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "SettingsActivity.onCreate#OnPreferenceClickListener.onPreferenceClick#prefAppNotice");
            }

            // アプリのご注意を表示
			showAppNotice();
			return true;
		});

		PackageManager packageManager = settingsActivity.getPackageManager();
		String versionName = "";
		try {
			// If the package lookup fails, the error is logged and versionName stays empty, so the
			// summary shows at most the release date.
			PackageInfo packageInfo = packageManager.getPackageInfo(settingsActivity.getPackageName(), PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AppLogger.errorWithCause(TAG, "エラーが起こりました。", e);
		}

		// Boolean.valueOf is true only for the text "true" in any letter case. Any other resource
		// value leaves the version line without a date. When it is true, the summary becomes the
		// version name, a line break, and then the date.
		Boolean isReleaseDateEnabled = Boolean.valueOf(resources.getString(R.string.enableReleaseDate));
		if (isReleaseDateEnabled) {
			String releaseDate = resources.getString(R.string.releaseDate);
			versionName += "\n" + releaseDate;

			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "バージョン情報に日付を付加しました。 releaseDate: " + releaseDate);
			}
		}
		findPreference("settings.id.appVersion").setSummary(versionName);

		// コピーライトを表示
		String copyright = resources.getString(R.string.pref_copyright_header) + "\n";
		copyright += resources.getString(R.string.pref_copyright);
		SpannableString fontSizeStr = new SpannableString(copyright);
		// The span covers the whole text, so the header and body are both drawn at 70 percent of
		// the normal size.
		fontSizeStr.setSpan(new RelativeSizeSpan(0.7f), 0, copyright.length(), 0);
		findPreference("settings.id.copyright").setSummary(fontSizeStr);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "SettingsActivity.onOptionsItemSelected itemId: " + itemId);
		}

		switch (itemId) {
		case android.R.id.home:
			// The Up button finishes with code 2, the same code resultListener forwards when a
			// child screen closes.
			settingsActivity.setResult(2);
			settingsActivity.finish();

			return false;
		}
		return super.onOptionsItemSelected(item);
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "SettingsActivity.onResume");
		}
		// This runs on every resume and fromMode is not reset here. With mode 1, the live view
		// opens again each time this fragment resumes.
		switch (fromMode) {
			case 1:
				showRemoconLiveview();
				break;
			case 2:
				showImgTrans(true);
				break;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.preference.PreferenceFragmentCompat#onCreatePreferences(android.os.Bundle, java.lang.String)
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Loads the menu from XML. onCreate then looks up its preferences by key.
		setPreferencesFromResource(R.xml.setting_main, rootKey);
	}

}
