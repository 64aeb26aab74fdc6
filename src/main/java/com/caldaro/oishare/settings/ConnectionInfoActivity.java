/*
 * Shows the paired camera's model name, Wi-Fi SSID and Bluetooth name, all read from the app's
 * SettingsStore, and hides each row whose stored value is empty. Tapping the info button opens a
 * confirmation dialog that cannot be cancelled. Pressing OK tears down the pairing: it disconnects
 * the BLE remote, removes the camera access point, clears the stored camera connection, stops the
 * device-log service if it is running and deletes three cached AGPS files. It then finishes the
 * screen. The infoDialog field is shared by the click listener and the dialog's dismiss listener,
 * so a second dialog is not built while one is showing.
 */
package com.caldaro.oishare.settings;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.util.SettingsStore;
import app.util.Utilities;
import app.util.AppLog;
import app.wifi.WifiSwitcher;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.R;
import com.caldaro.oishare.service.DeviceLogServiceConnector;

import java.io.File;

/**
 * 接続中カメラ情報表示画面
 */
public class ConnectionInfoActivity extends BaseFragmentActivity {

	/** ログ出力用 */
	private static final String TAG = ConnectionInfoActivity.class.getSimpleName();

	/** 切断確認ダイアログ */
	private AlertDialog infoDialog = null;
	private Button firstButton = null;
	private Button secondButton = null;
	private Button thirdButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppLog.isDebugLoggable()) AppLog.debug(TAG, "ConnectionInfoActivity.onCreate");

		setContentView(R.layout.activity_connection_info);

		// アクションバーの設定
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.WA_PREF_CONNECTING_INFO);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// 設定情報を読み込む
		SettingsStore pref = getOiShareApplication().getPreferences();
		// Quotes around the stored SSID are stripped before the emptiness check, so the check and
		// the display both work on the bare name.
		String ssid = Utilities.stripSsidQuotes(pref.getString("str.PairingCameraSsid"));
		String modelName = pref.getString("str.PairingCameraName");
		String bleName = pref.getString("str.bleName");

		// 各TextViewの表示内容を設定する

		TextView modelNameTextView = findViewById(R.id.tvInfoModel);
		TextView wifiSsidTextView = findViewById(R.id.tvInfoSsid);
		TextView bluetoothModelTextView = findViewById(R.id.tvInfoBluetoothName);

		TextView bluetoothIcon = findViewById(R.id.ic_bluetooth);

		// Each row uses GONE rather than INVISIBLE when its value is empty, so the layout
		// collapses instead of leaving a blank gap.
		if (Utilities.isEmpty(modelName)) {
			modelNameTextView.setVisibility(View.GONE);
		} else {
			modelNameTextView.setVisibility(View.VISIBLE);
			modelNameTextView.setText(modelName);
		}

		if (Utilities.isEmpty(ssid)) {
			wifiSsidTextView.setVisibility(View.GONE);
		} else {
			wifiSsidTextView.setVisibility(View.VISIBLE);
			wifiSsidTextView.setText(ssid);
		}

		// The Bluetooth icon is hidden and shown together with the name, so no icon appears when
		// no BLE name is stored.
		if (Utilities.isEmpty(bleName)) {
			bluetoothModelTextView.setVisibility(View.GONE);
			bluetoothIcon.setVisibility(View.GONE);
		} else {
			bluetoothModelTextView.setVisibility(View.VISIBLE);
			bluetoothModelTextView.setText(bleName);
			bluetoothIcon.setVisibility(View.VISIBLE);
		}

		// 切断ボタンの設定
		View infoButton = findViewById(R.id.ivInfo);
		infoButton.setOnClickListener(infoClickListener);

	}

	/**
	 * 切断ボタン押下時のリスナ。<br>
	 * 切断確認ダイアログを表示する。
	 */
	private View.OnClickListener infoClickListener = new View.OnClickListener() {
		// 切断ボタン押下時
		@Override
		public synchronized void onClick(View v) {
			// A new dialog is built only when none exists or the previous one is no longer
			// showing, so repeated taps do not stack dialogs. The method is also synchronized on
			// the listener object.
			if ((infoDialog == null) || (!infoDialog.isShowing())) {

				// 切断の旨を通知するダイアログ
				final String message = getResources().getString(R.string.WA02013);
				OIShareApplication app = getOiShareApplication();
				boolean isDeviceLogActive = app.getServiceManager().isDeviceLogActive();
				boolean isCameraSupportBleLocation = app.getPreferences().getBoolean("is.CameraSupportBleLocation");

				String messageExtra = "";

				// The extra line is added only when both flags are true. For example, an active
				// device log with a camera that lacks BLE location support shows only the base
				// message.
				if (isDeviceLogActive && isCameraSupportBleLocation) {
					messageExtra = "\n" + getResources().getString(R.string.WA02109);
				}

				AlertDialog.Builder alert = new AlertDialog.Builder(ConnectionInfoActivity.this);
				// Together with setCanceledOnTouchOutside(false) below, this leaves OK and Cancel
				// as the only ways to close the dialog.
				alert.setCancelable(false);
				alert.setMessage(message + messageExtra);
				alert.setPositiveButton(R.string.BT_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// APL連携解除を実行
						releaseSessionAndCache();

						// The screen closes after the release, so it no longer displays the
						// pairing data that was just cleared.
						finish();
					}
				});

				alert.setNegativeButton(R.string.BT_CANCEL, null);

				alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Clearing the reference on dismiss, from either button, lets the next tap
						// build a fresh dialog.
						infoDialog = null;
					}
				});
				infoDialog = alert.create();
				infoDialog.setCanceledOnTouchOutside(false);
				infoDialog.show();

				// フォントサイズを変更
				Utilities.setDefaultDialogFontSize(infoDialog);

			}
		}
	};

	/**
	 * APL連携解除
	 *
	 */
	private void releaseSessionAndCache() {

		// Teardown order is: BLE session, then the camera AP, then the stored connection data,
		// then the device-log service, then the cache files.
		OIShareApplication app = getOiShareApplication();
		SettingsStore pref = app.getPreferences();
		// The remote is null when no BLE session object exists, which is why disconnect is
		// guarded.
		BleConnectManager remote = getOiShareApplication().getRemoteControl();
		// セッション解除
		if (remote != null) {
			remote.disconnect();
		}

		// カメラAP登録削除
		WifiSwitcher switcher = app.getWifiSwitcher();
		switcher.removeCameraAp();

		// カメラAPの登録情報を削除
		pref.clearCameraConnection();
		// デバイスログ取得処理を停止
		DeviceLogServiceConnector connector = app.getServiceManager();
		// The stop call is made only while the service is running; the argument 1 is passed
		// through unchanged.
		if (connector.isRunningDeviceLogService()) {
			connector.stopBleService(1);
		}

		// AGPSデータの消す
		File agpsData00020000 = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00020000");
		// Each of the three AGPS cache files is deleted only if it exists. The boolean result of
		// delete() is ignored, so a failed deletion leaves the file in place without notice.
		if (agpsData00020000.exists()) {
			// キャッシュ内のGPS用ファイルを削除
			agpsData00020000.delete();
		}

		File agpsData00030000 = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00030000");
		if (agpsData00030000.exists()) {
			// キャッシュ内のGPS用ファイルを削除
			agpsData00030000.delete();
		}


		File agpsData00040000 = new File(getCacheDir().getAbsolutePath(), "AGPS_DATA_00040000");
		if (agpsData00040000.exists()) {
			// キャッシュ内のGPS用ファイルを削除
			agpsData00040000.delete();
		}

	}

}
