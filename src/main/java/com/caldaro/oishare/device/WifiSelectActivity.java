/*
 * Lists nearby Wi-Fi networks, lets the user pick one and enter its password, then drives a
 * WifiConnector to join it, opening ConnectCompleteActivity when the phone ends up on the chosen
 * SSID. A background scan thread gathers scan results, and WifiHandler posts a rebuild of the list
 * onto the main thread. That rebuild and the row click both hold scanLock. Connection outcomes
 * arrive through connectCallback, backed by a 120 s handler timeout. Networks whose security type
 * is not allowed skip password entry and go to the system Wi-Fi panel, after which onResume polls
 * with checkConnectWifi. Scanning starts only once location is enabled.
 */
package com.caldaro.oishare.device;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.util.AppLogger;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;
import app.wifi.WifiSwitcher;
import app.ble.control.BleController;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.R;
import com.caldaro.oishare.QrCodeParser.QrInfo;
import com.caldaro.oishare.service.DeviceLogServiceConnector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.garvefen.olypare.async.RunnableAsyncTask;

/**
 * WiFi選択画面
 *
 */
public class WifiSelectActivity extends BaseFragmentActivity {

	private static final String TAG = "WifiSelectActivity";

	/**
	 * Result code passed back to the caller when pairing is interrupted; onActivityResult also
	 * watches for it from child activities and forwards it.
	 */
	private final static int RESULT_WIFI_CONNECT_FAILED = 2;

	private final static int REQ_CONNECT_COMPLETE = 1;
	private final static int REQ_CHECK_LOCATION_SETTING = 5;

	//メンバ変数
	private WifiManager wifiManager = null;                 // WiFiマネージャ
	private ListView wifiListView = null;                   // リストビュー
	private AlertDialog passwordDialog = null;             // WiFiパスワード入力ダイアログ
	private LinearLayout progressLayout = null;             // プログレス表示画面
	private ArrayList wifiItems = null;                     // リスト項目

	/**
	 * Maps each SSID to the capabilities string of its latest scan result. The scan loop fills it
	 * and getSecurityTypeOf reads it; entries are only overwritten, never removed.
	 */
	private Map securityByScanResult = new HashMap();

	// WiFiリスト表示制御用
	private Thread scanThread = null;
	private WifiHandler wifiHandler = null;
	/**
	 * Checked by the scan loop and the posted list rebuild between steps, so clearing it in
	 * stopScan ends both at the next check.
	 */
	private boolean scanning = true;
	/**
	 * Held by the main-thread list rebuild and by the row click, so a click never reads the
	 * adapter while wifiItems is being refilled.
	 */
	private Object scanLock = new Object();

	// WiFi接続先情報保持用
	private String selectedSsid = null;                     // SSID
	private String wifiPassword = null;                     // パスワード

	private RunnableAsyncTask pendingTask = null;
	private long startTime = 0;
	private boolean pairingFlag = false;                    // ペアリングフラグ

	/**
	 * Set when the retry dialog sends the user to system Wi-Fi settings; the next full onResume
	 * consumes it by calling resumeConnectionCheck.
	 */
	private boolean retryOnResume = false;
	/**
	 * Chosen in onCreate from the isBleConnected extra and shown by showConnectErrorDialog.
	 */
	private int messageResId = 0;
	private AlertDialog retryDialog = null;

	private boolean bleConnected = false;

	/**
	 * Message id of the outer connection timeout that connectWifi posts and WifiHandler handles.
	 */
	private static final int HANDLE_CONNECT_TIMEOUT = 10;

	private WifiConnector wifiConnector = null;
	/**
	 * True from connectWifi's connect call until a connector callback or the handler timeout
	 * clears it. While set, the password dialog's Connect button does nothing, and onResume
	 * re-shows the progress overlay.
	 */
	private boolean connecting = false;
	/**
	 * Counts the one-second waits in checkConnectWifi; reset to 0 only when the
	 * unsupported-security prompt is shown.
	 */
	private int connectAttempts = 0;

	/**
	 * Set just before the system Wi-Fi panel opens. While set, onPause skips its teardown and the
	 * next onResume runs checkConnectWifi once.
	 */
	private boolean connectAfterPrompt = false;

