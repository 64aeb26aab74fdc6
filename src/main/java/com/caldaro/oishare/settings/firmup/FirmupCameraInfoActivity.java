/*
 * Shows the connected camera's firmware versions and drives the update flow. onResume first checks
 * free storage. If firmware is already on hand, it shows an update confirmation; otherwise it
 * tries to import a local file; if neither works, it connects over Wi-Fi. A camera connection with
 * result 1 runs checkUpdateMode, then getVersions, then showFirmupScreen. showFirmupScreen either
 * launches FirmupUploadActivity or fills in the version rows and reveals the update button. The
 * update button and the network-error retry use listener classes that share retryCount,
 * timeoutMillis, skipWifiCheck and pendingTransition with confirmLatestFirm. confirmLatestFirm
 * posts the demand XML to serverUrl and opens FirmupServerInfoActivity.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.settings.CameraConnector;
import app.util.AppLogger;
import app.util.Utilities;
import app.wifi.WifiConnector;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ProgressDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.olytools.CameraLog;

/**
 * ファームアップ：カメラ情報画面
 */
public class FirmupCameraInfoActivity extends FirmupBaseActivity {

	/** TAG. */
	private static final String TAG = "FirmupCameraInfoActivity";

    /** カメラ本体アイコン. */
    private View bodyFirmView = null;
    /** レンズアイコン. */
    private View lensFirmView = null;
    /** その他アイコン. */
    private View otherFirmView = null;


    /** カメラ本体バージョン. */
    private TextView bodyVersionText = null;
    /** カメラ本体バージョンラベル. */
    private TextView bodyVersionLabel = null;
    /** レンズバージョン. */
    private TextView lensVersionText = null;
    /** その他バージョン. */
    private TextView otherVersionText = null;


    /** アップデートボタン. */
    private Button updateButton = null;

    /** FW-DL要求バージョンチェックURL. */
    private String serverUrl;

