/*
 * Brings up the link a remote-control screen needs, opens RemoconActivity, and passes that
 * activity's result back to its own caller. onResume chooses one of several outcomes: finish at
 * once with a keyTrans result, refuse a mismatched paired camera, open the remote directly, or run
 * checkRemoconConnection. That method connects BLE; then control mode asks the camera over BLE to
 * start Wi-Fi and joins it with WifiConnector, while every other mode asks it to stop Wi-Fi and
 * opens the remote in BLE release mode. The flags connecting and pairingInProgress tell onPause
 * and onResume whether leaving and coming back is part of the connect flow. The timer, the dialog
 * and the connector are shared fields, and cleanupConnections tears them down.
 */
package com.caldaro.oishare.remocon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.util.AppLogger;
import app.util.PeriodicTimer;
import app.util.SettingsStore;
import app.util.Utilities;

import app.wifi.WifiConnector;

import com.caldaro.oishare.AppBaseActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//リモコンPJ
public class RemoconConnectActivity extends AppBaseActivity
{
	/**
	 * ログ
	 */
	final static String	LOG_TAG	= RemoconConnectActivity.class.getSimpleName();

	/**
	 * ローディングダイアログ
	 */
	private static final String	fragmentTag			= RemoconConnectActivity.class.getSimpleName()	+ ":FlagmentTag";

	/**
	 * リモコンモード
	 */
	private String				remoconMode	= null;

	/**
	 * BLE管理
	 */
	private BleConnectManager cameraManager = null;

	private boolean				bleConnected		= false;

	private boolean				wifiConnected		= false;

	/**
	 * 接続タイムアウトタイマ
	 */
	PeriodicTimer
			bleTimeout
			= null;

	/**
	 * WiFi接続情報
	 */
	private QrCodeParser.QrInfo	wifiConfig	= new QrCodeParser.QrInfo();

	/**
	 * 接続中と復帰時の処理を分けるflag(true:接続中, false:non)
	 */
	private boolean				connecting			= false;

	/**
	 * 再接続回数
	 */
	private int 				retryCount		= 0;

	/**
	 * 復帰時の処理を分けるflag(true：ペアリング中)
	 */
	boolean
			pairingInProgress
			= false;

