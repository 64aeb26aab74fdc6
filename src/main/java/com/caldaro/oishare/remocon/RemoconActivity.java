/*
 * Gates entry into the camera remote-control screens. onCreate resolves the mode and the BLE flag.
 * checkSupportVersion then validates the camera's reported support version, stores capability
 * flags in static fields, and walks the one-time prompts: the help hand-off, the first-run note,
 * the BLE interval note and the night-view choice. Only after that does showRemoconInner launch
 * the version-specific remote activity through remoconResultLauncher. Dialogs are built lazily by
 * onCreateDialog through the framework's showDialog id cache, and their buttons continue the same
 * flow. Error paths finish with result 2, while a result of 2 from the launched remote screen
 * finishes this one with 3.
 */
package com.caldaro.oishare.remocon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.StoreReviewManager;
import app.util.Utilities;

import com.caldaro.oishare.AppBaseActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * リモコン実行初回
 * カメラとの通信可能チェック
 * 初回実行ダイアログ
 *
 */
public class RemoconActivity extends AppBaseActivity {

	private static final String TAG = RemoconActivity.class.getSimpleName();

	/**
	 * These capability values are static, so they outlive this instance. checkSupportVersion
	 * overwrites supportVersion, supportAFLock, compactCamera and nonExposureMin on every pass
	 * that gets past its null, empty and supported checks.
	 */
	protected static String supportVersion;
	protected static boolean supportAFLock;
	protected static boolean compactCamera;
	protected static boolean nonExposureMin;
	/** When set, live composite exposures stop 30 s before the 180-minute limit. */
	protected static boolean reducedBulbLimit;

	/**
	 * This class never assigns these static bitmaps except to null. The HTTP, support and version
	 * error buttons, the store hand-off and a result of 2 from the remote screen all clear both
	 * before finishing.
	 */
	protected static Bitmap mainBitmap;
	protected static Bitmap subBitmap;

	/**
	 * Compared with "control" throughout, so it must be non-null before checkSupportVersion runs.
	 * It comes from the launch intent, or from settings.remoconMode when the extra is missing or
	 * empty.
	 */
	private String remoconMode = null;

	/**
	 * Starting at 10 means an error in checkGooglePlayUrl goes straight to the store page. Only
	 * after showGooglePlay resets it to 0 does the error path retry.
	 */
	private int retryCount = 10;
	/**
	 * True from the moment showRemoconInner launches a remote screen until the next onPause.
	 * onUserLeaveHint reads it to tell a launch-triggered leave apart from the user leaving.
	 */
	private boolean launchedRemocon = false;