    /** 最新ファーム確認のリトライ回数. */
    int retryCount = 0;
    /** カメラ接続. */
    private CameraConnector cameraConnector = null;
    /** Wi-Fi接続確認の回数. */
    private int wifiCheckCount = 0;
    /** 手動Wi-Fi接続中かどうか. */
    private boolean wifiManualConnect = false;
    /** Wi-Fi接続チェックをスキップするかどうか. */
    boolean skipWifiCheck = false;
    /** アップデートボタンのリスナー. */
    private View.OnClickListener buttonListener = new ConnectButtonListener(this);
    /** 最新ファーム確認のタイムアウト(ミリ秒). */
    int timeoutMillis = 30000;

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_firmup);

		// カメラ本体アイコン.
		bodyFirmView = findViewById(R.id.firmup_body_list);
		// The three version rows and the update button start hidden. showFirmupScreen reveals them
		// only after the camera reports its versions.
		bodyFirmView.setVisibility(View.GONE);
		// レンズアイコン.
		lensFirmView = findViewById(R.id.firmup_lens_list);
		lensFirmView.setVisibility(View.GONE);
		// その他アイコン.
		otherFirmView = findViewById(R.id.firmup_other_list);
		otherFirmView.setVisibility(View.GONE);

		// カメラ本体バージョン.
		bodyVersionText = findViewById(R.id.firmup_body_version);
		// カメラ本体バージョンラベル.
		bodyVersionLabel = findViewById(R.id.firmup_body_model);
		// レンズバージョン.
		lensVersionText = findViewById(R.id.firmup_lens_version);
		// その他バージョン.
		otherVersionText = findViewById(R.id.firmup_other_version);

		// アップデートボタン.
		updateButton = findViewById(R.id.firmup_update_button);
		// The button's clicks go to ConnectButtonListener, which works on this activity's
		// package-private fields.
		updateButton.setOnClickListener(buttonListener);
		updateButton.setVisibility(View.GONE);

		(new CameraLog(getApplicationContext(), "product")).getData(3, new CameraLog.CameraLogListener2() {
			@Override
			public void onComplete(final String productUrl, final String webUrl) {
				// serverUrl is set only in this callback. confirmLatestFirm posts to it, and it is
				// null until the callback has run.
				serverUrl = productUrl;

				// When Utilities.hasTestServer returns true, the product URL is replaced by a
				// fixed staging server address.
				if (Utilities.hasTestServer(FirmupCameraInfoActivity.this.getApplicationContext())) {
					serverUrl = "https://fw01-stg.firmware-server.example/ww_inform/fcache.do";
				}
			}
		});

		// getActionBar returns null when the theme has no action bar, so the title is set only
		// when one exists.
		ActionBar actionBar = getActionBar();
        if (actionBar != null) {
        	actionBar.setTitle(R.string.str_menu_update);
        }
	}



	/**
	 * Returns true when b.bin is in the firmware directory or when hasFirmwareFiles(false) reports
	 * files. onResume calls it twice, before and after the storage check.
	 */
	private boolean isFirmwareAvailable(){
		// 両方のチェックを必ず実行する
		boolean hasBody = hasBodyFirm();
		boolean hasFiles = hasFirmwareFiles(false);

		return hasBody || hasFiles;
	}

	/**
	 * 一時ストレージから専用ディレクトリにあるカメラ本体ファームウェアファイルを検索して返します。
	 * 複数のカメラ本体ファームウェアが存在する場合nullを返します。
	 * （カメラ本体ファームウェアファイルは b.bin という名前でコピーされます。）
	 * @return カメラ本体FWファイル、存在しないか複数存在する場合null
	 */
	private File findLocalFirmFile() {
		AppLogger.debugIfLoggable(TAG, TAG + ".getLocalFirm");
		// getExternalFilesDirs gives one app directory per storage volume. The first non-removable
		// one is used, and null is returned when every volume is removable.
		File[] externalDirs = ContextCompat.getExternalFilesDirs(getApplicationContext(), null);

		File primaryDir = null;
		for (File dir : externalDirs) {
			if (!Environment.isExternalStorageRemovable(dir)) {
				primaryDir = dir;
				break;
			}
		}
		if (primaryDir == null) {
			return null;
		}

		File[] dirs = primaryDir.listFiles();
		File omFirmDir = null;
		for (File dir : dirs) {
			// The name is lower-cased before comparing, so OMFIRM or OmFirm also match. Only a
			// direct child directory is searched.
			String dirName = dir.getName().toLowerCase(Locale.ROOT);
			if (dir.isDirectory() && dirName.equals("omfirm")) {
				omFirmDir = dir;
				break;
			}
		}
		if (omFirmDir == null) {
			return null;
		}

		int foundCount = 0;
		File foundFile = null;
		File[] files = omFirmDir.listFiles();
		for (File file : files) {
			// Upper-casing first means e1234567.bin is accepted as E1234567.BIN. The other
			// accepted form looks like OLY_E_123_0001_0002_0003.BIN. Directories and non-matching
			// names are skipped.
			String name = file.getName().toUpperCase(Locale.ROOT);
			if (!file.isFile() || !name.matches("E[0-9]{7}.BIN|OLY_E_[0-9]{3}(_[0-9]{4}){3}.BIN")) {
				continue;
			}

			foundCount++;
			foundFile = file;

			// foundFile keeps the latest match. A second match returns null at once, and zero
			// matches also end as null below.
			if (foundCount >= 2) {
				return null;
			}
		}
		return foundFile;
	}

	/**
	 * アップデートモードのチェックをカメラに実施します。
	 */
    private void checkUpdateMode() {
    	final OIShareApplication app = getOiShareApplication();
    	// The request is made only when the camera config lists the fwup_updatemode CGI. Otherwise
    	// the flow stops with the abort dialog and getVersions is never reached.
    	if (!app.getCameraConfig().hasCgi("fwup_updatemode")) {
    		// チェック不可
    		showAbortDialog(100);
    		dismissMessageDialog();
    		return;
    	}

    	// アップデートモードのチェック
    	final HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
    		@Override
    		public String onProgress(long uploadSize, long totalSize) {
    			return null;
    		}

    		@Override
    		public void onError(int statusCode,
    				Throwable error, int errorCode) {
    			AppLogger.debugIfLoggable(TAG, TAG + ".getUpdateMode.onError statusCode=" + statusCode + " venderCode=" + errorCode);
    			showDefaultErrorDialog(100);
    			dismissMessageDialog();
    		}

    		@Override
    		public void onReceive(int responseCode, Map headers, byte[] responseBody) {
    			AppLogger.debugIfLoggable(TAG, TAG + ".getUpdateMode.onReceive statusCode=" + responseCode);

    			// A null body stops the flow with the error dialog, and getVersions is not called.
    			if(responseBody == null) {
        			dismissMessageDialog();
        			showDefaultErrorDialog(100);
    				return;
    			}

    			String contentVal = new String(responseBody);
    			AppLogger.debugIfLoggable(TAG, TAG + ".getUpdateMode.onReceive contentVal=" + contentVal);

    			// The mode is read between the first <mode> and </mode>. Adding 6, the length of
    			// the opening tag, moves the start past it.
    			int startIndex = contentVal.indexOf("<mode>");
           		int endIndex = contentVal.indexOf("</mode>");
           		if (startIndex >= 0 && endIndex >= 0) {
           			startIndex += 6;
           			// Integer.decode accepts decimal or 0x hex, and %04d pads the value to four
           			// digits. For example, "3" becomes "0003" and "0x10" becomes "0016".
           			Integer modeVal = Integer.decode(contentVal.substring(startIndex, endIndex));
           			String modeStr = String.format(Locale.US, "%04d", modeVal);
           			firmwareManager.setFirmupMode(modeStr);
           		}
           		// getVersions runs even when the mode tags are missing; in that case setFirmupMode
           		// is simply not called.
           		getVersions();
    		}
    	};

		app.getHttpClient().get(HttpClient.cameraUrl() + "/fwup_updatemode.cgi", callback);

    }

	/**
	 * バージョン情報の取得をカメラに実施します。
	 */
    private void getVersions() {
    	final OIShareApplication app = getOiShareApplication();
    	// This uses the same gate as checkUpdateMode, for the fwup_getversions CGI.
    	if (!app.getCameraConfig().hasCgi("fwup_getversions")) {
    		// チェック不可
    		showAbortDialog(100);
    		dismissMessageDialog();
    		return;
    	}

    	// バージョン情報の取得
    	final HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
    		@Override
    		public String onProgress(long uploadSize, long totalSize) {
    			return null;
    		}

    		@Override
    		public void onError(int statusCode,
    				Throwable error, int errorCode) {
    			AppLogger.debugIfLoggable(TAG, TAG + ".getVersions.onError statusCode=" + statusCode + " venderCode=" + errorCode);
    			showDefaultErrorDialog(100);
    			dismissMessageDialog();
    		}

    		@Override
    		public void onReceive(int responseCode, Map headers, byte[] responseBody) {
    			AppLogger.debugIfLoggable(TAG, TAG + ".getVersions.onReceive statusCode=" + responseCode);
    			// A status other than 200, a null body, or an empty decoded body all end the flow
    			// with the error dialog.
    			if (responseCode != HttpURLConnection.HTTP_OK || responseBody == null) {
    				showDefaultErrorDialog(100);
    				dismissMessageDialog();
    				return;
    			}

    			String contentVal = new String(responseBody);
    			if (Utilities.isEmpty(contentVal)) {
    				showDefaultErrorDialog(100);
    				dismissMessageDialog();
    				return;
    			}

   				AppLogger.debugIfLoggable(TAG, TAG + ".connectCheck.onReceive contentVal=" + contentVal);
    			// The raw bytes are parsed. The lens count this produces decides below between the
    			// guide dialog and showFirmupScreen.
    			firmwareManager.parseProductIds(responseBody);

    			dismissMessageDialog();

    			// レンズが2つ以上の場合は確認ダイアログ、1つ以下の場合は次に遷移します。
               	if (1 < firmwareManager.getLensCount()) {
               		showConfirmDialog();
   				} else {
   					showFirmupScreen();
   				}

    			setKeepScreenOn(false);
    		}
    	};

    	app.getHttpClient().get(HttpClient.cameraUrl() + "/fwup_getversions.cgi", callback);
    }


    /**
     * 遷移先アクティビティから戻った時の処理.
     * @param result 遷移先アクティビティから返される結果
     */
	private void handleActivityResult(final ActivityResult result) {
		// Every result except 101 finishes this screen. That includes a cancelled launch, whose
		// code is 0. pendingTransition is cleared in both cases.
		int resultCode = result.getResultCode();
		pendingTransition = false;
		if (101 != resultCode) {
			finish();
		}
	}


	/**
	 * ファームアップサーバ画面表示
	 */
	private void showFirmupScreen() {
		// With firmware already available, the version display is skipped and FirmupUploadActivity
		// is launched with the retry flag. Its result comes back through handleActivityResult.
		if (isFirmwareAvailable()) {
			Intent intent = new Intent(this, FirmupUploadActivity.class);
			intent.putExtra(INTENT_RETRY_KEY, true);
			getLauncher(1).launch(intent);
		} else {
			FirmupInfo.FirmwareItem item = firmwareManager.getBodyInfo();
			OIShareApplication app = getOiShareApplication();

			// カメラ本体アイコン表示（カメラ本体のSSIDを表示する）
			String cameraSsid = app.getWifiSwitcher().getSsid();
			// The body row's label shows the camera's Wi-Fi SSID taken from the switcher.
			bodyVersionLabel.setText(cameraSsid);
			String version = formatVersionString(item.getFirmwareVersion());
			bodyVersionText.setText(version);
			bodyFirmView.setVisibility(View.VISIBLE);

			// レンズアイコン表示
			List<FirmupInfo.FirmwareItem> lensList = firmwareManager.getLensInfos();
			if (lensList.isEmpty()) {
				lensFirmView.setVisibility(View.GONE);
			} else {
				item = lensList.get(0);	// とりあえず1つのみ表示
				version = formatVersionString(item.getFirmwareVersion());
				lensVersionText.setText(version);
				lensFirmView.setVisibility(View.VISIBLE);
			}

			// その他アイコン表示
			item = firmwareManager.getFlashInfo();
			// The other row appears only when the flash entry has a non-empty hard code.
			if (Utilities.isEmpty(item.getHardCode())) {
				otherFirmView.setVisibility(View.GONE);
			} else {
				version = formatVersionString(item.getFirmwareVersion());
				otherVersionText.setText(version);
				otherFirmView.setVisibility(View.VISIBLE);
			}
			// Revealing the button lets the user start ConnectButtonListener's server check.
			updateButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * ストレージ容量不足ダイアログ
	 */
	private void showInsufficientStorageDialog() {
        showMessageDialog(getResources().getString(R.string.str_msg_insufficient_storage),
                getResources().getString(R.string.str_dl_stop), 100);
	}

	/**
	 * 確認ダイアログ
	 */
	private void showConfirmDialog() {
		showMessageDialog(getResources().getString(R.string.str_msg_connect_guide),
				getResources().getString(R.string.str_dl_stop), 100);
	}

    /**
     * ネットワークエラーメッセージ表示
     */
    private void showNetworkErrorDialog() {
    	AppLogger.debugIfLoggable(TAG, TAG + "showMessageNetError");

    	// No dialog is built once the activity is finishing.
    	if (isFinishing()) return;
		try {
			dismissMessageDialog();

			// Any dialog already held in alertDialog is closed first, so the field tracks only the
			// new one.
			if (null != alertDialog && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(R.string.str_msg_fwup_error_network);
			builder.setCancelable(false);
			// Retry goes through ConnectDialogListener, which resets retryCount before checking
			// again.
			builder.setPositiveButton(R.string.str_retry, new ConnectDialogListener(this));
			// Stop only closes the dialog, and the screen stays open.
			builder.setNegativeButton(R.string.str_dl_stop, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// ダイアログを閉じるのみ
		        }
			});
			alertDialog = builder.create();
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					Utilities.setDefaultDialogFontSize(alertDialog);
				}
			});
			alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// The field is cleared only if it still refers to this dialog, so a newer
					// dialog assigned in the meantime is kept.
					if (alertDialog == dialog) alertDialog=null;
				}
			});
			alertDialog.show();
		} catch (Exception e) {
			// Failures while building or showing the dialog are printed and otherwise ignored.
			e.printStackTrace();
		}
    }


	/**
	 * アップデート確認ダイアログ
	 * 注意書きを表示して、アップデート操作するか確認する。
	 */
	private void showUpdateConfirmDialog() {
		String cancelText = getResources().getString(R.string.str_firmup_stop);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(R.string.str_caution);
		builder.setCancelable(false);
		// Both buttons end in connectWifi; only the stop button calls resetFirmupState first.
		builder.setPositiveButton(R.string.str_caution_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The confirm button does nothing once the activity is finishing.
				if (isFinishing()) return;
				connectWifi();
			}
		});
		
		builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// ファームアップ状態を戻してから接続する
				resetFirmupState();
				connectWifi();
			}
		});
		
		alertDialog = builder.create();
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Utilities.setDefaultDialogFontSize(alertDialog);
			}
		});
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (alertDialog == dialog) alertDialog = null;
			}
		});
		alertDialog.show();
	}
	
	/**
	 * Preview Wifiの接続チェック
	 */
	private void checkConnectWifi() {
		// Polls once per second until Wi-Fi is connected or the guide is shown. wifiCheckCount is
		// reset to 0 in connectWifi before the manual-connect choice is offered, and with the
		// guide, so the next resume polls again.
		AppLogger.debugIfLoggable(TAG, TAG + ".checkConnectWifi");
		// カメラ内Wi-Fi設定を一旦OFFに
		getOiShareApplication().setCameraSendFlag(false);

		// For example, starting from 0, eleven unconnected polls raise the count to 11. The
		// twelfth call, about 11 s in, then gives up and shows the guide.
		if (10 < wifiCheckCount) {
			// running is cleared here, while connectWifiLegacy sets it when the manual flow
			// starts.
			running = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setKeepScreenOn(false);
					showConnectGuide();
				}
			});
			wifiCheckCount = 0;
			return;
		}
		if (!getOiShareApplication().getWifiSwitcher().isConnected()) {
			// 指定時間経過してもWi-Fi接続されているか確認する
			wifiCheckCount++;
	    	Handler handler = new Handler(Looper.getMainLooper());
	    	handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					checkConnectWifi();
				}
	    	}, 1000L);
		} else {
			// 接続チェック
			if (null == cameraConnector) {
				// A connector left from an earlier connection is reused. onPause cancels it and
				// nulls it, so after a pause a new one is built.
				cameraConnector = new CameraConnector(getOiShareApplication(), connectListener);
			}
			cameraConnector.connectWifi(new WifiConnector.WifiConnectListener() {
				@Override
				public void onConnected(int code) {
					// メッセージを閉じて、戻る
					setKeepScreenOn(false);
					// Once the Wi-Fi connection succeeds here, the screen shows the connect guide
					// and ends with result 100.
					showConnectGuide();
					dismissMessageDialog();
					setResult(100);
					finish();
				}
				@Override
				public void onSsidFound(final String ssid, final int rssi) {
				}
				@Override
				public void onTimeout() {
				}
				@Override
				public void onRetry() {
					// connectWifiLegacy set wifiManualConnect, so connectWifi takes its
					// camera-connect branch and clears that flag.
					connectWifi();
				}
				@Override
				public void onWifiState(boolean isWifiOn) {
			}});
		}
	}
	
	// 最新ファームウェアの確認要求
	final void confirmLatestFirm() {
		// Each failure increments retryCount. The first 3 failures retry after 3 s with the
		// timeout raised to 60000 ms, and the 4th shows the network error dialog. Callers reset
		// retryCount and timeoutMillis before starting a new sequence.
		setKeepScreenOn(true);

    	HttpClient.ResponseCallback callback = new HttpClient.ResponseCallback() {
			@Override
			public String onProgress(long uploadSize, long totalSize) {
				return null;
			}

			@Override
			public void onError(int statusCode, Throwable error, int errorCode) {
    			AppLogger.debugIfLoggable(TAG, TAG + ".confirmLatestFirm.onError statusCode=" + statusCode + " venderCode=" + errorCode);
    			setKeepScreenOn(false);
				// For example, timeoutMillis starts at 30000. After the first failure it becomes
				// 60000 and stays there for retries 2 and 3.
				retryCount++;
				if (3 < retryCount) {
					showNetworkErrorDialog();
				} else {
					timeoutMillis = 60000;
		            // リトライ
		            Handler handler = new Handler(Looper.myLooper());
		            handler.postDelayed(new Runnable() {
		                public void run() {
		                	confirmLatestFirm();
		                }
		            } ,3000L);
				}
			}

			@Override
			public void onReceive(int responseCode, Map headers, byte[] responseBody) {
				AppLogger.debugIfLoggable(TAG, TAG + ".confirmLatestFirm.onReceive statusCode=" + responseCode);
				setKeepScreenOn(false);
				// A null body is not parsed, and the response code is not checked. Either way the
				// flow still goes on to the server-info screen.
				if (null != responseBody) {
					String content = new String(responseBody, StandardCharsets.UTF_8);
					AppLogger.debugIfLoggable(TAG, TAG + ".confirmLatestFirm.onReceive content=" + content);
		           	firmwareManager.parseFirmwareInfo(responseBody);
				}
				dismissMessageDialog();

               	if (isFinishing()) return;
				// pendingTransition is set before the launch, and handleActivityResult clears it
				// when the result comes back.
				pendingTransition = true;
		    	Intent intent = new Intent(FirmupCameraInfoActivity.this, FirmupServerInfoActivity.class);
		    	getLauncher(1).launch(intent);
			}
    	};

    	// The demand XML is built from firmwareManager's current state. It is posted as text/xml
    	// with whatever timeoutMillis holds at this moment.
    	String xml = firmwareManager.buildDemandXml();
		getOiShareApplication().getHttpClient().post(serverUrl,
				xml, null, "text/xml", callback, timeoutMillis);
    }

	/** Wi-Fi接続されているか確認する */
	private void connectWifi() {
		setKeepScreenOn(true);
		// wifiManualConnect lets the camera connection start after a return from Wi-Fi settings,
		// even when isWifiSecurityOrConnected is false.
		if (isWifiSecurityOrConnected() || wifiManualConnect) {
			// 接続中ダイアログを表示してカメラ接続を開始する
			showListenerDialog(getResources().getString(R.string.str_wireless_connected), progressListener);
        	// The connector starts 500 ms after the progress dialog appears. A new CameraConnector
        	// replaces any that is held.
        	Handler handler = new Handler(Looper.getMainLooper());
        	handler.postDelayed(new Runnable() {
    			@Override
    			public void run() {
					cameraConnector = new CameraConnector(getOiShareApplication(), connectListener);
					cameraConnector.startConnect(true, true, connectCallback);
    			}
        	}, 500L);
			// The flag is cleared at once, before the delayed start runs, so a later onResume does
			// not poll again.
			wifiManualConnect = false;

		} else {
			// ダイアログで接続の有無を確認する
			wifiCheckCount = 0;
			// Choosing manual connect in this dialog leads to connectWifiLegacy.
			showChoiceDialog(R.string.str_msg_wifi_manual,
					R.string.str_wifi_connect_manual, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connectWifiLegacy();
				}}
			);
		}
	}

	/**
	 * WIFI手動接続
	 */
	private void connectWifiLegacy() {
		AppLogger.debugIfLoggable(TAG, TAG + ".connectWifi29");

		// This flag makes onResume show the progress dialog and poll through checkConnectWifi
		// after the user returns from Wi-Fi settings.
		wifiManualConnect = true;

		running = true;

		OIShareApplication app = getOiShareApplication();
		app.setCameraSendFlag(true);	// カメラ送信OFFを解除

		openWifiSettings();
	}


    @Override
    protected void onPause() {
    	super.onPause();
    	// With autoReleaseSkip set, nothing is released: the dialog stays and the connector is not
    	// cancelled.
    	if (autoReleaseSkip) {
    		return;
    	}

		setKeepScreenOn(false);

		// ダイアログ消す
		dismissMessageDialog();
		// カメラ接続終了
		if (cameraConnector != null) {
			// Cancelling and dropping the connector means that checkConnectWifi or connectWifi
			// builds a fresh one later.
			cameraConnector.cancelConnect();
			cameraConnector = null;
		}
    }
    @Override
    protected void onResume() {
    	// super.onResume is called on both paths. With autoReleaseSkip set, none of the checks
    	// below run.
    	if (autoReleaseSkip) {
    		super.onResume();
    		return;
    	}

    	super.onResume();


		// When both wifiManualConnect and skipWifiCheck are set, this polling branch wins.
		if (wifiManualConnect) {
			showListenerDialog(getResources().getString(R.string.str_wireless_connected), progressListener);
			checkConnectWifi();
        	return;
		} else if (skipWifiCheck) {
			// This branch follows the Wi-Fi settings listeners, which set skipWifiCheck and
			// pendingTransition. skipWifiCheck is not cleared here.
			pendingTransition = false;

			// 接続成功と仮定し、最新ファームの確認を行う
			showListenerDialog(getResources().getString(R.string.str_connect_check), null);

			final OIShareApplication app = getOiShareApplication();
			// The default network is reset and setCameraSendFlag(false) is called before the
			// delayed check starts.
			app.resetDefaultNetwork();
			app.setCameraSendFlag(false);	// カメラ送信OFF

        	// timeoutMillis is set both now and inside the runnable, so the request sent after 2 s
        	// uses 30000 even if the value changed meanwhile.
        	timeoutMillis = 30000;
            Handler handler = new Handler(Looper.myLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                	timeoutMillis = 30000;
                	confirmLatestFirm();
                }
            } ,2000L);
			return;
		}

		// 500 * 1024 * 1024 is 524,288,000 bytes. When firmware is already present, the need drops
		// to 314,572,800 bytes, which is 300 MiB.
		long needSpace = 500 * 1024 * 1024L;	// 500M
		if (isFirmwareAvailable()) {
			// ＦＷＵＰファイルあり
			needSpace = 300 * 1024 * 1024L;	// 300M
		}
		long spaceCheck = Utilities.checkStorageSpace(needSpace, getApplicationContext(), false);
		// Any non-zero result from checkStorageSpace is treated as not enough space, and no
		// connection is attempted.
		if (spaceCheck != 0) {
			// 空きエリアが足りない場合
			showInsufficientStorageDialog();
		} else if (isFirmwareAvailable()) {
			// ＦＷＵＰファイルあり
			showUpdateConfirmDialog();
		} else if (getResources().getString(R.string.FIRMUP_USE_LOCAL).equals("true")) {
			// local一時ストレージのファームファイルからb.binをコピー
			File firstLocalFirmFile = findLocalFirmFile();
			// If no single file is found or the copy fails, the normal Wi-Fi connection path is
			// taken.
			if (firstLocalFirmFile != null && copyBodyFirm(firstLocalFirmFile)) {
				showUpdateConfirmDialog();
			} else {
				connectWifi();
			}
		} else {
			connectWifi();
		}
    }

    /**
     * カメラ接続確認結果.
     */
    private CameraConnector.ResultListener connectListener = new CameraConnector.ResultListener() {
        // Ignored once the activity is finishing. Tag 1 continues with the update-mode check, and
        // resultCode 6 ends the screen with result 100.
        @Override
        public void onComplete(int resultCode) {
			AppLogger.debugIfLoggable(TAG, TAG + ".ConnectCamListener statusCode=" + resultCode);
        	if (isFinishing()) {
        		return;
        	}
        	// Codes 2, 3 and 5 show their own dialogs, and code 4 shows the SSID chooser. Any
        	// other code, such as 0 or 7, gets the default error dialog.
        	switch (resultCode) {
	        	case 1:
	        		// アップデートモードを確認
	        		checkUpdateMode();
	        		break;
	        	case 2:
	        		// カメラ機種対応外
	        		showErrorDialog(getResources().getString(R.string.str_msg_model_non_supported), 100);
	        		break;
	        	case 3:
	        		// 中断
	        		dismissMessageDialog();
	        		showAbortDialog(100);
	        		break;
	        	case 4:
	        		// SSID選択ダイアログを表示する
	        		dismissMessageDialog();
	        		showWifiSsidDialog();
	        		break;
	        	case 5:
	        		// 失敗
	        		dismissMessageDialog();
	        		showFailureDialog(100);
	        		break;
	        	case 6:
	        		// 接続ガイドを表示して戻る
	        		showConnectGuide();
	        		dismissMessageDialog();
	        		setResult(100);
	        		finish();
	        		break;
	        	default:
	        		// 上記以外
	        		dismissMessageDialog();
	        		showDefaultErrorDialog(100);
    		}
        }
    };
	/** 通信処理のリスナー(WIFI接続) */
	CameraConnector.ManualConnectListener connectCallback = new CameraConnector.ManualConnectListener() {
		@Override
		public void onManualConnect() {
			// メッセージを閉じて、メッセージを表示する
			dismissMessageDialog();
			// The message includes the paired camera SSID read from the str.PairingCameraSsid
			// preference. Its button goes to connectWifiLegacy, the same manual path as the choice
			// dialog.
			showMessageDialog(
					getResources().getString(R.string.str_msg_wifi_usb_cable_only, 
							getOiShareApplication().getPreferences().getString("str.PairingCameraSsid")),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							connectWifiLegacy();
						}
			});
		}
	
    };

    // 進捗ダイアログ
    private ProgressDialogFragment.ProgressListener progressListener = new ProgressDialogFragment.ProgressListener() {

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
		}

		@Override
		public void onResult(final int tag, final int actionType) {
        	AppLogger.debugIfLoggable(TAG, TAG + ".ProgressDialogFragmentListener onAction tag=" + tag +" actionType=" + actionType);
			// Action type 1 finishes the screen; other action types are only logged.
			if (actionType == 1) {
				// キャンセル時は画面を終了する
				finish();
		    }
		}
    };


	/**
	 * 一時ストレージの専用ディレクトリからカメラ本体ファームウェアファイルを専用ディレクトリへコピーします。
	 * （カメラ本体ファームウェアファイルは b.bin という名前でコピーされます。）
	 * @param file コピー元カメラ本体FWファイル
	 * @return 成功可否
	 */
	private boolean copyBodyFirm(File file) {
		AppLogger.debugIfLoggable(TAG, TAG + ".copyBodyFirm");

	    String firmDir = getOiShareApplication().getFirmDir();
	    // When Utilities.isEmpty judges the firmware directory path empty, false is returned and
	    // the source file is not opened.
	    if (Utilities.isEmpty(firmDir)) {
	    	return false;
	    }
	    File dest = new File(firmDir, "b.bin");

	    FileInputStream fis = null;
	    FileOutputStream fos = null;
	    try {
		    fis = new FileInputStream(file);
		    // FileOutputStream truncates an existing b.bin, so any earlier body firmware there is
		    // replaced.
		    fos = new FileOutputStream(dest);
			FileChannel inChannel  = fis.getChannel();
			FileChannel outChannel = fos.getChannel();

			long position = 0;
			// transferTo may move fewer bytes than asked, so the loop keeps advancing position
			// until it reaches the source size.
			while (position < inChannel.size()) {
				position += inChannel.transferTo(position, inChannel.size(), outChannel);
			}
		    // true is returned before finally closes both streams. Errors while closing are
		    // printed but do not change the result.
		    return true;
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	        	if (fis != null) {
	        		fis.close();
	        	}
	        	if (fos != null) {
	        		fos.close();
	        	}
	        } catch (IOException e) {
	        	e.printStackTrace();
	        }
	    }
	    // This is reached only after an IOException during open or copy.
	    return false;
	}

	/**
	 * ファームウェアファイルが存在するかどうかを返します。
	 * @return 存在する場合true、それ以外false
	 */
	private boolean hasBodyFirm() {
	    String firmDir = getOiShareApplication().getFirmDir();
	    if (Utilities.isEmpty(firmDir)) {
	    	return false;
	    }

	    File file = new File(firmDir);
	    String[] fileNames = file.list();
	    boolean exists = false;
	    for (String filename : fileNames) {
	    	// The name is matched exactly and case-sensitively, so only b.bin, the name
	    	// copyBodyFirm writes, counts.
	    	if (filename.equals("b.bin")) {
	    		exists = true;
	    		break;
	    	}
	    }
	    return exists;
	}

	@Override
    protected ActivityResultLauncher getLauncher(int requestCode) {
        // Every request code returns the same launcher, so every result goes to
        // handleActivityResult.
        return resultLauncher;
    }

    /** ナビゲーション(アクティビティ用起動オブジェクト) */
    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> handleActivityResult(result));
}