	/**
	 * Reused and overwritten by every checkConnectWifi call.
	 */
	private QrInfo connectParams = new QrInfo();

	/**{@inheritDoc}*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(AppLogger.isDebugLoggable()){AppLogger.debug(TAG, "WifiSelectActivity.onCreate");}

		setContentView(R.layout.activity_wifi_select);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.wifi_password_setting);
		actionBar.setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		// The extra picks both the warning text and bleConnected. bleConnected later decides
		// whether confirming a password connects at once or may first ask about unpairing.
		boolean isBleConnected = intent.getBooleanExtra("isBleConnected",false);
		if(isBleConnected) {
			messageResId = R.string.warn_connect_wifi_wifi_and_app;
			bleConnected = true;
		} else {
			messageResId = R.string.warn_connect_wifi_wifi_only;
			bleConnected = false;
		}

		wifiItems = new ArrayList();
		wifiHandler = new WifiHandler(this);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		wifiListView = (ListView)findViewById(R.id.list_wifi);
		wifiListView.setOnItemClickListener(itemClickListener);

		progressLayout = (LinearLayout)findViewById(R.id.layout_progress);
		TextView progressText = (TextView)progressLayout.findViewById(R.id.progress_message);
		progressText.setText(R.string.progress_message_connect_wifi);
		progressLayout.setVisibility(View.GONE);
		// Returning true consumes every touch, so the visible overlay blocks taps on the list
		// beneath it while a connection runs.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**{@inheritDoc}*/
	@Override
	protected void onDestroy() {

		AppLogger.debugIfLoggable(TAG, TAG + ".onDestroy");
		super.onDestroy();
	}

	/**{@inheritDoc}*/
	@Override
	protected void onResume() {
		// With the base-class autoReleaseSkip flag set, the location check and scan restart are
		// skipped. Only the progress overlay and the pending post-prompt check are restored.
		if(autoReleaseSkip) { // Startup defense for auto-release monitor, etc.
			super.onResume();
			if(connecting) {
				View progressView = progressLayout;
				if(progressView != null){
					progressView.setVisibility(View.VISIBLE);
				}
			}

			if(connectAfterPrompt){
				connectAfterPrompt = false;
				// The overlay must be visible before checkConnectWifi, which may keep polling for
				// up to about eleven seconds.
				progressLayout.setVisibility(View.VISIBLE);
				checkConnectWifi();
			}
			return;
		}

		super.onResume();

		// Scanning waits for location to be enabled. Otherwise the settings request's result in
		// onActivityResult either starts the scan or finishes the activity.
		if(!BleController.isGpsEnabled(getApplicationContext())) {
			requestLocationSettings();
		} else {
			// WiFiスキャンスタート
			startScan();

			if(retryOnResume) {
				resumeConnectionCheck();
			}
		}
	}

	/**{@inheritDoc}*/
	@Override
	protected void onPause() {
		super.onPause();
		// When connectAfterPrompt is set, the pause comes from opening the Wi-Fi panel, so the
		// scan thread, connector and overlay are all kept.
		if(autoReleaseSkip || connectAfterPrompt) // Startup defense for auto-release monitor, etc.
			return;
		// The timeout is removed first so it cannot fire a failure dialog while the activity is in
		// the background.
		wifiHandler.removeMessages(HANDLE_CONNECT_TIMEOUT);
		// Joins the scan thread on the main thread, which can block for one 100 ms sleep plus any
		// Wi-Fi call in flight.
		stopScan();

		if(pendingTask != null) {
			pendingTask.cancel(true);
		}

		// パスワード入力中であればキャンセル
		if(passwordDialog != null && passwordDialog.isShowing()) {
			passwordDialog.dismiss();
			passwordDialog = null;
		}

		// プログレス表示解除
		progressLayout.setVisibility(View.GONE);

		getOiShareApplication().getHttpClient().cancelRequests();

		if (retryDialog != null && retryDialog.isShowing()) {
			retryDialog.dismiss();
			retryDialog = null;
		}

		if(wifiConnector != null){
			wifiConnector.cancel();
			wifiConnector.release();
			wifiConnector = null;
		}
		// All connection state is dropped here, so a return to this screen starts from the list
		// again.
		connecting = false;
	}