	private RemoconHandler handler = null;
	/**
	 * Main-thread handler that applies the default dialog font size; message what 34 carries the
	 * Dialog in obj. The weak reference lets a destroyed activity be collected while messages are
	 * still queued, in which case the message is dropped with an error log.
	 */
	static class RemoconHandler extends Handler {
		WeakReference activityRef;
		RemoconHandler(RemoconActivity activity) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "RemoconActivity#RemoconHander");
			}
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			RemoconActivity activity = (RemoconActivity)activityRef.get();
			if(activity == null) {
				AppLogger.error(TAG, "activity is null");
				return;
			}
			switch(msg.what) {
				case 34: {
					// ダイアログのフォントサイズ設定
					Dialog dlg = (Dialog)msg.obj;
					activity.setDialogFontSize(dlg);
					break;
				}
			}
		}
	};

	// BLEでのレリーズか
	private boolean bleRelease = false;

	/**
	 * Sends a GET to a fixed check URL, which can be overridden by the oishare.internet.check
	 * system property. On any response, or once retries run out, it finishes this activity and
	 * opens the app's store listing.
	 */
	private void checkGooglePlayUrl() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.checkGooglePlayUrl");
		}
		OIShareApplication app = getOiShareApp();
		HttpClient httpClient = app.getHttpClient();
		httpClient.get(System.getProperty("oishare.internet.check", "https://updates.example/soft/check/index.html"),new HttpClient.ResponseCallback() {
			@Override
			public String onReading(long total, long read) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,"RemoconActivity.checkGooglePlayUrl#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int venderCode) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,"RemoconActivity.checkGooglePlayUrl#HttpClientListener.onError statusCode: " + statusCode
							+ " venderCode: " + venderCode);
				}
				AppLogger.error(TAG,"URLにアクセスできるかのチェックでエラーが起こりました。 statusCode: " + statusCode + " retryCount: " + retryCount);
				// After showGooglePlay sets retryCount to 0, errors at counts 0 through 9 each
				// wait one second and re-issue the request. The eleventh consecutive failure
				// therefore reaches the else branch.
				if(retryCount < 10) {
					try {
						Thread.sleep(1000);
					} catch(Exception e) {
						AppLogger.errorWithCause(TAG,"スリープでエラーが起こりました。", e);
					}
					retryCount++;
					checkGooglePlayUrl();
				} else {
					// Running out of retries ends the same way as a successful response, so the
					// store page opens either way.
					mainBitmap = null;
					subBitmap = null;
					finish();
					Intent intent = new Intent(
							Intent.ACTION_VIEW,
							Uri.parse("market://details?id=com.caldaro.oishare"));
					// The store activity is started in its own new task, since this activity has
					// already been asked to finish.
					intent.setFlags(
							(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
					startActivity(intent);
				}
			}

			@Override
			public void onReceive(int statusCode, Map headers, byte[] body) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,"RemoconActivity.checkGooglePlayUrl#HttpClientListener.onReceive statusCode: " + statusCode);
				}
				// Any response counts as reachable whatever its status code, and the body is
				// ignored.
				mainBitmap = null;
				subBitmap = null;
				finish();
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.caldaro.oishare"));

				intent.setFlags(
						(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
				startActivity(intent);
			}
		},3000);
	}

	/**
	 * バージョンチェック開始
	 */
	private void startVersionCheck() {
		checkSupportVersion(null);
	}

	/**
	 * supportVersion チェック
	 * @param version 指定された場合はこのバージョンで判定します。
	 */
	private void checkSupportVersion(String version) {
		// Reads the reported version and capability flags from the application object. With
		// version null, all three validation checks run. A non-null version, the BLE shortcut from
		// onCreate, bypasses validation and replaces only the version; the AF-lock and compact
		// flags still come from the application.
		OIShareApplication app = getOiShareApp();
		String strSupportVersion = app.getCameraSupportVersion();
		boolean flgSupportAFLock = app.isCameraSupportAFLock();
		boolean flgCompactCamera = app.isCameraSessionReady();
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.checkSupportVersion supportVer: " + strSupportVersion
					+ " supportAFLock: " + flgSupportAFLock
					+ " flgCompactCamera: " + flgCompactCamera);
		}

		// Null means the version could not be obtained (dialog 15), empty means an unsupported
		// camera (dialog 23), and a failing isCameraSupportVersion gives the upgrade dialog 19.
		// Each case stops the flow here.
		if(version == null) {
			if (strSupportVersion == null) {
				showMessageHttpErr();
				return;
			}
			if (strSupportVersion.isEmpty()) {
				showMessageSupportErr();
				return;
			}
			if (!isCameraSupportVersion()) {
				showMessageVerErr();
				return;
			}
		}
		if(version != null) {
			supportVersion = version;
		} else {
			supportVersion = strSupportVersion;
		}
		supportAFLock = flgSupportAFLock;
		compactCamera = flgCompactCamera;
		SettingsStore preferences = app.getPreferences();
		String wifiNetName = preferences.getString("wifiNetName");
		// The null check matters because the network name may never have been stored.
		if(wifiNetName != null && wifiNetName.equals("SH-2")) {
			// この機種ではライブコンポジット撮影時にexposureminを指定しない
			nonExposureMin = true;
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG,"ライブコンポジット撮影時にexposuremin" + "の指定を行いません。 NON_EXPOSUREMIN: "
						+ nonExposureMin
						+ " modelName: " + wifiNetName);
			}
		} else {
			nonExposureMin = false;
		}
		// Any version missing from this explicit list, for example "2.00" or "2.10", may only use
		// control mode. In any other mode the activity finishes with result 2 and extra keyDialog
		// 1 instead of opening a remote screen.
		if (!supportVersion.equals("5.30")
				&& !supportVersion.equals("5.20")
				&& !supportVersion.equals("5.00")
				&& !supportVersion.equals("4.50")
				&& !supportVersion.equals("4.40")
				&& !supportVersion.equals("4.20")
				&& !supportVersion.equals("4.10")
				&& !supportVersion.equals("4.00")
				&& !supportVersion.equals("3.20")
				&& !supportVersion.equals("3.10")
				&& !supportVersion.equals("3.00")
				&& !supportVersion.equals("2.60")
				&& !supportVersion.equals("2.50")
				&& !supportVersion.equals("2.40")
				&& !supportVersion.equals("2.30")
				&& !supportVersion.equals("2.20")
				&& !remoconMode.equals("control")) {
			if (isFinishing()) {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							"finishしているのでshowDialogはスキップします。");
				}
				return;
			}
			showHomeAndDialog();
			return;
		}
		// リモコンマニュアルを既に開いたことがあるか
		boolean flgRemocon22 = preferences.getBoolean("is." + "remocon.22");
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"flgRemocon22: " + flgRemocon22);
		}
		// 設定画面でリモコンモードが変更済みの場合は初回判定をスキップするため、flgRemocon22をtrueに更新
		boolean flgRemoconMode = preferences.getBoolean("is." + "remoconMode");
		// For listed versions, a user who changed the remote mode in settings but never reached
		// the help hand-off is marked as having seen it. The persisted flag keeps the next block
		// from redirecting them on this or any later launch.
		if (supportVersion.equals("5.30")
				|| supportVersion.equals("5.20")
				|| supportVersion.equals("5.00")
				|| supportVersion.equals("4.50")
				|| supportVersion.equals("4.40")
				|| supportVersion.equals("4.20")
				|| supportVersion.equals("4.10")
				|| supportVersion.equals("4.00")
				|| supportVersion.equals("3.20")
				|| supportVersion.equals("3.10")
				|| supportVersion.equals("3.00")
				|| supportVersion.equals("2.60")
				|| supportVersion.equals("2.50")
				|| supportVersion.equals("2.40")
				|| supportVersion.equals("2.30")
				|| supportVersion.equals("2.20")) {
			if (!flgRemocon22 && flgRemoconMode) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							"設定画面にてリモコンモード変更されているので初回判定をスキップします。"
									+ " flgRemocon22: " + flgRemocon22
									+ " flgRemoconMode: " + flgRemoconMode);
				}
				preferences.putBoolean("is." + "remocon.22", true);
				flgRemocon22 = true;
			}
		}

		if (supportVersion.equals("5.30")
				|| supportVersion.equals("5.20")
				|| supportVersion.equals("5.00")
				|| supportVersion.equals("4.50")
				|| supportVersion.equals("4.40")
				|| supportVersion.equals("4.20")
				|| supportVersion.equals("4.10")
				|| supportVersion.equals("4.00")
				|| supportVersion.equals("3.20")
				|| supportVersion.equals("3.10")
				|| supportVersion.equals("3.00")
				|| supportVersion.equals("2.60")
				|| supportVersion.equals("2.50")
				|| supportVersion.equals("2.40")
				|| supportVersion.equals("2.30")
				|| supportVersion.equals("2.20")) {
			// On first entry with a listed version, the flag is saved before finishing. So the
			// showHelpRemocon redirect (result 2 with keyTrans 9) happens at most once.
			if (!flgRemocon22) {
				preferences.putBoolean("is." + "remocon.22", true);
				showHelpRemocon();
				return;
			}
		}
		// 初回ダイアログを既に表示したことがあるか
		boolean flgRemocon = preferences.getBoolean("is." + "remocon");
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"flgRemocon: " + flgRemocon);
		}
		// Only version "2.00" gets the first-run note, and only once. The flag is written before
		// the isFinishing check, so an activity that is already finishing still uses up that
		// single showing. The note's OK button resumes the prompt chain below.
		if (supportVersion.equals("2.00") && !flgRemocon) {
			preferences.putBoolean("is." + "remocon", true);
			if (isFinishing()) {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG,
							"finishしているのでshowDialogはスキップします。");
				}
				return;
			}
			showDialog(18);
		} else {
			// Prompt chain for non-control modes. BLE release first shows interval note 35 once.
			// Both BLE and Wi-Fi release then show night-view dialog 36 once, unless the night
			// setting is already on; in that case the shown-flag is set and the remote screen
			// opens directly.
			if (!remoconMode
					.equals("control")) {
				if(bleRelease) {
					// BLEリモコンの場合は、
					// レリーズ間隔の注意事項表示
					boolean display = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconIntervalMessage");
					if(!display) {
						showDialog(35);
						return;
					}
					boolean displayNightSetting = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconNightSetting");
					if(!displayNightSetting) {
						// 既にナイトビューがONになっている場合は、
						// ナイトビュー設定メッセージを表示しない
						boolean setting = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
						if(setting) {
							// 前回の設定を引き継ぎ
							getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
							showRemoconInner();
							return;
						} else {
							showDialog(36);
							return;
						}
					}
				} else {
					boolean displayNightSetting = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconNightSetting");
					if(!displayNightSetting) {
						// 既にナイトビューがONになっている場合は、
						// ナイトビュー設定メッセージを表示しない
						boolean setting = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
						if(setting) {
							// 前回の設定を引き継ぎ
							getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
							showRemoconInner();
							return;
						} else {
							showDialog(36);
							return;
						}
					}
				}
			}
			// Reached in control mode, or once every shown-flag in the chain is already set.
			showRemoconInner();
		}
	}

	/**
	 * Registered in a field initialiser because AndroidX requires registration before the activity
	 * reaches STARTED. getActivityLauncher maps request code 1 to this launcher.
	 */
	private final ActivityResultLauncher remoconResultLauncher = this.registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> onRemoconResult(result));

	/**
	 * Fallback for any other request code; its results are only logged.
	 */
	private final ActivityResultLauncher otherResultLauncher = this.registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> onUnexpectedResult(result));


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.onCreate");
		}
		Intent intent = getIntent();
		remoconMode = intent.getStringExtra("Intent:RemoconMode");
		bleRelease = intent.getBooleanExtra("Intent:BleRelease", false);
		if(remoconMode == null || remoconMode.isEmpty()) {
			remoconMode = getOiShareApp().getPreferences().getSettingString("settings.remoconMode");
		}
		handler = new RemoconHandler(this);
		BleConnectManager bleManager = getOiShareApp().getRemoteControl();
		boolean skip = false;
		if(bleManager != null) {
			skip = bleManager.isBluetoothFlag();
		}
		// When the BLE manager reports its Bluetooth flag in release mode, validation is skipped.
		// checkSupportVersion("4.40") then uses a fixed version from the 2.60–5.30 group, whose
		// release screens include the BLE one.
		if(skip &&
				remoconMode.equals("release")) {
			checkSupportVersion("4.40");
		} else {
			startVersionCheck();
		}

		// The store-review remote counter is incremented on every creation, whatever the version
		// check decides.
		StoreReviewManager manager = new StoreReviewManager(getOiShareApp());
		manager.addRemoconCount();
	}

	/**
	 * The framework calls this through showDialog the first time each id is shown in this
	 * instance, then caches and reuses the dialog. Code here, such as the preference writes for
	 * ids 35 and 36, therefore runs once per id per instance rather than once per display.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.onCreateDialog id: " + id);
		}
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		Resources res = getResources();
		AlertDialog dialog = null;
		String message;
		String ok;
		String positive;
		String nagative;
		switch (id) {
		case 15: // HTTPエラー
			message = res.getString(R.string.ResponseTimeout);
			ok = res.getString(2131820820);
			adb.setTitle(null);
			adb.setMessage(message);
			// Non-cancelable, so the button is the only exit; it clears the bitmaps and finishes
			// with result 2.
			adb.setCancelable(false);
			adb.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,"RemoconActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_HTTP_ERR");
					}
					mainBitmap = null;
					subBitmap = null;
					setResult(2);
					finish();
				}
			});
			dialog = adb.create();
			break;
		case 23: // 非対応エラー
			message = res.getString(R.string.available_models);
			ok = res.getString(2131822367);
			adb.setTitle(null);
			adb.setMessage(message);
			adb.setCancelable(false);
			adb.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,"RemoconActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_SUPPORT_ERR");
					}
					mainBitmap = null;
					subBitmap = null;
					setResult(2);
					finish();
				}
			});
			dialog = adb.create();
			break;
		case 19: // バージョンエラー
			message = res.getString(R.string.dialog_message_upgrade_version);
			positive = res
					.getString(R.string.dialog_button_positive_upgrade);
			nagative = res
					.getString(2131820820);
			adb.setTitle(null);
			adb.setMessage(message);
			adb.setCancelable(false);
			adb.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,"RemoconActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_VER_ERR");
					}
					// Upgrade path: reconnects Wi-Fi and starts the connectivity probe that ends
					// on the store page.
					showGooglePlay();
				}
			});
			adb.setNegativeButton(nagative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,"RemoconActivity.onCreateDialog#OnClickListener.onClick#cancel DIALOG_VER_ERR");
					}
					mainBitmap = null;
					subBitmap = null;
					setResult(2);
					finish();
				}
			});
			dialog = adb.create();
			break;
		case 18: // 初回実行
			message = res.getString(R.string.przm_60_dialog_note);
			ok = res.getString(2131822367);
			adb.setTitle(null);
			adb.setMessage(message);
			adb.setCancelable(false);
			adb.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG,"RemoconActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_INIT");
					}
					// Repeats the prompt chain at the end of checkSupportVersion, running it once
					// the first-run note is acknowledged. Both copies must change together.
					if (!remoconMode.equals(
							"control")) {
						if(bleRelease) {
							// BLEリモコンの場合は、
							// レリーズ間隔の注意事項表示
							boolean display = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconIntervalMessage");
							if(!display) {
								showDialog(35);
								return;
							}
							boolean displayNightSetting = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconNightSetting");
							if(!displayNightSetting) {
								// 既にナイトビューがONになっている場合は、
								// ナイトビュー設定メッセージを表示しない
								boolean setting = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
								if(setting) {
									// 前回の設定を引き継ぎ
									getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
									showRemoconInner();
									return;
								} else {
									showDialog(36);
									return;
								}
							}
						} else {
							boolean displayNightSetting = getOiShareApp().getPreferences().getBoolean("is.DisplayBleRemoconNightSetting");
							if(!displayNightSetting) {
								// 既にナイトビューがONになっている場合は、
								// ナイトビュー設定メッセージを表示しない
								boolean setting = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
								if(setting) {
									// 前回の設定を引き継ぎ
									getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
									showRemoconInner();
									return;
								} else {
									showDialog(36);
									return;
								}
							}
						}
					}
					showRemoconInner();
				}
			});
			dialog = adb.create();
			break;
		case 35: // BLEリモコンのレリーズ間隔注意
			// The shown-flag is stored when the dialog is built, not when OK is pressed. Leaving
			// mid-dialog still counts it as shown.
			getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconIntervalMessage", true);
			message = res.getString(R.string.remocon_interval_note);
			ok = res.getString(2131820820);
			adb.setTitle(null);
			adb.setMessage(message);
			adb.setCancelable(false);
			adb.setPositiveButton(ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
									int whichButton) {
					// After the interval note, dialog 36 is skipped when night view is already on,
					// matching checkSupportVersion.
					boolean nightSetting = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
					if(nightSetting) {
						// 前回の設定を引き継ぎ
						getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
						showRemoconInner();
						return;
					}
					showDialog(36);
				}
			});
			dialog = adb.create();
			break;
		case 36: // ナイトビュー設定
			// Also marked shown at build time, before the user picks either button.
			getOiShareApp().getPreferences().putBoolean("is.DisplayBleRemoconNightSetting", true);
			message = res.getString(R.string.remocon_it_is_used_night_mode_as_following_the_camera_setting_);
			positive = res.getString(2131820917);
			nagative = res.getString(R.string.remocon_interval_cancel);
			adb.setTitle(null);
			adb.setMessage(message);
			adb.setCancelable(false);
			// Either button saves the choice in settings.is.remoconNight and opens the remote
			// screen. showRemoconInner reads that value to choose analytics event 22 or 21.
			adb.setPositiveButton(positive, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
						int whichButton) {
					getOiShareApp().getPreferences().putSettingBoolean("settings.is.remoconNight", true);
					showRemoconInner();
				}
			});
			adb.setNegativeButton(nagative, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface di,
									int whichButton) {
					getOiShareApp().getPreferences().putSettingBoolean("settings.is.remoconNight", false);
					showRemoconInner();
				}
			});
			dialog = adb.create();
			break;
		}
		// Font sizing is posted with a 1 ms delay, so it runs on a later loop pass after this
		// method has returned the dialog to showDialog.
		Message msg = new Message();
		msg.what = 34;
		msg.obj = dialog;
		handler.sendMessageDelayed(msg, 1);
		return dialog;
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.onResume");
		}
		// Clearing the flag means that after returning from a remote screen, a later home press
		// finishes this activity again.
		launchedRemocon = false;
	}
	// リモコン画面を起動していない状態でホームボタンが押された場合は結果を返して終了する
	@Override
	protected void onUserLeaveHint() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.onUserLeaveHint");
		}
		// Starting the remote screen itself raises a leave hint, because no
		// FLAG_ACTIVITY_NO_USER_ACTION is set. The flag set in showRemoconInner makes that case
		// return here instead of finishing.
		if (launchedRemocon) {
			return;
		}
		setResult(2);
		finish();
	}

	@Override
	protected ActivityResultLauncher getActivityLauncher(int requestCode) {
		// showRemoconInner always asks for code 1, so the fallback launcher is used only by other
		// callers of this base-class hook.
		switch(requestCode) {
			case 1:
				return remoconResultLauncher;
			default:
				return otherResultLauncher;
		}
	}

	private void onRemoconResult(ActivityResult result) {
		int resultCode = result.getResultCode();
		// Result 1 keeps this activity open. Result 2 clears the bitmaps and finishes this one
		// with result 3. Other codes, including RESULT_CANCELED (0) and RESULT_OK (-1), are
		// ignored.
		switch (resultCode) {
			case 1: {
				break;
			}
			case 2: {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "finishします。");
				}
				mainBitmap = null;
				subBitmap = null;
				setResult(3);
				finish();
				break;
			}
		}
	}

	private static void onUnexpectedResult(ActivityResult result) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"requestCodeが対象がいないので抜けます。");
		}
	}

	private void setDialogFontSize(Dialog dialog) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.setDialogFontSize");
		}
		// Skipped while finishing, since the posted message can arrive after finish() has been
		// called.
		if(isFinishing()) {
			return;
		}
		Utilities.setDefaultDialogFontSize(dialog);
	}

	private void showGooglePlay() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showGooglePlay");
		}
		OIShareApplication oiShareApp = getOiShareApp();
		// Asks the Wi-Fi switcher to connect, then resets retryCount to 0 so the probe gets its
		// ten one-second retries.
		oiShareApp.getWifiSwitcher().connect();
		retryCount = 0;
		checkGooglePlayUrl();
	}

	private void showHelpRemocon() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showHelpRemocon");
		}
		// Leaves the help display to the caller, which receives result 2 with extra keyTrans 9.
		Intent intent = new Intent();
		intent.putExtra("keyTrans",
				9);
		setResult(2, intent);
		finish();
	}

	private void showHomeAndDialog() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showHomeAndDialog");
		}
		// Leaves the follow-up to the caller, which receives result 2 with extra keyDialog 1.
		Intent intent = new Intent();
		intent.putExtra("keyDialog", 1);
		setResult(2, intent);
		finish();
	}

	private void showMessageHttpErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showMessageHttpErr");
		}
		// This error helper and the two below it skip the dialog when the activity is already
		// finishing.
		if (isFinishing()) {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG,
						"finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(15);
	}

	private void showMessageSupportErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showMessageSupprotErr");
		}
		if (isFinishing()) {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG,
						"finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(23);
	}

	private void showMessageVerErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showMessageVerErr");
		}
		if (isFinishing()) {
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG,
						"finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(19);
	}

	private void showRemoconInner() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG,"RemoconActivity.showRemoconInner");
		}
		Intent intent;
		// Chooses the screen by exact version string. 2.60 through 5.30 share the V26 control
		// screen and the BLE or Wi-Fi release screens. 2.20 to 2.50 each have their own control
		// screen plus the Wi-Fi release screen. 2.10 always gets V21, and anything else gets V20
		// in any mode. For example, "4.40" with mode "release" and bleRelease true opens
		// RemoconReleaseBleActivity.
		if (supportVersion.equals("5.30")
				|| supportVersion.equals("5.20")
				|| supportVersion.equals("5.00")
				|| supportVersion.equals("4.50")
				|| supportVersion.equals("4.40")
				|| supportVersion.equals("4.20")
				|| supportVersion.equals("4.10")
				|| supportVersion.equals("4.00")
				|| supportVersion.equals("3.20")
				|| supportVersion.equals("3.10")
				|| supportVersion.equals("3.00")
				|| supportVersion.equals("2.60")) {
			if (remoconMode
					.equals("control")) {
				intent = new Intent(this, RemoconV26Activity.class);
			} else {
				if(bleRelease) {
					intent = new Intent(this, RemoconReleaseBleActivity.class);
				} else {
					intent = new Intent(this, RemoconReleaseActivity.class);
				}
			}
			getActivityLauncher(1).launch(intent);
		}  else if (supportVersion.equals("2.50")) {
			if (remoconMode
					.equals("control")) {
				intent = new Intent(this, RemoconV25Activity.class);
			} else {
				intent = new Intent(this, RemoconReleaseActivity.class);
			}
			getActivityLauncher(1).launch(intent);
		} else if (supportVersion.equals("2.40")) {
			if (remoconMode
					.equals("control")) {
				intent = new Intent(this, RemoconV24Activity.class);
			} else {
				intent = new Intent(this, RemoconReleaseActivity.class);
			}
			getActivityLauncher(1).launch(intent);
		} else if (supportVersion.equals("2.30")) {
			if (remoconMode
					.equals("control")) {
				intent = new Intent(this, RemoconV23Activity.class);
			} else {
				intent = new Intent(this, RemoconReleaseActivity.class);
			}
			getActivityLauncher(1).launch(intent);
		} else if (supportVersion.equals("2.20")) {
			if (remoconMode
					.equals("control")) {
				intent = new Intent(this, RemoconV22Activity.class);
			} else {
				intent = new Intent(this, RemoconReleaseActivity.class);
			}
			getActivityLauncher(1).launch(intent);
		} else if (supportVersion.equals("2.10")) {
			intent = new Intent(this, RemoconV21Activity.class);
			getActivityLauncher(1).launch(intent);
		} else {
			intent = new Intent(this, RemoconV20Activity.class);
			getActivityLauncher(1).launch(intent);
		}
		// Analytics: event 20 for version 2.00 or control mode; otherwise the stored night-view
		// setting chooses 22 or 21.
		if (supportVersion.equals("2.00")) {
			// 解析イベント[リモコン]を送信する。
			AnalyticsTracker tracker = AnalyticsTracker
					.getInstance(getApplicationContext());
			tracker.logEvent(20);
		} else {
			if (remoconMode
					.equals("control")) {
				// 解析イベント[リモコン]を送信する。
				AnalyticsTracker tracker = AnalyticsTracker
						.getInstance(getApplicationContext());
				tracker.logEvent(20);
			} else {
				boolean night = getOiShareApp().getPreferences().getSettingBoolean("settings.is.remoconNight");
				if(night) {
					// 解析イベント[リモコン(ナイトビュー)]を送信する。
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
					tracker.logEvent(22);
				} else {
					// 解析イベント[リモコン(撮影)]を送信する。
					AnalyticsTracker tracker = AnalyticsTracker.getInstance(getApplicationContext());
					tracker.logEvent(21);
				}
			}
		}
		// Set after the launch call; the launcher delivers the child's result to onRemoconResult.
		launchedRemocon = true;
	}

}
