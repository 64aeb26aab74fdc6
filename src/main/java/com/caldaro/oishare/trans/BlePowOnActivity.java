/*
 * Powers the camera on over BLE, then joins its Wi-Fi access point, showing a progress spinner and
 * at most one alert dialog. onResume calls prepareConnectBle, which waits while another BLE job
 * runs; startBleWithTimeout then arms an overall deadline and asks BleConnectManager to connect.
 * On success, cameraListener either sends remote mode and waits, or disconnects; after a delay it
 * calls connectWifi. connectWifi builds a WifiConnector, loads the stored camera credentials, arms
 * a 180 s deadline, and then joins directly or routes the user through system Wi-Fi settings. The
 * flags mWifiSwitching, manaulWifiPending and running decide whether onPause tears everything down
 * and whether onResume restarts, polls or does nothing.
 */
package com.caldaro.oishare.trans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ble.control.BleController;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.PeriodicTimer;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * BLEでカメラの電源をONにし、カメラAPへWi-Fi接続する
 */
public class BlePowOnActivity
                    extends BaseFragmentActivity {

	private static final String logTag = BlePowOnActivity.class.getSimpleName();

	/**
	 * The single alert dialog; every show method returns early while it is showing, so a second
	 * error never stacks on the first.
	 */
	private AlertDialog  		alertDialog 		= null;
	/**
	 * Main-looper handler, used only for the 300 ms delayed post in showErrorDialog.
	 */
	private Handler 			handler			= null;

	private String mBleName = null;					// BLEデバイス名
	private String mBlePass = null;					// BLEパスワード
	private String mBleAddress = null;
	/**
	 * Created in onResume and shut down and nulled in onPause; hideLoadDialog treats null as a
	 * paused activity and leaves the spinner alone.
	 */
	private ExecutorService executor = null;

	/**
	 * Rebuilt by each connectWifi call; every exit path cancels, releases and nulls it, and
	 * onResume treats non-null as a manual Wi-Fi join still in progress.
	 */
	private WifiConnector connectHelper = null;		// カメラ接続管理
	/**
	 * Deadline shared by the BLE and Wi-Fi stages: startBleWithTimeout arms it only when null, and
	 * connectWifi replaces it with a 180 s one.
	 */
	private PeriodicTimer connectTimeout = null;

	//カメラBLE接続状態
	private static final int BLE_IDEL 				= 0;
	private static final int BLE_CONNECT_COMPLETE 	= 2;
	private static final int BLE_CONNECTING 		= 4;
	/**
	 * Becomes BLE_CONNECTING once the camera has answered over BLE and a Wi-Fi join is scheduled;
	 * showErrorMessage reads it to choose the dialog.
	 */
	private int mBleStatus 		= BLE_IDEL;

	/**
	 * Only read, by showErrorMessage, where a value of 3 or more together with
	 * BLE_CONNECT_COMPLETE selects the retry dialog.
	 */
	private int mBleConnectRetry = 0;
	private boolean mSuppressLeave = false;		// onUserLeaveHintでの終了を抑止
	/**
	 * Passed to showImgTrans when the camera AP is joined.
	 */
	private boolean mPairingRequested = false;
	private PeriodicTimer bleTimeout = null;
	private PeriodicTimer pairingTimeout = null;
	private PeriodicTimer wifiTimeout = null;
	/**
	 * Counts the 2 s waits in prepareConnectBle while another BLE job runs; a resume that is not
	 * already running resets it to 0.
	 */
	private int mPrepareRetryCount 			= 0;
	/**
	 * Set once the camera AP is joined, so onUserLeaveHint no longer finishes the screen.
	 */
	private boolean mCameraApConnected		= false;
	private static final int PREPARE_RETRY 	= 5;
	/**
	 * Delay between dropping the BLE link and starting the Wi-Fi join when the Bluetooth flag is
	 * not set.
	 */
	private static final int CAMERA_WAIT_MS	= 3000;
	private int    connectCounter  			= 0;										// 接続カウンター
	private Boolean mAccessDenied = null;
	private boolean mWasPaused = false;
	/**
	 * True while a system Wi-Fi switch is in flight; onPause then keeps everything alive, and the
	 * next onResume only clears it instead of restarting BLE.
	 */
	private boolean mWifiSwitching = false;
	private static final String fragmentTag = BlePowOnActivity.class.getSimpleName() + ":FlagmentTag";
	/**
	 * Set when the user is sent to system Wi-Fi settings; onPause skips teardown, and onResume
	 * calls checkConnectWifi instead of starting BLE again.
	 */
	boolean manaulWifiPending = false;
	/**
	 * Filled in connectWifi from settings and handed to every connectWithInfo and startConnect
	 * call.
	 */
	private QrCodeParser.QrInfo802 wifiConfig = new QrCodeParser.QrInfo802();
	/**
	 * Number of 1 s polls in checkConnectWifi spent waiting for Wi-Fi to be ready; the user-driven
	 * paths reset it to 0.
	 */
	private int wifiAttempts = 0;
	/**
	 * When set from the launch intent, a joined camera AP leads straight to ImageTransListActivity
	 * instead of showImgTrans.
	 */
	private boolean startFromService = false;
	/**
	 * Taken from the application in prepareConnectBle; its listener is removed in onPause and
	 * onDestroy.
	 */
	private BleConnectManager cameraConnection = null;

	/**
	 * アクティビティ生成処理
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load);
		// Handler on the main looper, so posts made from worker threads land on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		Intent intent = this.getIntent();
		if (intent != null) {
			this.startFromService = intent.getBooleanExtra("startFromSavice", false);
		}
	}

	/**
	 * Handles spinner dialog actions; action type 1 releases the camera BLE link and closes the
	 * screen with result 2.
	 */
	private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener(){
		@Override
		public void onResult(int tag, int actionType) {
			AppLogger.debug(logTag, logTag + ".ProgressDialogFragmentListener onAction tag=" + tag + " actionType=" + actionType);
			if (actionType == 1) {
				stopCameraSession();
				finishWithResult();
			}
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

		}
	};

	/**
	 * プログレスダイアログ表示
	 */
	public void showLoadDialog() {
		if (isFinishing()) {
			return;
		}
		AppLogger.debug(logTag, logTag + ".ProgressDialogFragmentListener showLoadDialog");
		FragmentManager fm = getSupportFragmentManager();
		Fragment pref = fm.findFragmentByTag(fragmentTag);
		// Adds a spinner under fragmentTag only when none is present, so a repeated call leaves
		// the existing one in place.
		if (pref == null || (pref instanceof ProgressDialogFragment) == false) {
			ProgressDialogFragment pf = ProgressDialogFragment.createSpinner(getResources().getString(2131822384), true, true, progressListener);
			pf.show(getSupportFragmentManager(), fragmentTag);
		}
	}

	/**
	 * プログレスダイアログ非表示
	 */
	public void hideLoadDialog() {
		// Does nothing once the app is exiting or after onPause has nulled executor, so no dismiss
		// runs on a torn-down screen.
		if (isFinishing() || getOiShareApplication().isAppExiting() || executor == null) {
			return;
		}
		// Any exception from the fragment lookup or dismiss is printed and swallowed.
		try {
			AppLogger.debug(logTag, logTag + ".ProgressDialogFragmentListener hideLoadDialog");
			FragmentManager fm = getSupportFragmentManager();
			Fragment pref = fm.findFragmentByTag(fragmentTag);
			if (pref != null && pref instanceof ProgressDialogFragment) {
				ProgressDialogFragment pf = (ProgressDialogFragment) pref;
				pf.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 *  エラーメッセージ表示
	 */
	private void showErrorMessage() {
		AppLogger.debug(logTag, logTag + ".showErrorMessage mBleStatus=" + mBleStatus + " mBleConnectRetry=" + mBleConnectRetry);
		// BLE_CONNECTING means BLE succeeded and Wi-Fi failed, so the Bluetooth connect error is
		// shown; BLE_CONNECT_COMPLETE with at least 3 retries shows the retry dialog; any other
		// state, including BLE_IDEL, offers Wi-Fi settings.
		if (BLE_CONNECTING == mBleStatus) {
			showBleTimeoutDialog();
		}
		else if (BLE_CONNECT_COMPLETE == mBleStatus && 3 <= mBleConnectRetry) {
			showRetryDialog();
		}
		else {
			showWifiSettingsDialog();
		}
	}

	/**
	 * BLEタイムアウトダイアログ表示処理
	 */
	private void showBleTimeoutDialog() {
		// Posted to the main looper because showErrorMessage is also reached from the
		// awaitCameraReady worker thread and from timer callbacks.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (alertDialog != null && alertDialog.isShowing()) {
					return;
				}
				hideLoadDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
				builder.setTitle(null);
				builder.setMessage(R.string.lang_error_bt_connect);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lang_text_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int id) {
								finishWithResult();
							}
						});
				alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(alertDialog);
					}
				});
				alertDialog.show();
			}
		});
		//再試行ボタン押下状態の場合、クリア
		if (getOiShareApplication().isBleRetryPending()) {
			getOiShareApplication().setBleRetryPending(false);
			AnalyticsTracker.getInstance(getApplicationContext())
					.logEvent(24);
		}
	}

	/**
	 * 接続エラーダイアログ表示
	 * @param message
	 */
	private void showErrorDialog(String message) {
		if (isFinishing()) {
			return;
		}
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}
		hideLoadDialog();
		// The checks above run immediately and the dialog is built 300 ms later; its close button
		// calls finish() directly, so no result 2 is set on this path.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
				builder.setTitle(null);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lang_text_close, new DialogInterface.OnClickListener() {
						@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
				});
				alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(alertDialog);
					}
				});
				alertDialog.show();
			}
		}, 300);
	}
	
	/**
	 * 再試行ダイアログ表示処理
	 */
	private void showRetryDialog() {
		// Same pattern as the BLE timeout dialog: posted to the main thread, skipped while another
		// alert is showing, and closing it finishes with result 2.
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (alertDialog != null && alertDialog.isShowing()) {
					return;
				}
				hideLoadDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
				builder.setTitle(null);
				builder.setMessage(R.string.lang_error_bt_retry);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lang_text_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int id) {
								finishWithResult();
							}
						});
				alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(alertDialog);
					}
				});
				alertDialog.show();
			}
		});
	}

	/**
	 * WiFi設定リンク付きダイアログの表示
	 */
	private void showWifiSettingsDialog() {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (alertDialog != null && alertDialog.isShowing()) {
					return;
				}
				hideLoadDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
				builder.setTitle(null);
				builder.setMessage(R.string.lang_error_wifi_off);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lang_button_open_wifi_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Opens the system Wi-Fi settings and also finishes with result 2,
								// so the user does not come back to this screen.
								Utilities.showWifiSettings(BlePowOnActivity.this);
								finishWithResult();
							}
						}
				);

				builder.setNegativeButton(R.string.lang_text_close,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								finishWithResult();
							}
						}
				);

				alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(alertDialog);
					}
				});
				alertDialog.show();
			}
		});
	}

	private void checkConnectWifi() {
		AppLogger.debug(logTag, logTag + ".checkConnectWifi");
		// Manual mode is cleared on every poll, including the last one.
		this.getOiShareApplication().setWifiManualMode(false);
		// Gives up once more than 10 polls have failed: counting from 0, the 11th not-ready poll
		// raises the count to 11, and the next call stops, about 11 s after the first poll.
		if (10 < wifiAttempts) {
			releaseWifiFlag();
			if (this.connectTimeout != null) {
				this.connectTimeout.cancel();
				this.connectTimeout = null;
			}
			if (this.connectHelper != null) {
				this.connectHelper.cancel();
				this.connectHelper.release();
				this.connectHelper = null;
			}
			this.showErrorMessage();
			return;
		}
		// While Wi-Fi is not ready, re-checks after 1000 ms on the main looper.
		if (!this.getOiShareApplication().getWifiState().isReady()) {
			this.wifiAttempts++;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					checkConnectWifi();
				}
			}, 1000);
			return;
		}
		// onResume reaches this method only when connectHelper is non-null.
		this.connectHelper.startConnect(wifiConfig);
	}
	
	private void releaseWifiFlag() {
		// Clears the flag only above API 31; on API 31 and below it stays set, and the next
		// onResume consumes it instead.
		if (31 < Build.VERSION.SDK_INT) {
			this.mWifiSwitching = false;
		}		
	}

	/**
	 * カメラAP接続処理
	 */
	private void connectWifi() {
		AppLogger.debug(logTag, logTag + ".connectWiFi");
		// Drops any previous connector and Wi-Fi timer so only one connector reports back.
		if (this.wifiTimeout != null) {
			this.wifiTimeout.cancel();
			this.wifiTimeout = null;
		}
		if (this.connectHelper != null) {
			this.connectHelper.cancel();
			this.connectHelper.release();
			this.connectHelper = null;
		}
		this.mCameraApConnected = false;
		// 180000 ms, the same 3 minutes as the connectTimeout armed below.
		this.connectHelper = new WifiConnector(getApplicationContext(), this.getOiShareApplication(), 180000L);
		this.connectHelper.setRetryEnabled(true);
		// Every terminal callback first cancels connectTimeout and releases the connector, so
		// neither the timer nor the old connector can report a second result.
		this.connectHelper.setListener(new WifiConnector.WifiConnectListener() {
			@Override
			public void onConnectionFailed(int errorId) {
				AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onConnectionFailed");
				releaseWifiFlag();
				if (connectTimeout != null) {
					connectTimeout.cancel();
					connectTimeout = null;
				}
				if (connectHelper != null) {
					connectHelper.cancel();
					connectHelper.release();
					connectHelper = null;
				}
				// errorId -2 shows a confirm dialog that closes the screen; every other code goes
				// through showErrorMessage.
				if (-2 == errorId) {
					Utilities.showConfirmDialog(BlePowOnActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishWithResult();
						}
					});
				}
				else {
					showErrorMessage();
				}
			}

			@Override
			public void onConnectTimeout() {
				AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onConnectTimeout");
				releaseWifiFlag();
				if (connectTimeout != null) {
					connectTimeout.cancel();
					connectTimeout = null;
				}
				if (connectHelper != null) {
					connectHelper.cancel();
					connectHelper.release();
					connectHelper = null;
				}
				showErrorMessage();
			}

			@Override
			public void onConnectCameraAP() {
				AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onConnectCameraAP");
				releaseWifiFlag();
				if (connectTimeout != null) {
					connectTimeout.cancel();
					connectTimeout = null;
				}
				if (connectHelper != null) {
					connectHelper.cancel();
					connectHelper.release();
					connectHelper = null;
				}
				mCameraApConnected = true;
				hideLoadDialog();
				// Checked after the dialog is hidden: if the screen is already closing, it only
				// finishes with result 2.
				if (isFinishing() || getOiShareApplication().isAppExiting()) {
					AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onConnectCameraAP 既に終了している");
					finishWithResult();
				} else {
					if (startFromService) {
						// Hands off to the transfer list with the reserve-save extra, then closes
						// this screen.
						Intent intent = new Intent(BlePowOnActivity.this, ImageTransListActivity.class);
						intent.putExtra("keyResv", "resvSave");
						intent.putExtra("startFromSavice", true);
						startActivity(intent);
						finish();
					} else {
						showImgTrans(mPairingRequested);
					}
				}
			}

			@Override
			public void onAccessDeniedAP(String ssid, int securityType) {
				AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onAccessDeniedAP");
				releaseWifiFlag();
				if (connectTimeout != null) {
					connectTimeout.cancel();
					connectTimeout = null;
				}
				if (connectHelper != null) {
					connectHelper.cancel();
					connectHelper.release();
					connectHelper = null;
				}
				mAccessDenied = null;
				showAccessDeniedDialog(ssid, securityType);
			}

			@Override
			public void onChangeWifi(boolean connected) {
				AppLogger.debug(logTag, logTag + ".connectWiFi connectHelper onChangeWifi");
			}
		});
		this.connectHelper.start();

		//WiFi接続情報をセット
		SettingsStore s = this.getOiShareApplication().getSettings();
		// The stored network id is kept only when no camera SSID is stored; with an SSID, the full
		// credentials are copied and networkId is forced to -1.
		this.wifiConfig.networkId = s.getInt("num.wifiNetId");
		String ssid = s.getString("str.wifi.camera.ssid");
		String password = s.getString("str.wifi.camera.password");
		int type = s.getInt("str.wifi.Security.Type");
		if (ssid != null && !ssid.isEmpty()) {
			this.wifiConfig.bleName = s.getString("str.bleName");
			this.wifiConfig.blePassword = s.getString("str.blePass");
			this.wifiConfig.ssid = ssid;
			this.wifiConfig.password = password;
			this.wifiConfig.securityType = type;
			this.wifiConfig.networkId = -1;
		}

		// TIMEOUT管理
		if (this.connectTimeout != null) {
			this.connectTimeout.cancel();
			this.connectTimeout = null;
		}
		this.connectTimeout = new PeriodicTimer() {
			@Override
			protected void onFire() {
				AppLogger.debug(logTag, logTag + ".initBle connet timeout");
				connectTimeout = null;
				if (connectHelper != null) {
					connectHelper.cancel();
					connectHelper.release();
					connectHelper = null;
				}
				running = false;
				showErrorMessage();
			}
		};
		this.connectTimeout.scheduleOnce(180000);
		// Marks the join as in progress, so onUserLeaveHint does not finish the screen and the
		// next onResume only clears the flag.
		running = true;
		AppLogger.debug(logTag, logTag + ".connectWiFi WiFi接続開始");
		if (this.getOiShareApplication().getSettings().getBoolean("is.wifiManualConnect")) {
			// Passes three continuations: resume the direct join, or show one of the two pairing
			// prompts.
			checkEasyConnectCameraAP(
					() -> {
						resumeWifiConnect();
					},
					() -> {
						showCameraPairingPrompt();
					},
					() -> {
						showCameraPairingPromptAlt();
					}
			);
			return;
		}
		if (!this.isWifiSecurityUnsupported()) {
			// ユーザー操作でWi-Fi設定オープンするためリトライ回数は0に戻しておく
			this.wifiAttempts = 0;
			// Any click on the choice dialog goes to connectWifi29, which sends the user to system
			// Wi-Fi settings.
			showChoiceDialog(R.string.lang_title_error_bt, R.string.lang_error_retry_connect_camera_ap, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connectWifi29();
				}
			});
			return;
		}
		// Set before the call so the pause caused by the system Wi-Fi switch does not tear down
		// the connector; a negative return undoes it and reports Wi-Fi off.
		this.mWifiSwitching = true;
		int rc = connectHelper.connectWithInfo(wifiConfig, true);
		if (rc < 0) {
			this.mWifiSwitching = false;
			this.showErrorDialog(this.getResources().getString(R.string.lang_error_wifi_off));
		}
	}

	private void connectWifi29() {
		AppLogger.debug(logTag, logTag + ".connectWifi29");
		// With this flag set, returning from settings makes onResume poll checkConnectWifi instead
		// of restarting BLE.
		this.manaulWifiPending = true;
		this.getOiShareApplication().setWifiManualMode(true);
		this.openWifiSettings();
	}

	private void awaitCameraReady() {
		BleController ble = this.cameraConnection.getCameraBle();
		// Returns silently when the BLE link is not ready, leaving connectTimeout to end the
		// attempt.
		if (null == ble || !ble.isReady()) {
			return;
		}
		// A fresh single-thread executor for each call, because sendRemoteModeAndWait blocks for
		// up to 10000 ms.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		exec.execute(new Runnable() {
			@Override
			public void run() {
				int ret = ble.sendRemoteModeAndWait(2, 10000);
				// A non-zero result shows an error; on a first attempt mBleStatus is still
				// BLE_IDEL here, so the Wi-Fi settings dialog appears.
				if (ret != 0) {
					showErrorMessage();
					return;
				}
				updateProgressMessage(getResources().getString(R.string.lang_message_connecting));
				mBleStatus = BLE_CONNECTING;
				// Waits 5500 ms before the Wi-Fi join and skips it if the screen is closing by
				// then.
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						updateProgressMessage(getResources().getString(R.string.lang_message_wifi_connecting));
						connectWifi();
					}
				}, 5500);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cleared first, because running was set when the location resolution was launched.
		this.running = false;
		// 5: 位置情報設定の解決要求
		if (5 == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				prepareConnectBle();
			}
			else {
				showErrorMessage();
			}
		}
		else {
			// Any request code other than 5 sets resumeSkip and closes with result 2.
			this.resumeSkip = true;
			this.finishWithResult();
		}
	}

	/**
	 * アクティビティ破棄
	 */
	@Override
	protected void onDestroy() {
		// Repeats the onPause teardown, which onPause skips while mWifiSwitching or
		// manaulWifiPending is set.
		if (this.cameraConnection != null) {
			this.cameraConnection.removeConnectListener(this.cameraListener);
		}
		if (this.connectTimeout != null) {
			this.connectTimeout.cancel();
			this.connectTimeout = null;
		}
		if (this.bleTimeout != null) {
			this.bleTimeout.cancel();
			this.bleTimeout = null;
		}
		if (this.pairingTimeout != null) {
			this.pairingTimeout.cancel();
			this.pairingTimeout = null;
		}
		if (this.wifiTimeout != null) {
			this.wifiTimeout.cancel();
			this.wifiTimeout = null;
		}
		if (this.connectHelper != null) {
			this.connectHelper.cancel();
			this.connectHelper.release();
			this.connectHelper = null;
		}
		super.onDestroy();
	}

	/**
	 * オプションメニュー選択処理
	 *
	 * @param item
	 * 			メニューアイテム
	 * @return
	 *          処理済みフラグ
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Releases the camera BLE link before closing; the item is still passed to super.
			this.stopCameraSession();
			finishWithResult();
		}
		return super.onOptionsItemSelected(item);
	}

	private void stopCameraSession() {
		// Uses the application's manager rather than cameraConnection, so it also works before
		// prepareConnectBle has run.
		BleConnectManager m = this.getOiShareApplication().getBleConnectManager();
		BleController ble = null;
		if (m != null) {
			ble = m.getCameraBle();
		}
		if (ble != null) {
			ble.release();
		}
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Leaving finishes the screen unless a connection is under way, the access-denied dialog
		// suppressed it, or the camera AP is already joined.
		if (!this.running && !this.mSuppressLeave && !this.mCameraApConnected) {
			this.finishWithResult();
		}
		// The suppression covers one leave only.
		this.mSuppressLeave = false;
	}

	/**
	 * 休止時処理
	 */
	@Override
	protected void onPause() {
		// Sampled before super.onPause() and used at the end to decide whether to finish.
		boolean isTransActive = this.getOiShareApplication().isTransferActive();
		super.onPause();

		// Wi-Fi切替中・手動接続待ちの間は接続処理を止めない
		if (this.mWifiSwitching || this.manaulWifiPending) {
			return;
		}
		if (this.alertDialog != null && this.alertDialog.isShowing()) {
				this.alertDialog.dismiss();
		}
		if (this.cameraConnection != null) {
			this.cameraConnection.disconnect();
			this.cameraConnection.removeConnectListener(this.cameraListener);
		}
		if (this.executor != null) {
			this.executor.shutdownNow();
			this.executor = null;
		}
		if (this.connectTimeout != null) {
			this.connectTimeout.cancel();
			this.connectTimeout = null;
		}
		if (this.bleTimeout != null) {
			this.bleTimeout.cancel();
			this.bleTimeout = null;
		}
		if (this.pairingTimeout != null) {
			this.pairingTimeout.cancel();
			this.pairingTimeout = null;
		}
		if (this.wifiTimeout != null) {
			this.wifiTimeout.cancel();
			this.wifiTimeout = null;
		}
		if (this.connectHelper != null) {
			this.connectHelper.cancel();
			this.connectHelper.release();
			this.connectHelper = null;
		}
		this.setKeepScreenOn(false);
		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		// Finishes if the pause came from the screen turning off or if a transfer is active.
		boolean screenOn = pm.isInteractive();
		if (!screenOn || isTransActive) {
			this.finishWithResult();
		}
		// Cleared so the next onResume restarts from prepareConnectBle with a zero retry count.
		this.running = false;
		this.mWasPaused = true;
	}
	
	/**
	 * 再開時処理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume after a Wi-Fi switch only consumes the flag.
		if (this.mWifiSwitching) {
			this.mWifiSwitching = false;
			return;
		}
		if (this.manaulWifiPending && this.connectHelper != null) {
			this.checkConnectWifi();
			return;
		}
		this.manaulWifiPending = false;
		if (this.executor == null) {
			this.executor = Executors.newFixedThreadPool(1);
		}
		// running still true means a connection or resolution is under way, so the flag is
		// consumed and nothing restarts.
		if(running == false) {
			this.mPrepareRetryCount = 0;
			this.prepareConnectBle();
		}
		else {
			running = false;
		}
	}

	/**
	 * 親フレームへの処理結果の通知
	 */
	private void finishWithResult() {
		// Clearing mWifiSwitching here means a later pause tears everything down instead of
		// keeping the connection alive.
		this.mWifiSwitching = false;
		setResult(2);
		finish();
	}

	/**
	 * カメラBLE接続処理
	 */
	private void startBle() {
		// With 3000 ms, the overall deadline becomes 3000 + 90000 = 93000 ms.
		this.startBleWithTimeout(3000);
	}

	private void startBleWithTimeout(int timeout_ms) {
		String API = ".initBle";
		AppLogger.debug(logTag, logTag + API);
		if (this.isFinishing()) return;

		// Armed only when absent, so a retry through prepareConnectBle keeps the original
		// deadline.
		if (this.connectTimeout == null) {
			this.connectTimeout = new PeriodicTimer() {
				@Override
				protected void onFire() {
					AppLogger.debug(logTag, logTag + ".initBle " + "connect timeout");
					if (bleTimeout != null) {
						bleTimeout.cancel();
						bleTimeout = null;
					}
					connectTimeout = null;
					if (connectHelper != null) {
						connectHelper.cancel();
						connectHelper.release();
						connectHelper = null;
					}
					if (wifiTimeout != null) {
						wifiTimeout.cancel();
						wifiTimeout = null;
					}
					showErrorMessage();
				}
			};
			this.connectTimeout.scheduleOnce(timeout_ms + 90000);
		}
		// プログレスダイアログ表示
		this.showLoadDialog();
		// デバイス情報設定
		SettingsStore s = this.getOiShareApplication().getSettings();
		this.mBleName = s.getString("str.bleName");
		this.mBlePass = s.getString("str.blePass");
		// Uses the stored BLE name and password; progress and results arrive at cameraListener.
		this.cameraConnection.connect(this.mBleName, this.mBlePass, 0, this.cameraListener);
	}

	private BleConnectManager.ConnectListener cameraListener = new BleConnectManager.ConnectListener() {
		@Override
		public void onConnectResult(int result) {
			// Results 0 and 1 move on to Wi-Fi, 17 checks location settings, 33 shows the retry
			// dialog, 2, 34 and 35 show an error, 5 and 6 are only logged, and other codes are
			// ignored.
			switch (result) {
				case 0:
				case 1:
					// With the Bluetooth flag set, the BLE link is kept and remote mode is sent
					// first; otherwise the link is dropped and Wi-Fi starts after CAMERA_WAIT_MS.
					if (cameraConnection.isBluetoothFlag()) {
						awaitCameraReady();
						break;
					}
					if (cameraConnection != null) {
						cameraConnection.disconnect();
					}
					updateProgressMessage(getResources().getString(R.string.lang_message_connecting));
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isFinishing()) {
								return;
							}
							updateProgressMessage(getResources().getString(R.string.lang_message_wifi_connecting));
							connectWifi();
						}
					}, CAMERA_WAIT_MS);
					// Set at once, even though the Wi-Fi join starts only after the delay, so an
					// error in between already shows the Bluetooth connect message.
					mBleStatus = BLE_CONNECTING;
					break;
				case 5:
					AppLogger.debug(logTag, logTag + ".OlyBleConnectListener 検索中");
					break;
				case 6:
					AppLogger.debug(logTag, logTag + ".OlyBleConnectListener 接続中");
					break;
				case 17:
					requestLocationSettings();
					break;
				case 2:
					showErrorMessage();
					break;
				case 33:
					showRetryDialog();
					break;
				case 34:
				case 35:
					showErrorMessage();
					break;
			}
		}
	};

	private void resumeWifiConnect() {
		// Clears the pairing flag and joins directly with the stored credentials.
		this.restartRequested = false;
		this.mWifiSwitching = true;
		int rc = connectHelper.connectWithInfo(wifiConfig, true);
		if (rc < 0) {
			this.mWifiSwitching = false;
			this.showErrorDialog(this.getResources().getString(R.string.lang_error_wifi_off));
		}
	}

	private void showCameraPairingPrompt() {
		// restartRequested is set when the pairing prompt's button is clicked; the next pass
		// through this prompt then joins directly instead of asking again.
		if (this.restartRequested) {
			this.restartRequested = false;
			this.mWifiSwitching = true;
			int rc = connectHelper.connectWithInfo(wifiConfig, true);
			if (rc < 0) {
				this.mWifiSwitching = false;
				this.showErrorDialog(this.getResources().getString(R.string.lang_error_wifi_off));
			}
		} else {
			// ユーザー操作でWi-Fi設定オープンするためリトライ回数は0に戻しておく
			this.wifiAttempts = 0;
			// The message names the stored pairing camera SSID; its listener sends the user to
			// Wi-Fi settings.
			this.showMessageDialog(
					this.getResources().getString(R.string.lang_message_connect_camera, this.getOiShareApplication().getSettings().getString("str.PairingCameraSsid")),
					new CameraPairingListener(this));
		}
	}

	/**
	 * Same as showCameraPairingPrompt but uses CameraPairingAltListener, whose click does the same
	 * as CameraPairingListener.
	 */
	private void showCameraPairingPromptAlt() {
		if (this.restartRequested) {
			this.restartRequested = false;
			this.mWifiSwitching = true;
			int rc = connectHelper.connectWithInfo(wifiConfig, true);
			if (rc < 0) {
				this.mWifiSwitching = false;
				this.showErrorDialog(this.getResources().getString(R.string.lang_error_wifi_off));
			}
		} else {
			// ユーザー操作でWi-Fi設定オープンするためリトライ回数は0に戻しておく
			this.wifiAttempts = 0;
			this.showMessageDialog(
					this.getResources().getString(R.string.lang_message_connect_camera, this.getOiShareApplication().getSettings().getString("str.PairingCameraSsid")),
					new CameraPairingAltListener(this));
		}
	}

	/**
	 * BLE接続リトライ処理
	 */
	private synchronized void prepareConnectBle() {
		if (isFinishing()) {
			return;
		}
		String API = ".prepareConnectBle";
		AppLogger.debug(logTag, logTag + API);
		// Counting from 0, each busy check waits 2 s and adds 1; at count 6 the condition holds,
		// so after six waits, about 12 s, it resets the count and connects anyway.
		if (PREPARE_RETRY < this.mPrepareRetryCount) {
			mPrepareRetryCount = 0;
		} else {
			BleController bleController = getOiShareApplication().getBleController();
			if (bleController != null && bleController.isRunning()) {
				AppLogger.debug(logTag, logTag + API + " 自動転送中でBLE処理中");
				showLoadDialog();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mPrepareRetryCount++;
						prepareConnectBle();
					}
				}, 2000);
				return;
			}
		}
		// Fetched again on every call, so a retry picks up the application's current manager.
		this.cameraConnection = this.getOiShareApplication().getBleConnectManager();
		// Keeps the screen on while connecting; onPause clears this.
		setKeepScreenOn(true);
		this.startBle();
	}

	/**
	 * Updates the spinner text if it is shown, and does nothing otherwise.
	 */
	private void updateProgressMessage(String msg) {
		try {
			FragmentManager fm = getSupportFragmentManager();
			Fragment pref = fm.findFragmentByTag(fragmentTag);
			if (pref != null && (pref instanceof ProgressDialogFragment)) {
				ProgressDialogFragment pf = (ProgressDialogFragment) pref;
				pf.setMessage(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * スリープ抑止の設定/解除
	 * @param isEnable
	 */
	private void setKeepScreenOn(boolean isEnable) {
		Window window = super.getWindow();
		if (isEnable) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLogger.info(logTag,"スリープモードにさせないように変更しました。");
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLogger.info(logTag,"スリープモードにさせないのを解除しました。");
		}
	}

	/**
	 * 位置情報の設定を確認し、満たしていればBLE接続を行う
	 * 満たしていない場合、位置情報設定の変更を促す
	 */
	private void requestLocationSettings() {
		// Asks for balanced-power location with the always-show option.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.setAlwaysShow(true)
				.addLocationRequest(LocationRequest.create()
				.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));

		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

		task.addOnSuccessListener(this, new OnSuccessListener<LocationSettingsResponse>() {
			@Override
			public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
				// When location settings are satisfied, the BLE connection starts over from
				// prepareConnectBle.
				prepareConnectBle();
			}
		});
		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(Exception exception) {
				// Only a resolvable failure prompts the user; other failures show nothing here.
				if (exception instanceof ResolvableApiException) {
					DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int id) {
							ResolvableApiException resolvable = (ResolvableApiException) exception;
							try {
								// Request code 5 is the one onActivityResult handles; running is
								// set only if the resolution starts.
								resolvable.startResolutionForResult(BlePowOnActivity.this, 5);
								running = true;
							} catch (IntentSender.SendIntentException sendEx) {
								sendEx.printStackTrace();
							}
						}
					};

					if (alertDialog != null && alertDialog.isShowing()) {
						return;
					}

					//メッセージの設定
					AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
					builder.setTitle(null);
					builder.setMessage(getResources().getString(R.string.lang_message_request_location));
					builder.setCancelable(false);
					builder.setPositiveButton(getResources().getString(R.string.lang_button_ok), okListener);

					//キャンセルボタンの設定
					builder.setNegativeButton(2131822325, null);

					alertDialog = builder.create();
					// アラーとダイアログ外をタッチしても消えないようにする
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();
					// The font size is applied after show() here instead of through an
					// OnShowListener.
					Utilities.setDefaultDialogFontSize(alertDialog);
				}
			}
		});
	}

	private void showAccessDeniedDialog(String ssid, int securityType) {
		Handler h = new Handler(Looper.getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				if (alertDialog != null && alertDialog.isShowing()) {
					return;
				}
				hideLoadDialog();
				AlertDialog.Builder builder = new AlertDialog.Builder(BlePowOnActivity.this);
				builder.setTitle(null);
				// The message includes the SSID; the only button opens Wi-Fi settings without
				// closing the screen.
				builder.setMessage(getResources().getString(R.string.lang_error_wifi_password, ssid));
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.lang_text_open_wifi_control,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int id) {
								// ダイアログ表示中で一時的にバックグランドになり、onUserLeaveHintで終了しないようにする
								mSuppressLeave = true;
								Utilities.showWifiSettings(BlePowOnActivity.this);
							}
						});
				alertDialog = builder.create();
				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(alertDialog);
					}
				});
				alertDialog.show();
			}
		});
	}

}