	/**{@inheritDoc}*/
	@Override
	public void onBackPressed() {
		// Cancellation is reported as RESULT_OK with a "Cancel" extra; the caller tells outcomes
		// apart by the extra, not by the result code.
		Intent intent = new Intent();
		intent.putExtra("IntentDataWiFiSettingState","Cancel");
		setResult(RESULT_OK , intent);
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
			intent.putExtra("IntentDataWiFiSettingState", "Cancel");
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Clears the base-class flag that was set before a child activity or the Wi-Fi settings
		// were launched.
		pendingTransition = false;
		if(requestCode == REQ_CHECK_LOCATION_SETTING) {
			if(resultCode == RESULT_OK) {
				startScan();
			} else {
				finish();
			}
		} else if (RESULT_WIFI_CONNECT_FAILED == resultCode) {
			// Return operation when pairing is interrupted
			this.setResult(RESULT_WIFI_CONNECT_FAILED);
			finish();
		}
	}

	/**
	 * Shared failure path, reached from the handler timeout, the connector's timeout, connection
	 * failures other than -2, and checkConnectWifi after too many waits. It releases the connector
	 * but leaves connecting and the pending timeout message untouched.
	 */
	private void onConnectTimeout() {
		String logMessage = TAG + ".connetcTimeout";
		AppLogger.debugIfLoggable(TAG, "" + logMessage);
		if(wifiConnector != null){
			wifiConnector.cancel();
			wifiConnector.release();
			wifiConnector = null;
		}

		showConnectFailedDialog();
	}

	//============================================================================
	private WifiConnector.WifiConnectListener connectCallback = new WifiConnector.WifiConnectListener() {
		@Override
		public void onConnectTimeout() {
			String logMessage = TAG + ".connectWiFi connectHelper onConnectTimeout";
			AppLogger.debugIfLoggable(TAG, logMessage);
			connecting = false;
			wifiHandler.removeMessages(HANDLE_CONNECT_TIMEOUT);
			WifiSelectActivity.this.onConnectTimeout();
		}

		@Override
		public void onConnectCameraAP() {
			String logMessage = TAG + ".connectWiFi connectHelper onConnectCameraAP";
			AppLogger.debugIfLoggable(TAG, logMessage);
			connecting = false;
			wifiHandler.removeMessages(HANDLE_CONNECT_TIMEOUT);
			if(wifiConnector != null){
				wifiConnector.cancel();
				wifiConnector.release();
				wifiConnector = null;
			}

			WifiSwitcher wifiSwitcher = getOiShareApplication().getWifiSwitcher();
			int preNetworkId = wifiSwitcher.getConnectedNetworkId();
			String ssid = wifiSwitcher.getConnectedSsid();
			// Success is judged by comparing the SSID the phone is now on with selectedSsid, not
			// by the callback alone.
			boolean pairingSuccess = (ssid != null && ssid.equals(selectedSsid));
			if(pairingSuccess) {
				// Credentials are stored only when one-time Wi-Fi is off and the SSID contains
				// "-P-". For example, "CAM-P-01" is saved with the network id in use right now,
				// the typed password and its security type.
				if(!wifiSwitcher.isWifiOnetimeEnabled() && ssid.contains("-P-")){
					SettingsStore settingsStore =  getOiShareApplication().getPreferences();
					String cameraName = wifiSwitcher.getDeviceName();
					settingsStore.putInt("num.wifiNetId", preNetworkId);
					settingsStore.putString("str.wifi.camera.ssid", selectedSsid);
					settingsStore.putString("str.wifi.camera.password", wifiPassword);
					settingsStore.putInt("str.wifi.Security.Type", getSecurityType());
					settingsStore.putString("str.PairingCameraSsid", selectedSsid);
					settingsStore.putString("str.PairingCameraName", cameraName);
				}
				openConnectComplete();
			} else {
				showConnectFailedDialog();
			}
		}

		@Override
		public void onChangeWifi(boolean connected) {
			// Only logs; connectivity changes alone do not alter this screen's state.
			String logMessage = TAG + ".connectWiFi connectHelper onChangeWifi";
			AppLogger.debugIfLoggable(TAG, logMessage);
		}

		@Override
		public void onAccessDeniedAP(String ssid, int errorType) {
			String logMessage = TAG + ".connectWiFi connectHelper onAccessDeniedAP";
			AppLogger.debugIfLoggable(TAG, logMessage);
			connecting = false;
			wifiHandler.removeMessages(HANDLE_CONNECT_TIMEOUT);
			if(wifiConnector != null){
				wifiConnector.cancel();
				wifiConnector.release();
				wifiConnector = null;
			}

			showRetryDialog();
		}

		@Override
		public void onConnectionFailed(int accessType) {
			String logMessage = TAG + ".connectWiFi connectHelper onConnectionFailed";
			AppLogger.debugIfLoggable(TAG, logMessage);
			connecting = false;
			wifiHandler.removeMessages(HANDLE_CONNECT_TIMEOUT);
			// Access type -2 shows the generic confirm dialog and releases the connector. Every
			// other value takes the timeout path, which shows the failure dialog.
			if(-2 == accessType){
				Utilities.showConfirmDialog(WifiSelectActivity.this, null);
				if(wifiConnector != null){
					wifiConnector.cancel();
					wifiConnector.release();
					wifiConnector = null;
				}
			} else {
				WifiSelectActivity.this.onConnectTimeout();
			}
		}
	};