	/**
	 * Every result from RemoconActivity ends this activity with the same code and data, so the
	 * remote's outcome goes straight to whoever started this screen.
	 */
	private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> handleResult(this, result)
	);

	private static void handleResult(RemoconConnectActivity activity, ActivityResult result) {
		activity.finishWithResult(result);
	}

	/**
	 * requestCode is ignored; every launch made through this method ends in finishWithResult.
	 */
	@Override
	protected ActivityResultLauncher<Intent> getActivityLauncher(int requestCode) {
		return resultLauncher;
	}

	/**
	 * プログレスダイアログLister.
	 */
	private ProgressDialogFragment.ProgressListener progListener = new ProgressDialogFragment.ProgressListener() {
		@Override
		public void onAction(int tag, int actionType)
		{
			AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".ProgressDialogFragmentListener onAction tag=" + tag + " actionType=" + actionType);
			// Only action type 1 from the spinner ends the screen, with result code 2; other
			// action types are only logged.
			if (actionType == 1)
			{
				setResult(2);
				finish();
			}
		}

		@Override
		public int describeContents()
		{
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
		}
	};

	/**
	 * ダイアログ.
	 */
	private AlertDialog dialog	= null;

	/**
	 * WiFi接続
	 */
	private WifiConnector wifiConnectHelper = null;

	// BLE接続結果.
	private BleConnectManager.ConnectListener bleConnectListener = new BleConnectManager.ConnectListener() {
		@Override
		public void onConnectResult(int result)
		{
			AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".OlyBleConnectListener.onResult result="+result);
			// Handling is moved to the UI thread because each branch updates the progress fragment
			// or builds a dialog.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch(result) {
						// Results 0 and 1 count as success: the spinner message changes, and one
						// second later prepareRemoconMode picks the Wi-Fi or BLE path, unless the
						// activity is already finishing.
						case 0:
						case 1:
							// ダイアログ更新
							updateLoadDialogMessage(getResources().getString(R.string.Msg_BLE_ConnectOk));
							new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
								@Override
								public void run()
								{
									if(isFinishing()) {
										return;
									}
									prepareRemoconMode();
								}
							}, 1000);
							break;

						// These codes show the general BLE failure and 33 shows the full-memory
						// message; any other code does nothing, so the spinner stays up.
						case 2:
						case 3:
						case 4:
						case 17:
						case 34:
						case 35:
							showErrorDialog(getResources().getString(R.string.Msg_BLE_ConnectFailed));
							break;

						case 33:
							showErrorDialog(getResources().getString(R.string.Msg_BLE_ConnectFailedFullMemory));
							break;
					}
				}
			});
		}
	};

	/**
	 * onCreateのオーバーライド
	 *
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remocon_connect_activity);

		// 前画面からのパラメータ取得
		final Intent excuteIntent = getIntent();

		// リモコンモード
		remoconMode = excuteIntent.getStringExtra("Intent:RemoconMode");
		// When the activity is recreated the extra has already been removed, so the value comes
		// from the bundle written in onSaveInstanceState.
		if (null == remoconMode && null != savedInstanceState)
		{
			remoconMode = savedInstanceState.getString("Intent:RemoconMode");
		}
		// The extra is consumed here; remoconMode is kept in the saved state across recreation. It
		// stays null if the caller omits it, and later code calls remoconMode.equals directly.
		excuteIntent.removeExtra("Intent:RemoconMode");

		// BLE管理の取得
		cameraManager = getApp().getBleManager();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved so onCreate can recover the mode after the intent extra has been consumed.
		outState.putString("Intent:RemoconMode", remoconMode);
	}

	/**
	 * onPauseのオーバーライド
	 */
	@Override
	protected void onPause ()
	{
		boolean isExit = getApp().isExitRequested();

		// 親クラスの処理を先に
		super.onPause();

		// A pause while connecting or while the user is in Wi-Fi settings belongs to the flow, so
		// dialogs, the BLE listener and the connector are left in place for onResume.
		if (connecting || pairingInProgress)
		{
			return;
		}

		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".onPause");

		// ダイアログが表示されていれば消す
		if( dialog != null && dialog.isShowing()) {
			dialog.dismiss();
			dialog = null;
		}

		// ロードダイアログの非表示
		hideLoadDialog();

		// スクリーンオフ解除
		setKeepScreenOn(false);

		// BLEリスナ解除
		cameraManager.removeListener(bleConnectListener);

		// コネクションの破棄
		cleanupConnections();

		// 終了要求中またはsleep時はActivityを終了
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		boolean isActive = powerManager.isInteractive();
		// The activity finishes with code 2 only when the app is exiting or the screen is off;
		// otherwise it stays, and because the connections were torn down, the next onResume starts
		// the checks from the beginning.
		if (isExit || !isActive)
		{
			// Activityの終了
			setResult(2);
			finish();
		}
	}

	/**
	 * onResumeのオーバーライド
	 */
	@Override
	protected void onResume()
	{
		// 親クラスの処理を先に
		super.onResume();

		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".onResume");
		// The first resume after a connect begins only clears the flag; the WifiConnector
		// callbacks decide what happens next.
		if (connecting) {
			// 接続中の復帰むしする
			connecting = false;
			return;
		}
		else if (pairingInProgress) {
			// ペアリング中の復帰(フラグをここでクリア)
			pairingInProgress = false;
			// A return from Wi-Fi settings continues with the connector that onPause kept, instead
			// of rerunning the mode checks below.
			showLoadDialog();
			checkConnectWifi();
			return;
		}

		// キー情報
		SettingsStore settings = getApp().getSettings();

		// カメラ情報
		BleConnectManager bleManager = getApp().getBleManager();
		boolean isBleManager = (null != bleManager) && bleManager.isBleAvailable();

		// カメラ情報のBlueToothReleaseFlag
		boolean isBleRelease = settings.getBoolean("is.CameraSupportBleRelease");

		// is22 is true when the remote version is at least 2.2, BLE is usable, or the camera
		// supports BLE release.
		boolean is22 = (2.2F <= getApp().getRemoconVersion()) || isBleManager || isBleRelease;
		boolean isReset = settings.getBoolean("is.remocon.22");
		boolean isMododeChanged = settings.getBoolean("is.remoconMode");
		// On the first such resume, when neither is.remocon.22 nor is.remoconMode is set, the flag
		// is stored and the activity ends without connecting. keyTrans follows the mode: "release"
		// gives 11, "control" gives 10, and anything else gives 9.
		if( is22 && !isReset && !isMododeChanged) {
			// リモコンモードを強制に２．２にするフラグON
			settings.putBoolean( "is.remocon.22", true);
			
			// 結果を返して終了
			Intent intentAssign = new Intent();
			int keyTrans = remoconMode.equals("release")?
				11 :
				remoconMode.equals("control")?
					10 :
					9;
			intentAssign.putExtra("keyTrans", keyTrans);

			setResult(2, intentAssign);
			finish();
		}
		else
		{
			// 接続先の確認(接続済みかつリリースができるか)
			String cameraSSID = getApp().getWifiHelper().getCurrentSsid();
			String wifiCameraSSID = settings.getString( "str.PairingCameraSsid");
			// Release mode is refused when the phone is on a camera network other than the stored
			// paired SSID while isMobileNetworkActive reports true; the message shown depends on
			// whether a location provider is on.
			boolean isConnected = getApp().getWifiHelper().isCameraConnected();

			//ペアリングチェック
			if( "release".equals(remoconMode)
					&& isConnected
					&& !cameraSSID.equals(wifiCameraSSID)
					&& isMobileNetworkActive() ) {
				//ペアリングカメラ以外に接続しているときはリモコンとして使用させない
				if( isLocationEnabled() ) {
					showErrorDialog(getResources().getString(R.string.Msg_PairingWillLock));
				}
				else {
					showFinishDialog();
				}
				return;
			}

			// With neither usable BLE nor camera BLE-release support, the remote runs over Wi-Fi
			// alone, so no connect step happens here.
			if (!isBleManager && !isBleRelease)
			{
				// Wifiのみはそのまま接続可能
				openRemoconActivity();
				return;
			}

			// Already on the camera network with no mobile network active, so nothing more needs
			// connecting.
			if ( isConnected && !isMobileNetworkActive() ) {
				// 接続済みの場合はそのまま遷移
				openRemoconActivity();
				return;
			}

			// スクリーンオフしない
			setKeepScreenOn(true);

			// Wifi/Bluetooth接続
			checkRemoconConnection();
		}
	}
	
	/** リモコン接続チェック */
	private void checkRemoconConnection()
	{
		String LOG_FUNC = (LOG_TAG + ".checkRemoconMode");
		AppLogger.debugIfLoggable(LOG_TAG, LOG_FUNC);

		// 接続状態により分岐
		if(getApp().getWifiHelper().isCameraConnected() && remoconMode.equals("control"))
		{
			// WiFi接続済みかつ制御モード
			openRemoconActivity();
			return;
		}
		// An existing BLE link skips connecting and goes straight to the mode-specific step.
		if (cameraManager.isConnected() && cameraManager.isBleAvailable())
		{
			// BLE接続済み
			showLoadDialog();
			prepareRemoconMode();
			return;
		}
		// ローディングダイアログ
		showLoadDialog();
		// メッセージ更新
		updateLoadDialogMessage(getResources().getString(R.string.Msg_BLE_Connecting));

		SettingsStore settings = getApp().getSettings();
		String blename = settings.getString("str.bleName");
		String blepass = settings.getString("str.blePass");

		// Uses the BLE name and passcode saved in settings; the outcome arrives later through
		// bleConnectListener.
		cameraManager.connect(blename, blepass, 8, bleConnectListener);
	}

	/**
	 * 接続チェック関数
	 */
	private void checkConnectWifi()
	{
		String LOG_FUNC = (LOG_TAG + ".checkConnectWifi");
		AppLogger.debugIfLoggable(LOG_TAG, LOG_FUNC);

		// Leaves the Wi-Fi setting mode that the dialog handlers switch on before opening
		// settings.
		getApp().setWifiSettingMode(false);

		// リトライ上限のチェック
		if( 10 < retryCount) {
			// retryCount goes up by one for each check that finds Wi-Fi off, so checks with counts
			// 0 through 10 keep waiting, and the check that sees 11, after eleven one-second
			// waits, gives up.
			cleanupConnections();
			// 接続に失敗しました
			showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed));
			return;
		}

		//WiFi有効チェック
		if(!getApp().getWifiHelper().isWifiEnabled()) {

			//リトライ回数を＋１
			retryCount++;

			//１秒後に再チェック
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					// The connector was released by onPause; the next onResume starts the checks again.
					if (wifiConnectHelper == null)
					{
						return;
					}
					checkConnectWifi();
				}
			}, 1000);

		} else {
			//WiFi接続を再開する
			wifiConnectHelper.resumeConnect(wifiConfig);
		}

	}
	
	private void prepareRemoconMode()
	{
		String LOG_FUNC = (LOG_TAG + ".checkRemoconMode");
		AppLogger.debugIfLoggable(LOG_TAG, LOG_FUNC);

		// Control mode needs Wi-Fi: if the phone is already on the camera network the remote
		// opens; otherwise the camera is asked over BLE to bring Wi-Fi up. Every other mode goes,
		// after 500 ms, to stopWifiWithBle, which opens the remote in BLE release mode.
		if (remoconMode.equals("control"))
		{
			if (getApp().getWifiHelper().isCameraConnected())
			{
				updateLoadDialogMessage(getResources().getString(R.string.RemoconConnectingMessage));
				openRemoconActivity();
				return;
			}
			else
			{
				// 接続完了メッセージを表示
				updateLoadDialogMessage(getResources().getString(R.string.Msg_BLE_ConnectOk));
				startWifiWithBle();
			}
		}
		else
		{
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					stopWifiWithBle();
				}
			}, 500);
		}
	}

	/**
	 * WiFi接続
	 */
	private void startWifiConnection()
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi");

		// コネクションの破棄
		if (wifiConnectHelper!=null)
		{
			// Any earlier connector is stopped and released first, so only one attempt is ever
			// running.
			wifiConnectHelper.stop();
			wifiConnectHelper.release();
			wifiConnectHelper = null;
		}

		// WiFi接続
		wifiConnectHelper = new WifiConnector(getApplicationContext(), getApp(), 180000L);
		wifiConnectHelper.setForceConnect(true);
		wifiConnectHelper.setListener(new WifiConnector.WifiConnectListener()
		{
			@Override
			public void onConnectCameraAP()
			{
				AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi connectHelper onConnectCameraAP");
				// Each callback clears connecting and tears down the connector and timer before
				// acting, so a later pause or resume no longer treats the screen as mid-connect.
				connecting = false;
				cleanupConnections();

				// 画面遷移
				openRemoconActivity();
			}

			@Override
			public void onAccessDeniedAP(String ssid, int type)
			{
				AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi connectHelper onAccessDeniedAP");
				connecting = false;
				cleanupConnections();
				showAccessDeniedDialog();
			}

			@Override
			public void onConnectionFailed(int reason)
			{
				AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi connectHelper onConnectionFailed");
				connecting = false;
				cleanupConnections();
				// Reason -2 shows the cancelled dialog, whose button finishes the activity; every
				// other reason shows the generic failure.
				if (-2==reason)
				{
					// キャンセルの表示
					hideLoadDialog();
					Utilities.showConnectCancelledDialog(RemoconConnectActivity.this, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
				}
				else
				{
					showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed));
				}
			}

			@Override
			public void onConnectTimeout()
			{
				AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi connectHelper onConnectTimeout");
				connecting = false;
				cleanupConnections();
				showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed));
			}

			@Override
			public void onChangeWifi(boolean connected)
			{
				AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWiFi connectHelper onChangeWifi");
			}
		});
		wifiConnectHelper.start();

		// WiFi情報の取得
		SettingsStore settings = getApp().getSettings();
		// The stored networkId is used only when no camera SSID is saved; with an SSID the full
		// credentials are copied and networkId is set to -1.
		wifiConfig.networkId = settings.getInt("num.wifiNetId");
		// 対カメラ必須
		String ssid = settings.getString("str.wifi.camera.ssid");
		String password = settings.getString("str.wifi.camera.password");
		int securityType = settings.getInt("str.wifi.Security.Type");
		if (null != ssid && !ssid.isEmpty())
		{
			// カメラと繋がる最低限の情報が登録されている場合、NetIDを無効
			wifiConfig.bleName = settings.getString("str.bleName");
			wifiConfig.blePassword = settings.getString("str.blePass");

			wifiConfig.ssid = ssid;
			wifiConfig.password = password;
			wifiConfig.securityType = securityType;
			wifiConfig.networkId = -1;
		}

		updateLoadDialogMessage(getResources().getString(R.string.RemoconConnectingMessage));

		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG +".connectWiFi WiFi接続開始");

		// There are three paths. Manual connect hands the flow to startManualWifiConnect with
		// retry and pairing-dialog callbacks. If automatic connect is not possible, the user is
		// sent to the Wi-Fi panel. Otherwise the connector connects directly.
		if(getApp().getSettings().getBoolean("is.wifiManualConnect")) {
			// 手動接続
			final RemoconConnectActivity activity = this;

			startManualWifiConnect(
					// 接続リトライ
					() -> activity.retryConnectWifi(),
					// ペアリング確認の表示
					() -> activity.showPairingConfirmDialog(),
					() -> activity.showPairingRetryDialog()
			);
		}
		else if(!canAutoConnectWifi())
		{
			// 自動接続できない場合はWiFi設定へ
			retryCount = 0;
			showConfirmDialog( R.string.WifiSetting, R.string.move_wifi_setting,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							connectWifiApi29();
						}
					}
			);
		}
		else {
			connecting = true;
			// A negative return means no attempt started, so no timer is scheduled.
			if( wifiConnectHelper.connect(wifiConfig, true) < 0) {
				// 接続に失敗しました
				showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed_Wl));
			}
			else {
				if (null != bleTimeout)
				{
					bleTimeout.cancel();
					bleTimeout = null;
				}

				// Does the same as BleConnectTimeout: if no connector callback arrives within
				// 180000 ms, which is three minutes and matches the connector's own limit, the
				// attempt is torn down and reported as failed.
				bleTimeout = new PeriodicTimer(){
					@Override
					protected void onFire()
					{
						AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".initBle connet timeout");
						bleTimeout = null;
						cleanupConnections();
						showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed));
					}
				};
				bleTimeout.scheduleOnce(180000);	// 最大3分待つ
			}
		}
	}

	/**
	 * WiFi設定画面からの接続
	 */
	private void connectWifiApi29()
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".connectWifi29");
		// Setting both flags before openWifiPanel keeps onPause from tearing down the connector
		// and makes the next onResume run checkConnectWifi.
		openingSettings = true;
		pairingInProgress = true;
		getApp().setWifiSettingMode(true);
		openWifiPanel();
	}

	private boolean isLocationEnabled() {
		LocationManager locationManager =
				(LocationManager)(getSystemService(Context.LOCATION_SERVICE));
		// The network provider is checked only when GPS is off; either one being enabled is
		// enough.
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if( !gps_enabled ) {
			gps_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		return gps_enabled;
	}

	/**
	 * ペアリング時のWiFi再接続
	 */
	private void retryConnectWifi() {
		// Switches from the settings flow to the connecting flow, so the resume that follows only
		// resets connecting.
		pairingInProgress = false;
		connecting = true;
		if( wifiConnectHelper.connect(wifiConfig, true) < 0) {
			// 接続に失敗しました
			showErrorDialog(getResources().getString(R.string.Msg_ConnectFailed_Wl));
		}
		else {
			if (null != bleTimeout)
			{
				bleTimeout.cancel();
				bleTimeout = null;
			}
			// Any earlier timer was cancelled above, so at most one three-minute timeout is
			// pending.
			bleTimeout = new BleConnectTimeout(this);
			bleTimeout.scheduleOnce(180000);
		}
	}

	/**
	 * ペアリング確認.
	 */
	private void showPairingConfirmDialog()
	{
		// Shows the paired camera SSID in the message; the confirm and retry dialogs differ only
		// in their listener class.
		showMessageDialog(getResources().getString(R.string.SettingView_Connect_Assist_Notice_5_28_pairing_confirm,
						getApp().getSettings().getString( "str.PairingCameraSsid")),
				new PairingConfirmListener(this));
	}

	/**
	 * 接続再試行ダイアログ
	 */
	private void showPairingRetryDialog()
	{
		showMessageDialog(getResources().getString(R.string.SettingView_Connect_Assist_Notice_5_28_pairing_confirm,
						getApp().getSettings().getString( "str.PairingCameraSsid")),
				new PairingRetryListener(this));
	}

	/**
	 * 終了処理と共に結果を返す処理
	 * @param result
	 */
	private void finishWithResult(ActivityResult result) {
		setResult(result.getResultCode(), result.getData());
		finish();
	}

	/**
	 * ローディングダイアログの変更
	 *
	 * @param message
	 */
	private void updateLoadDialogMessage(final String message)
	{
		// Runs 300 ms later on the handler of the calling thread; if no spinner is registered
		// under fragmentTag by then, the message is dropped.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// フラグメントの取得
					FragmentManager supportManger = getSupportFragmentManager();
					Fragment oldFragment = supportManger.findFragmentByTag(fragmentTag);
					if (null != oldFragment && oldFragment instanceof ProgressDialogFragment)
					{
						// ダイアログメッセージの変更
						((ProgressDialogFragment)oldFragment).setMessage(message);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 300);
	}

	/**
	 * 常時ONの設定
	 * @param isOn
	 */
	private void setKeepScreenOn(boolean isOn) {
        // The keep-screen-on flag is set before a BLE or Wi-Fi connect starts and cleared in
        // onPause.
        Window w = super.getWindow();
		if (isOn) {
			w.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLogger.info( LOG_TAG, "スリープモードにさせないように変更しました。");
		}
		else {
			w.clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLogger.info( LOG_TAG, "スリープモードにさせないのを解除しました。");
		}
	}

	/**
	 * WiFi接続拒否のダイアログを出す.
	 */
	private void showAccessDeniedDialog()
	{
		// Any dialog already showing is replaced. The OK button sets openingSettings but not
		// pairingInProgress, so the pause that follows runs the full teardown in onPause.
		Handler handler = new Handler( Looper.getMainLooper());
		handler.post( new Runnable()
		{
			@Override
			public void run()
			{
				String ssid = getApp().getSettings().getString( "str.wifi.camera.ssid");
				Object[] args = { ssid};

				AlertDialog.Builder builder = new AlertDialog.Builder( RemoconConnectActivity.this);
				builder.setTitle( null);
				String msg = getResources().getString( R.string.Msg_WifiSetting, args);
				builder.setPositiveButton( R.string.billing_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which)
					{
						openingSettings = true;
						Utilities.openWifiSettings( RemoconConnectActivity.this);
					}
				});
				builder.setMessage( msg);
				builder.setCancelable( false);
				if( dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}
				dialog = builder.create();
				dialog.setOnShowListener( new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow( DialogInterface dialog)
					{
						Utilities.applyDialogStyle(RemoconConnectActivity.this.dialog);
					}
				});
				dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss( DialogInterface dialog)
					{
						// Clearing the field on dismiss lets showErrorDialog show its dialog
						// later.
						RemoconConnectActivity.this.dialog = null;
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * 終了ダイアログを出す.
	 */
	private void showFinishDialog()
	{
		// Does nothing once finishing; otherwise it replaces any showing dialog and hides the
		// spinner before showing a message whose only button finishes the activity.
		if( isFinishing())
		{
			return;
		}
		if( dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
		hideLoadDialog();
		AlertDialog.Builder builder = new AlertDialog.Builder( this);
		builder.setTitle( null);
		builder.setMessage( R.string.Msg_PairingWillLock2);
		builder.setCancelable( false);
		builder.setPositiveButton( R.string.Btn_Close, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which)
			{
				finish();
			}
		});
		dialog = builder.create();
		dialog.setOnDismissListener( new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss( DialogInterface dialog)
			{
				RemoconConnectActivity.this.dialog = null;
			}
		});
		dialog.setOnShowListener( new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow( DialogInterface dialog)
			{
				Utilities.applyDialogStyle(RemoconConnectActivity.this.dialog);
			}
		});
		dialog.show();
	}

	/**
	 * エラーメッセージを表示します.
	 *
	 * @param message エラー表示メッセージ
	 */
	final void showErrorDialog(final String message)
	{
		// 既に終了している場合は何もしない
		if( isFinishing())
		{
			return;
		}
		// If another dialog is already showing, this message is not shown, so the earlier dialog
		// stays.
		if( dialog != null && dialog.isShowing())
		{
			return;
		}
		hideLoadDialog();
		// The error dialog is built 300 ms later, and its Close button always finishes the
		// activity.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( RemoconConnectActivity.this);
				builder.setTitle( null);
				builder.setMessage( message);
				builder.setCancelable( false);
				builder.setPositiveButton( R.string.Btn_Close, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which)
					{
						finish();
					}
				});
				dialog = builder.create();
				dialog.setOnShowListener( new DialogInterface.OnShowListener()
				{
					@Override
					public void onShow( DialogInterface dialog)
					{
						Utilities.applyDialogStyle(RemoconConnectActivity.this.dialog);
					}
				});
				dialog.show();
			}
		}, 300);
	}

	/**
	 * リモコン画面を開く
	 */
	private void openRemoconActivity()
	{
		startRemoconActivity( false);
	}

	/**
	 * リモコン画面生成
	 */
	private void startRemoconActivity( boolean isBleRelease)
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".showRemoconActivity");
		hideLoadDialog();
		// If the activity is finishing or the app has terminated, the activity ends with result
		// code 2 instead of launching the remote.
		if (!isFinishing() && !getApp().isTerminated())
		{
			Intent intentMain = new Intent( this, RemoconActivity.class);
			intentMain.putExtra( "Intent:RemoconMode", remoconMode);
			// The isBleRelease value passed to the remote is true only when the call comes from
			// stopWifiWithBle.
			intentMain.putExtra( "Intent:BleRelease", isBleRelease);
			// 結果を返す
			getActivityLauncher(1).launch( intentMain);
		}
		else
		{
			AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".showRemoconActivity 既に終了している");
			setResult(2);
			finish();
		}
	}

	/**
	 * BLE経由でWi-Fi接続
	 */
	private void startWifiWithBle()
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".startWifiWithBle");

		// The BLE Wi-Fi request with value 2 runs on a new single-thread executor; after that call
		// returns, startWifiConnection is posted to the main looper 5 s later and skipped if the
		// activity is finishing.
		ExecutorService initExecuter = Executors.newSingleThreadExecutor();
		initExecuter.execute(new Runnable() {
			@Override
			public void run()
			{
				cameraManager.getController().sendWifiRequest(2, 10000);
				
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						if(isFinishing()) {
							return;
						}
						// 5秒後接続
						startWifiConnection();
					}
				}, 5000);
			}
		});
	}

	private void stopWifiWithBle()
	{
		AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".stopWifiWithBle");

		ExecutorService initExecuter = Executors.newSingleThreadExecutor();
		initExecuter.execute(new Runnable() {
			@Override
			public void run()
			{
				// On the worker thread, the phone leaves its current Wi-Fi network, request 1 is
				// sent over BLE, and the remote is launched with isBleRelease true.
				getApp().getWifiHelper().disconnect();
				cameraManager.getController().sendWifiRequest(1, 10000);
				startRemoconActivity(true);
			}
		});
	}

	/**
	 * コネクションの破棄
	 */
	final void cleanupConnections()
	{
		// タイマキャンセル
		if (null != bleTimeout)
		{
			bleTimeout.cancel();
			bleTimeout = null;
		}

		// コネクションの破棄
		if (wifiConnectHelper!=null)
		{
			wifiConnectHelper.stop();
			wifiConnectHelper.release();
			wifiConnectHelper = null;
		}
	}

	/**
	 * ローディングダイアログ非表示
	 */
	public void hideLoadDialog()
	{
		String LOG_FUNC = (LOG_TAG + ".hideLoadDialog");
		AppLogger.debugIfLoggable(LOG_TAG, LOG_FUNC);

		// Dismissal runs 500 ms later on the main looper and is skipped once the activity is
		// finishing or the app has terminated.
		new Handler( Looper.getMainLooper()).postDelayed( new Runnable()
		{
			@Override
			public void run()
			{
				if(isFinishing() || getApp().isTerminated()) {
					AppLogger.debugIfLoggable(LOG_TAG, LOG_TAG + ".hideLoadDialog return");
					return;
				}
				try
				{
					FragmentManager supportManger = getSupportFragmentManager();
					Fragment oldFragment = supportManger.findFragmentByTag(fragmentTag);
					if (null != oldFragment && oldFragment instanceof ProgressDialogFragment )
					{
						((ProgressDialogFragment) oldFragment).dismiss();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 500 );
	}

	/**
	 * ローディングダイアログの表示
	 */
	public void showLoadDialog()
	{
		if (isFinishing()) {
			return;
		}

		String LOG_FUNC = (LOG_TAG + ".showLoadDialog");
		AppLogger.debugIfLoggable(LOG_TAG, LOG_FUNC);

		FragmentManager supportManger = getSupportFragmentManager();
		Fragment oldFragment = supportManger.findFragmentByTag(fragmentTag);
		// A spinner is created only if none is registered under fragmentTag, so repeated calls
		// keep a single dialog; it uses progListener, whose action type 1 ends the screen.
		if (null == oldFragment || !(oldFragment instanceof ProgressDialogFragment ))
		{
			ProgressDialogFragment proDialog =
					ProgressDialogFragment.createSpinner(
							"", true, true, this.progListener);
			proDialog.show( getSupportFragmentManager(), fragmentTag);
		}
	}
}
