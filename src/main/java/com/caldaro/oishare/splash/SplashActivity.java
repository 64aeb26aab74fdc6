/*
 * Startup screen that prepares app state and then hands off to InitializeActivity. onCreate turns
 * analytics sending off when the stored privacy policy version is not 2, drops stored accessory
 * serials while sending is on, clears camera logs once, installs the crash handler and counts app
 * starts. Each onResume matches analytics collection to the sending setting, fires an asynchronous
 * camera-info request that can set mbConnectCamera, and schedules proceedToHome on the main-thread
 * handler 500 ms later. proceedToHome passes the start module and camera flag in the intent and
 * finishes this activity; onDestroy drops any handoff still pending.
 */
package com.caldaro.oishare.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.AppSettings;
import app.util.CrashReportHandler;
import app.util.MediaStoreFile;
import app.util.StoreReviewManager;
import app.util.Utilities;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity {
	private static final String TAG = SplashActivity.class.getSimpleName();

	private AlertDialog dialog = null;
	private Handler mHandler = null;
	private boolean mOnResumeAfterFlag = false;
	private String mStartFromModule = null;
	private boolean mbConnectCamera = false;

	/**
	 * Does nothing while sending is off, so it must run after the privacy check in onCreate, which
	 * may switch sending off first; when sending is on, stored accessory serials are removed.
	 */
	private void syncSendSituationSettings() {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "Set up AppVIsorPush");

		// 情報送信ONの時のみ処理する
		if (getApp().getPreferences().getSettingBoolean("settings.is.sendSituation2")) {

			OIShareApplication application = getApp();

			List<String> list_connected_cameras = new ArrayList<String>();
			application.getPreferences().loadStringList("NameOfTheConnectedCamera", list_connected_cameras);

			List<String> list_connected_accessories = new ArrayList<String>();
			application.getPreferences().loadStringList("SerialNumberOfConnectedAccessory", list_connected_accessories);

			// 接続周辺機器の記録があれば削除する
			if (list_connected_accessories.isEmpty() == false) {
				application.getPreferences().remove("SerialNumberOfConnectedAccessory");
			}
		}
	}

	protected OIShareApplication getApp() {
		return (OIShareApplication) getApplication();
	}

	/**
	 * Resets the HTTP client only when the BLE service status is 0, then starts the next screen
	 * and finishes, so back from that screen does not return here.
	 */
	private void proceedToHome() {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "SplashActivity.onResumeAfter");

		// 状態が0の場合はHttpClientをリセットする
		if (getApp().getServiceManager().getBleServiceStatus() == 0) {
			getApp().getHttpClient().reset();
		}
		this.showHome();
		finish();
	}

	void checkConnectCamera() {
		AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectCamera");

		// カメラ情報の通信
		OIShareApplication appState = getApp();
		appState.getWifiSwitcher();
		HttpClient httpClient = appState.getHttpClient();
		// The request is asynchronous; mbConnectCamera is read when showHome builds the intent, so
		// a reply arriving after that is not carried into it.
		httpClient.request(HttpClient.cameraUrl() + "/get_caminfo.cgi", new HttpClient.ResponseCallback() {
			@Override public void onSuccess(int statusCode, Map headers, byte[] responseBody) {
				AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectCamera.onReceive statusCode: " + statusCode);
				// A null body leaves mbConnectCamera as it was.
				if (responseBody == null) {
					return;
				}
				String xml_str = new String(responseBody);
				try {
					int start, end;

					// The body is searched as text, not parsed: the flag turns true only when both
					// the opening and closing caminfo tags are found, and nothing here sets it
					// back to false.
					start = xml_str.indexOf("<caminfo>"); // カメラ情報開始
					end = xml_str.indexOf("</caminfo>"); // カメラ情報終了

					if(start >= 0 && end >= 0) {
						mbConnectCamera = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override public String onProgress(long sentLength, long totalLength) {
				return null;
			}
			@Override public void onFailure(int statusCode, Throwable error, int retryCount) {
				AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectCamera.onError statusCode=" + statusCode);
			}
		}, 2000);
	}

	protected void showHome() {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "SplashActivity.showHome");

		// For a stored list A, B, C the tracker receives C and 3; an empty list sends null and 0.
		List<String> camera_list = new ArrayList<String>();
		getApp().getPreferences().loadStringList("NameOfTheConnectedCamera", camera_list);
		// 最後に繋いだコネクテッドカメラとカメラ台数をセット
		if (camera_list.size() > 0)
			AnalyticsTracker.getInstance(this.getApplicationContext()).setUserInfo(camera_list.get(camera_list.size() - 1), camera_list.size());
		else
			AnalyticsTracker.getInstance(this.getApplicationContext()).setUserInfo(null, 0);

		// NEW_TASK with CLEAR_TOP removes any activities above an existing InitializeActivity in
		// its task.
		Intent intent = new Intent(SplashActivity.this, InitializeActivity.class);
		intent.putExtra("IntentDataStartFromModule", mStartFromModule);
		intent.putExtra("IntentDataConnectCamera", mbConnectCamera);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		super.onActivityResult(requestCode, resultCode, resultData);
		// Check which request we're responding to
		if (2 == requestCode) {
			if (resultData != null && resultCode == Activity.RESULT_OK) {
				// The document selected by the user won't be returned in the intent.
				// Instead, a URI to that document will be contained in the return intent
				// provided to this method as a parameter.
				// Pull that URI using resultData.getData().
				Uri treeUri = resultData.getData();

				// add settings
				if (treeUri != null && MediaStoreFile.hasUriAccess(getApplicationContext(), treeUri)) {
					AppSettings settings = getApp().getPreferences();
					try {
						// The URI is saved before the permission is taken, so if
						// takePersistableUriPermission throws, the saved destination stays and the
						// exception is only printed.
						settings.putString("settings.imgTransDest", treeUri.toString());

						final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
						ContentResolver resolver = getContentResolver();
						resolver.takePersistableUriPermission(treeUri, takeFlags);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				checkConnectCamera();
				proceedToHome();
			}
			else {
				checkConnectCamera();
				proceedToHome();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, TAG + ".onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		Utilities.applyNaturalOrientation(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLogger.debugIfLoggable(TAG, TAG + ".onCreate");

		// IntentDataStartFromModule取得・削除
		Intent intent = getIntent();
		mStartFromModule = intent.getStringExtra("IntentDataStartFromModule");
		// After removal a later getIntent() no longer carries the value; it survives only in
		// mStartFromModule.
		intent.removeExtra("IntentDataStartFromModule");

		// プライバシーポリシーのバージョンが変わっていたら情報送信を止める
		if (getApp().getPreferences().getInt("is.privacyPolicyVer") != 2) {
			AppLogger.debugIfLoggable(TAG, TAG+ ".onCreate プライバシーポリシーのバージョンが変わっている");

			// 情報送信OFFにする
			AppLogger.debugIfLoggable(TAG, TAG+ ".onCreate 情報送信をOFFにする");
			// Sending stays off until the user turns it on again, and onResume then disables
			// analytics collection too.
			getApp().getPreferences().putSettingBoolean("settings.is.sendSituation2", false);

			AppLogger.debugIfLoggable(TAG, TAG+ ".onCreate Firebase送信を無効にする");
			AnalyticsTracker.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(false);
		}
		syncSendSituationSettings();

		getApp().bindWifiNetwork();

		// printlogファイル削除後の処理
		if (getApp().getPreferences().getBoolean("IsCameraLogCleared") == false) {
			// The cleared flag is written only when deletion succeeds, so a failed deletion is
			// tried again on the next start.
			if (getApp().deleteCamLogFiles()) {
				getApp().getPreferences().putBoolean("IsCameraLogCleared", true);
			}
		}

		// PrintLogの送信不可のフラグをクリア
		getApp().scheduleCameraLogSend(false);

		// Set up crash report handler
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(getApp()));

		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "SplashActivity.onCreate");

		setContentView(R.layout.activity_splash);

		// Bound to the main looper so the delayed proceedToHome runs on the UI thread.
		mHandler = new Handler(Looper.getMainLooper());

		StoreReviewManager reviewManager = new StoreReviewManager(getApp());
		reviewManager.addStartAppCount();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppLogger.debugIfLoggable(TAG, "SplashActivity.onDestroy");

		if (mHandler != null) {
			// Passing null removes every pending callback, including a proceedToHome that has not
			// run yet.
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only changes what getIntent() returns; mStartFromModule is read in onCreate and is not
		// refreshed from the new intent.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "SplashActivity.onResume");

		mOnResumeAfterFlag = false;

		if (getApp().getPreferences().getSettingBoolean("settings.is.sendSituation2")) {
			AppLogger.debugIfLoggable(TAG, TAG + ".onResume Firebase送信を有効にする");
			AnalyticsTracker.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(true);
		} else {
			AppLogger.debugIfLoggable(TAG, TAG + ".onResume Firebase送信を無効にする");
			AnalyticsTracker.getInstance(this.getApplicationContext()).setAnalyticsCollectionEnabled(false);
		}

		getApp().setCleanupOnRelease(true);

		// カメラ接続判定
		checkConnectCamera();

		// The screen moves on 500 ms after resuming whether or not the camera request has
		// answered; each resume schedules another handoff.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				proceedToHome();
			}
		}, 500);
	}
}