	/**
	 * Runs after returning from Wi-Fi settings. If the phone is already on the selected SSID, the
	 * retry dialog appears again; otherwise connectWifi retries with the stored password.
	 */
	private void resumeConnectionCheck() {
		retryOnResume = false;
		String ssid = getOiShareApplication().getWifiSwitcher().getConnectedSsid();
		if(ssid != null && selectedSsid != null && selectedSsid.equals(ssid)){
			showRetryDialog();
		} else {
			connectWifi();
		}
	}


	private void checkConnectWifi() {
		AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi");
		OIShareApplication oishareapplication = getOiShareApplication();
		oishareapplication.setCameraSendFlag(false);
		// connectAttempts rises once per one-second wait. After 11 waits with no Wi-Fi, 10 < 11
		// holds and the failure path runs.
		if(10 < connectAttempts){
			onConnectTimeout();
			return;
		}

		//if wifi not connected then retry 1sec
		if(!oishareapplication.getWifiSwitcher().isWifiConnectedAny()){
			connectAttempts++;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					checkConnectWifi();
				}
			}, 1000);
			return;
		}

		// This path skips password entry, so wifiPassword may still be null or hold an earlier
		// entry.
		connectParams.ssid = selectedSsid;
		connectParams.password = wifiPassword;
		connectParams.networkId = -1;
		connectParams.securityType = getSecurityType();
		// Keeps any connector that survived the pause and calls reconnect rather than connect. It
		// does not set connecting or post the 120 s message, so only the connector's own 60 s
		// limit applies.
		if(wifiConnector == null) {
			wifiConnector = new WifiConnector(getApplicationContext(), getOiShareApplication(), (60) * 1000/*conne timeout*/);
			wifiConnector.setForceConnect(true);
			wifiConnector.setListener(connectCallback);
		}
		wifiConnector.reconnect(connectParams);
	}

	private void connectWifiAfterPrompt() {
		AppLogger.debugIfLoggable(TAG, TAG + ".connectWifi29");
		connectAfterPrompt = true;
		// Set before leaving for the Wi-Fi panel; checkConnectWifi clears it again on return.
		getOiShareApplication().setCameraSendFlag(true);
		startWifiConnection();
	}

	/** Opens the system Wi-Fi panel, where the user joins the network; onResume then checks the connection. */
	private void startWifiConnection() {
		openWifiSettings();
	}

	/**
	 * The password dialog is dismissed but its reference kept, and the list is scrolled to the top
	 * before the complete screen opens.
	 */
	private void openConnectComplete() {
		if(passwordDialog != null){
			passwordDialog.dismiss();
		}
		progressLayout.setVisibility(View.GONE);
		if(wifiListView != null && 0 < wifiListView.getChildCount()){
			wifiListView.setSelection(0);
		}
		// Cleared again in onActivityResult once ConnectCompleteActivity returns under
		// REQ_CONNECT_COMPLETE.
		pendingTransition = true;
		Intent intent = new Intent(this, ConnectCompleteActivity.class);
		startActivityForResult(intent, REQ_CONNECT_COMPLETE);
	}

	private void connectWifi(){
		// Refuses to connect while a camera connection already exists, showing the BLE-dependent
		// warning chosen in onCreate.
		if(Utilities.isCameraConnected(getOiShareApplication())) {
			showConnectErrorDialog();
			return;
		}

		progressLayout.setVisibility(View.VISIBLE);

		getOiShareApplication().getWifiSwitcher();

		// Any earlier connector is cancelled and released so only one instance ever reports to
		// connectCallback.
		if(wifiConnector != null){
			wifiConnector.cancel();
			wifiConnector.release();
			wifiConnector = null;
		}

		wifiConnector = new WifiConnector(getApplicationContext(), getOiShareApplication(), (60) * 1000/*conne timeout*/);
		wifiConnector.setForceConnect(true);
		wifiConnector.setListener(connectCallback);

		// prepare is called before connect on every fresh connector in this path.
		wifiConnector.prepare();

		QrInfo qrInfo = new QrInfo();
		qrInfo.ssid = selectedSsid;
		qrInfo.password = wifiPassword;
		qrInfo.networkId = -1;
		qrInfo.securityType = getSecurityType();

		AppLogger.debugIfLoggable(TAG,TAG + ".connectWiFi WiFi接続開始");
		connecting = true;
		wifiConnector.connect(qrInfo);

		// Outer guard at 120 s, twice the connector's 60 s limit, in case the connector never
		// calls back. Each callback removes it.
		wifiHandler.sendEmptyMessageDelayed(HANDLE_CONNECT_TIMEOUT, 120000L);

	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView adapterView, View view, int position, long row) {
			synchronized (scanLock) {
				HashMap item;
				Object object = adapterView.getAdapter().getItem(position);
				if (object != null && object instanceof HashMap) {
					item = (HashMap)object;
					String sub = (String) item.get("sub");
					String main = (String) item.get("main");
					// 接続済みのWiFiで、対応しているセキュリティ方式なら何もしない
					if (!Utilities.isEmpty(sub) && isWifiSecurityTypeAllowed(getSecurityTypeOf(main))) {
						return;
					}
					selectedSsid = main;
					if( !Utilities.isEmpty(selectedSsid) ) {
						// Scanning stops so the list is not rebuilt while the user types;
						// cancelling the password dialog restarts it.
						stopScan();
						showPasswordDialog();
					}
				}
			}
		}
	};

	private int getSecurityType() {
		return getSecurityTypeOf(selectedSsid);
	}

	// スキャン結果のcapabilitiesからセキュリティ方式を判定
	private int getSecurityTypeOf(String ssid) {
		// Returns 2 only on API level 29 exactly, when the SSID's stored capabilities contain
		// "SAE". For example, "[WPA2-PSK-CCMP][SAE]" gives 2 on API 29 but 1 on API 30. A null or
		// unseen SSID gives 1.
		if(ssid == null){
			return 1;
		}

		String capabilities = (String)securityByScanResult.get(ssid);

		if(Build.VERSION_CODES.Q == Build.VERSION.SDK_INT
				&& !Utilities.isEmpty(capabilities)
				&& capabilities.contains("SAE")){
			return 2;
		}else {
			return 1;
		}
	}

	/* WiFi接続警告ダイアログ表示
	 */
	private void showConnectErrorDialog() {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(messageResId);
		builder.setPositiveButton(R.string.btn_confirm_ok, null);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}

	/**
	 * ペアリング解除確認ダイアログ
	 */
	private void showBleLocationDialog(){
		// Up to two extra lines are appended: one when a BLE name is stored, and one when the
		// location service is running and the camera supports BLE location.
		String message = getResources().getString(R.string.alert_confirm_pairing);
		if(!Utilities.isEmpty(getOiShareApplication().getPreferences().getString("str.bleName"))){
			message += "\n" + getResources().getString(R.string.alert_disconnect_ble);
		}
		DeviceLogServiceConnector serviceManager = getOiShareApplication().getServiceManager();
		boolean isRunningBleLocation = serviceManager.isRunningLocation();
		boolean isCameraBleLocation = getOiShareApplication().getPreferences().getBoolean("is.CameraSupportBleLocation");
		if(isRunningBleLocation && isCameraBleLocation){
			message += "\n" + getResources().getString(R.string.alert_stop_ble_location);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.alert_pair_to_other_camera, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				OIShareApplication oi = getOiShareApplication();
				// Confirming clears the stored camera connection, stops the device log service if
				// it runs, and clears the firmware folder before connecting. Cancel changes
				// nothing.
				oi.getPreferences().clearCameraConnection();
				DeviceLogServiceConnector serviceManager = oi.getServiceManager();

				if (serviceManager.isRunningDeviceLogService()) {
					serviceManager.stopBleService(1);
				}

				getOiShareApplication().clearFirmDir();

				connectWifi();
			}
		});
		builder.setNegativeButton(R.string.btn_confirm_cancel, null);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}


	/**
	 * WiFi接続失敗ダイアログ表示
	 */
	private void showConnectFailedDialog(){

		// Skipped while finishing, since a timeout or callback can arrive after finish.
		if(isFinishing()){
			return;
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.btn_prepare_another_one_message,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Reopens the same password dialog instance. It was dismissed, not
						// cleared, on the connect path, so the user can retry with it.
						if(passwordDialog != null){
							passwordDialog.show();
						}
					}
				});
		builder.setMessage(R.string.warn_connect_wifi_failed);
		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);

		// プログレス表示解除
		progressLayout.setVisibility(View.GONE);
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}


	/**
	 * Only a failure is handled. A resolvable one offers the system location dialog, whose result
	 * comes back through onActivityResult as REQ_CHECK_LOCATION_SETTING.
	 */
	private void requestLocationSettings(){
		// 位置情報設定チェック
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
				.setAlwaysShow(true) // GPS設定ダイアログを強制表示。デフォルト:false
				.addLocationRequest(LocationRequest.create()
									.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY));

		// 設定チェック
		LocationServices.getSettingsClient(this).checkLocationSettings(builder.build())
				.addOnFailureListener(this, new OnFailureListener() {
			// ダイアログ表示
			@Override
			public void onFailure(Exception e) {
				// Other failure types show nothing.
				if (e instanceof ResolvableApiException) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						// OKボタンの処理
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ResolvableApiException error = (ResolvableApiException) e;
							try {
								// ダイアログ表示
								error.startResolutionForResult(WifiSelectActivity.this, REQ_CHECK_LOCATION_SETTING);
							} catch (IntentSender.SendIntentException e) {
								e.printStackTrace();
							}
						}
					};
					// The location prompt is stored in retryDialog and is not built while another
					// dialog held there is still showing, so the two never stack.
					if (!(retryDialog != null && retryDialog.isShowing())) {
						AlertDialog.Builder builder =
								new AlertDialog.Builder(WifiSelectActivity.this);
						builder.setTitle(null);
						builder.setMessage(getResources().getString(R.string.alert_location_disabled));
						builder.setCancelable(false);
						builder.setPositiveButton(getResources().getString(R.string.warn_open_gps_settings), listener);
						builder.setNegativeButton(R.string.btn_confirm_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Declining location closes the screen, since scanning cannot
								// start without it.
								finish();
							}
						});
						retryDialog = builder.create();
						retryDialog.setCanceledOnTouchOutside(false);
						retryDialog.show();
						Utilities.setDefaultDialogFontSize(retryDialog);
					}
				}
			}
		});

	}


	/**
	 * WiFi再接続時につかうダイアログ
	 */
	private void showRetryDialog() {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.wifi_password_setting,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Makes the next full onResume run resumeConnectionCheck after the user
						// returns from settings.
						retryOnResume = true;

						pendingTransition = true;
						Utilities.showWifiSettings(WifiSelectActivity.this);
					}
				});
		builder.setMessage(getResources().getString(R.string.warn_turn_on_wifi_by_yourself, selectedSsid));
		builder.setCancelable(false);
		// Any previous dialog held in retryDialog is dismissed so only one shows.
		if(retryDialog != null && retryDialog.isShowing())
			retryDialog.dismiss();
		retryDialog = builder.create();
		retryDialog.setCanceledOnTouchOutside(false);
		progressLayout.setVisibility(View.GONE);
		retryDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Utilities.setDefaultDialogFontSize(retryDialog);
			}
		});
		// Clearing the field on dismiss lets the location prompt and later retries see that no
		// dialog is showing.
		retryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				retryDialog = null;
			}
		});
		retryDialog.show();
	}

	/**
	 * PasswordDialog
	 */
	private void showPasswordDialog(){

		// When the security type is not allowed, password entry is skipped. The user is offered
		// the system Wi-Fi panel instead, and the attempt counter restarts from 0.
		if(!isWifiSecurityTypeAllowed(getSecurityType())){
			connectAttempts = 0;
			showChoiceDialog(R.string.redirect_to_wifi_setting
					,R.string.alert_confirm_reset_security_type,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connectWifiAfterPrompt();
				}
			});

			return;
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle(R.string.wifi_password_setting);
		builder.setMessage(getResources().getString(R.string.wifi_password_message, selectedSsid));
		final EditText input = new EditText(this);
		// Input is capped at 64 characters.
		input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		builder.setView(input);
		// A null listener here, replaced after show(), keeps the dialog open on click so the
		// handler decides when to dismiss it.
		builder.setPositiveButton(getResources().getString(R.string.btn_connect), null);

		builder.setNegativeButton(R.string.btn_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				passwordDialog.cancel();
			}
		});

		passwordDialog = builder.create();
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input, 0);
			}
		});

		// Only a cancel restarts scanning; the dismiss calls on the connect path do not, so the
		// list stays frozen during a connection.
		passwordDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				startScan();
			}
		});
		passwordDialog.show();
		Utilities.setDefaultDialogFontSize(passwordDialog);

		passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Ignores repeat taps while a connection is already running.
						if(connecting){
							return;
						}

						wifiPassword = input.getText().toString();
						// An empty password closes this dialog and shows a notice whose OK button
						// builds a fresh password dialog.
						if(Utilities.isEmpty(wifiPassword)){
							//Empty
							showReenterPasswordDialog();
							passwordDialog.dismiss();
							passwordDialog = null;
						} else {

							if(passwordDialog != null){
								passwordDialog.dismiss();
							}

							// Without BLE, the unpair confirmation appears first when a paired
							// camera SSID is stored and the chosen SSID lacks "-O-"; otherwise the
							// connection starts at once.
							if(bleConnected) {
								connectWifi();
							} else {
								String pairedSsid = getOiShareApplication().getPreferences().getString("str.PairingCameraSsid");
								if(Utilities.isEmpty(pairedSsid) || selectedSsid.contains("-O-")){

									connectWifi();

								}else {
									showBleLocationDialog();
								}
							}
						}
					}
				});
	}

	/**
	 * PasswordReEnter
	 */
	private void showReenterPasswordDialog(){
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		// Reuses the prompt text naming the SSID; OK opens a new password dialog rather than the
		// old one.
		String message = getResources().getString(R.string.wifi_password_message, selectedSsid);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.btn_confirm_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showPasswordDialog();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		Utilities.setDefaultDialogFontSize(dialog);
	}


	/*
	*WiFi待ち受け実行メソッド
	 */
	private void startScan(){
		// The flag is set before the check, so a thread that is still alive keeps looping. A new
		// thread starts only when none is alive, so two loops never run at once.
		scanning = true;
		if(scanThread == null || (scanThread != null && !scanThread.isAlive())) {
			scanThread = new Thread(scanRunnable);
			scanThread.start();
		}
	}

	/**
	 * WiFi待ち受け停止メソッド
	 */
	private void stopScan(){
		// Clears the flag, then waits for the thread to end; interrupts during the wait are
		// ignored.
		scanning = false;
		if(scanThread != null && scanThread.isAlive()) {
			try {
				scanThread.join();
			} catch (InterruptedException ie){
			}
		}
		scanThread = null;
	}

	/**
	 * WiFi待ち受けループ
	 */
	private Runnable scanRunnable = new Runnable() {
		@Override
		public void run() {
			// Each pass turns Wi-Fi on if needed, requests a scan, reads the results currently
			// available, posts a list rebuild, then waits about 20 s.
			while (scanning) {
				// WiFi ON
				if (!wifiManager.isWifiEnabled()) {
					wifiManager.setWifiEnabled(true);
				}

				if(!scanning){
					return;
				}

				// 周囲のWiFiネットワークをサーチ
				wifiManager.startScan();
				// startScan does not wait, so these results may come from an earlier scan.
				final List<ScanResult> results = wifiManager.getScanResults();

				if(!scanning){
					return;
				}

				// The list is rebuilt on the main thread through the handler because views may
				// only be touched there.
				wifiHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (scanLock) {
							// Scroll position and offset are saved here and restored after the new
							// adapter is set, so the list does not jump back to the top.
							int itemPosition = wifiListView.getFirstVisiblePosition();
							int itemOffset = wifiListView.getChildCount() > 0 ? wifiListView.getChildAt(0).getTop() : 0;

							WifiInfo wifiInfo = wifiManager.getConnectionInfo();
							String ssid = null;
							if(wifiInfo != null) {
								ssid = Utilities.stripSsidQuotes(wifiInfo.getSSID());
							}

							if(!scanning){
								return;
							}
							wifiItems.clear();
							for (ScanResult result : results) {
								if(!scanning){
									return;
								}
								if(!Utilities.isEmpty(result.SSID)){
									HashMap<String, String> item = new HashMap<>();
									item.put("main", result.SSID);
									securityByScanResult.put(result.SSID,result.capabilities);
									String subText= "";
									// The network the phone is on gets the access-point label and
									// is moved to the top of the list.
									if (!Utilities.isEmpty(ssid) && result.SSID.equals(ssid)) {
										subText = getResources().getString(R.string.access_point);
									}
									item.put("sub", subText);

									// Map equality compares both entries, so two scan results
									// named "Cam" with the same label give a single row.
									if(!wifiItems.contains(item)){
										if (!Utilities.isEmpty(subText)) {
											wifiItems.add(0, item);
										} else {
											wifiItems.add(item);
										}
									}
								}
							}
							SimpleAdapter listAdapter = new SimpleAdapter(WifiSelectActivity.this, wifiItems, R.layout.list_text_title_sub,
									new String[] {"main", "sub"}, new int[]{R.id.list_item_title, R.id.list_item_sub});
							wifiListView.setAdapter(listAdapter);
							wifiListView.setSelectionFromTop(itemPosition, itemOffset);
						}
					}
				});

				// WiFiの周囲スキャン間隔
				for(int i = 0; i < 200; i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					if(!scanning){
						return;
					}
				}
			}
		}
	};

	/**
	 * A static class holding only a weak reference, so queued messages do not keep a destroyed
	 * activity alive. A message is dropped if the activity has already been collected.
	 */
	static class WifiHandler extends Handler {
		WeakReference<WifiSelectActivity> activityRef;

		WifiHandler(WifiSelectActivity activity) {
			super();
			if(AppLogger.isDebugLoggable()){AppLogger.debug(TAG, "HomeActivity#HomeHander");}
			activityRef = new WeakReference<WifiSelectActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			WifiSelectActivity activity = activityRef.get();
			if(activity == null) {
				return;
			}

			switch (msg.what) {
				// The outer 120 s timeout clears connecting itself, because onConnectTimeout does
				// not.
				case HANDLE_CONNECT_TIMEOUT:
					activity.connecting = false;
					activity.onConnectTimeout();
					break;
				default:
					break;
			}

		}
	}
}
