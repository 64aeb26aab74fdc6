/*
 * Runs a camera firmware update over Wi-Fi from an activity screen, and can back up the camera's
 * myset data before the upload and restore it afterwards. Once a camera connection succeeds, a
 * chain of asynchronous HTTP calls runs: each callback starts the next request, re-polls through a
 * delayed Handler while the camera reports busy, and sends many failures to a retry dialog. The
 * integer state field ties the steps together: 1 during backup, 2 during firmware upload, 3 to 5
 * for the pages shown after the update starts, 6 for restore, and 0 as the reset value. The
 * backup, upload and restore loops share partIndex, sentBytes and mysetData, and each loop resets
 * the ones it uses before it starts. Lifecycle callbacks cancel pending work on pause and, outside
 * the post-update pages, reconnect on resume.
 */
package com.caldaro.oishare.settings.firmup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.settings.CameraConnector;
import app.util.AppLogger;
import common.Analytics;
import app.util.MultipartParser;
import app.util.Utilities;
import app.wifi.WifiConnector;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.FontFitTextView;
import com.caldaro.oishare.view.ProgressMessageFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.sellerex.olytools.MysetInfoData;
import jp.co.sellerex.olytools.MysetTools;

/**
 * Dialog helpers such as showErrorDialog, showMessageDialog and showChoiceDialog, and the
 * alertDialog, running and autoReleaseSkip fields, come from FirmupBaseActivity.
 */
public class FirmupUploadActivity extends FirmupBaseActivity {

	private final static String TAG = "FirmupUploadActivity";

	/**
	 * Fixed tag under which the progress dialog fragment is registered, so updateProgress can find
	 * and dismiss a copy the fragment manager still holds even when progressFragment is null.
	 */
	private final static String PROGRESS_FRAGMENT_TAG = FirmupUploadActivity.class.getSimpleName() + ":FlagmentTagProg";

	/**
	 * Current progress dialog, or null when none is shown; only updateProgress assigns it, and the
	 * backup, upload and restore loops push percentages into it when it is non-null.
	 */
	private FirmupProgressDialogFragment progressFragment;

	/**
	 * Step of the flow: 0 idle or reset, 1 myset backup, 2 firmware upload, 3 to 5 the pages
	 * walked through after the update starts, 6 myset restore. onResume, onStop, the connect
	 * result and the action button all branch on it.
	 */
	private int state = 0;

	private FontFitTextView actionButton = null;

	private TextView subText = null;

	private TextView detailText = null;

	private ScrollView scrollView = null;

	private ImageView imageView = null;

	private CheckBox checkBox = null;

	/**
	 * Local path of the firmware image to upload, taken from the intent, or on a retry the first
	 * matching file in the myset folder.
	 */
	private String firmwarePath = null;

	/**
	 * Byte size of firmwarePath, read in sendFirmInfo and used both to split the upload into
	 * chunks and to compute its percentage.
	 */
	private long fileLength = 0;

	/**
	 * Mode names returned by get_mysetdatamodekind.cgi, split on '|'; the backup fetches and saves
	 * one file per entry, indexed by partIndex.
	 */
	private String[] modeKinds = null;

	/**
	 * Names of the Myset_*.bin files found in the myset folder for restore, indexed by partIndex.
	 */
	private String[] mysetFileNames = null;
	
	/**
	 * Position in modeKinds during backup or in mysetFileNames during restore; set back to 0 on
	 * each successful connect.
	 */
	private int partIndex = 0;

	/**
	 * Byte count the camera reports for the current myset data; the backup requests exactly this
	 * many bytes from offset 0.
	 */
	private int mysetDataSize = 0;

	/**
	 * Length of the decoded myset buffer being sent during restore; the chunk loop ends when
	 * sentBytes reaches it.
	 */
	private long mysetDataLength = 0;

	/**
	 * Open stream over firmwarePath during the upload; opened on the first chunk, then closed and
	 * nulled when all bytes are sent or a chunk fails.
	 */
	private InputStream firmwareStream = null;

	/**
	 * Bytes of the myset file being restored: the raw file contents at first, then the decoded
	 * output, and null again once fully sent.
	 */
	private byte[] mysetData = null;

	/**
	 * Connector for the current camera session; startConnection replaces it each time,
	 * checkConnectWifi creates one only when none exists, and onPause cancels its connect.
	 */
	private CameraConnector firmwareSender = null;

	/**
	 * Flow variant from the intent, -1 when absent; 1 adds myset backup before the upload, restore
	 * after it, the instruction pages and the checkbox.
	 */
	private int launchMode = -1;

	private MysetTools mysetTools = null;

	/**
	 * Set in onPause past its early returns and cleared in onResume; while set, retry dialogs are
	 * suppressed and the delayed upload start after backup is skipped.
	 */
	private boolean paused = false;

	/**
	 * Set once the camera has answered a restore request; from then on showRetryDialog gives a
	 * plain message without a retry button.
	 */
	private boolean restoreStarted = false;

	/**
	 * Wi-Fi polls made by checkConnectWifi since the last reset.
	 */
	private int wifiRetryCount = 0;

	/**
	 * True while the user has been sent to the Wi-Fi settings; onPause and onStop return early,
	 * and onResume polls the Wi-Fi state instead of reconnecting.
	 */
	private boolean connectingWifi = false;

	/**
	 * Called by the connector when the camera has to be joined by hand; the dialog's button sends
	 * the user to the Wi-Fi settings.
	 */
	CameraConnector.ManualConnectListener rebootListener = new CameraConnector.ManualConnectListener() {
		@Override
		public void onManualConnect() {
			dismissMessageDialog();

			// カメラにWi-Fiを繋ぐよう誘導する
			Resources resources = getResources();
			// The resource string is formatted with the localizer's text for str.PairingCameraSsid
			// as its argument.
			String message = resources.getString(2131820861,
					getOiShareApplication().getLocalizer().getString("str.PairingCameraSsid"));
			showMessageDialog(message, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					connectWifi();
				}
			});
		}
	};

	private boolean progressPending = false;

	/**
	 * Receives the outcome of each camera connection attempt; only result 1 carries the flow on,
	 * every other value ends in a dialog.
	 */
	private CameraConnector.ConnectResultListener connectListener = new CameraConnector.ConnectResultListener() {
		@Override
		public void onComplete(int result) {
			String msg = "ConnectCamListener statusCode=" + result;
			AppLogger.debugIfLoggable(TAG, TAG + "." + msg);

			// Any connecting message is closed first so the next step can open its own dialog;
			// nothing more happens if the activity is already closing.
			dismissMessageDialog();

			if (isFinishing()) {
				return;
			}

			// Results 3 and 5 use the failure and abort dialogs with result 100, 4 the SSID
			// dialog, 2 and unknown values a retry dialog.
			switch (result) {
			case 3:
				showFailureDialog(100);
				break;
			case 5:
				showAbortDialog(100);
				break;
			case 4:
				showWifiSsidDialog();
				break;
			case 2:
				showErrorMessage(2131820993);
				break;
			case 1:
				// Every loop indexes from partIndex, so after any connect, retries included,
				// backup and restore begin again at the first mode kind or file.
				partIndex = 0;
				// In launchMode 1 a fresh run (state 0) starts the backup, which leads to
				// sendFirmInfo, and state 6 resumes restore; any other state does nothing here.
				if (1 == launchMode) {
					if (state == 0) {
						getMysetDataModeKind();
					}
					else if (6 == state) {
						prepareRestore();
					}
				} else {
					// Without backup the progress dialog is hidden and restore or the firmware
					// upload begins directly.
					updateProgress(false, null);
					if (6 == state) {
						prepareRestore();
					}
					else {
						sendFirmInfo();
					}
				}
				break;
			default:
				showErrorMessage(2131820777);
				break;
			}
		}
	};

	/**
	 * Receives button events from the connecting and status dialogs and only logs them; the
	 * Parcelable methods come with the interface and write nothing.
	 */
	private ProgressMessageFragment.ProgressListener progressListener = new ProgressMessageFragment.ProgressListener() {
		@Override
		public void onResult(int buttonId, int actionType) {
			String msg = "ProgressDialogFragmentListener onAction tag=" + buttonId
					+ " actionType=" + actionType;
			AppLogger.debugIfLoggable(TAG, TAG + "." + msg);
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
	 * Bytes the camera has accepted in the current transfer; the firmware upload and the myset
	 * restore share it and each resets it before its first chunk.
	 */
	private long sentBytes = 0;

	/**
	 * In launchMode 1, the last page (state 5) starts restore by reconnecting with exec true and
	 * hides the views, and earlier pages advance to the next page. In other modes the button
	 * closes the activity with result 100.
	 */
	private View.OnClickListener actionClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (1 == launchMode) {
				if (state == 5) {
					state = 6;
					startConnection(true);
					setViewsVisible(false);
				}
				else {
					updateScreen();
				}
			}
			else {
				finishWithResult(100);
			}
		}
	};

	/**
	 * The action button is enabled only while the checkbox is ticked; updateScreen unticks it on
	 * every page in launchMode 1.
	 */
	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (null != actionButton) {
				if (isChecked) {
					actionButton.setEnabled(true);
				}
				else {
					actionButton.setEnabled(false);
				}
			}
		}
	};

	/**
	 * Without the super call the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
		// 戻る無効
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(2131492921);

		ActionBar actionBar = getActionBar();
		if (null != actionBar) {
			actionBar.setTitle(2131821038);
			actionBar.setLogo(2131623936);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}

		// The action button and checkbox drive the pages shown after the update starts; their
		// listeners are bound once here.
		actionButton = findViewById(R.id.activity_firmup_upload_action);
		actionButton.setOnClickListener(actionClickListener);
		subText = findViewById(R.id.activity_firmup_upload_subtext);
		detailText = findViewById(R.id.activity_firmup_upload_detail);
		scrollView = findViewById(R.id.activity_firmup_upload_scroll);
		imageView = findViewById(R.id.activity_firmup_upload_image);
		checkBox = findViewById(R.id.activity_firmup_upload_check);
		checkBox.setOnCheckedChangeListener(checkChangeListener);

		Intent intent = getIntent();
		if (null != intent) {
			firmwarePath = intent.getStringExtra(INTENT_FIRM_PATH_KEY);
			// On a retry, if hasFirmwareFiles(true) finds nothing but hasFirmwareFiles(false)
			// does, the run jumps to restore (state 6, launchMode 1). If hasFirmwareFiles(true)
			// finds files, the first name from listFirmwareFiles(true), joined to the myset
			// folder, becomes firmwarePath.
			boolean retry = intent.getBooleanExtra(INTENT_RETRY_KEY, false);
			launchMode = intent.getIntExtra(INTENT_FIRM_TYPE_KEY, -1);

			if (retry) {
				boolean hasPathFirm = hasFirmwareFiles(true);
				boolean hasOlder = hasFirmwareFiles(false);
				if (!hasPathFirm && hasOlder) {
					state = 6;
					launchMode = 1;
				}
				else {
					if (hasPathFirm) {
						String[] firmFiles = listFirmwareFiles(true);
						if (null != firmFiles && 0 < firmFiles.length) {
							firmwarePath = getOiShareApplication().getMysetFolder() + "/"
									+ firmFiles[0];
							// A file name containing b.bin switches to launchMode 1, so backup and
							// restore wrap the upload.
							if (firmFiles[0].contains("b.bin")) {
								launchMode = 1;
							}
						}
					}
				}
			}
		}

		// One MysetTools instance does the encoding and decoding for every file in this activity.
		mysetTools = new MysetTools();

		// Views start hidden; startUpdate shows them once the camera has accepted the update.
		updateScreen();
		setViewsVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is left unhandled and returns false; the up arrow is also turned off in onCreate.
		if (android.R.id.home == item.getItemId()) {
			return false;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving for the Wi-Fi settings must not cancel anything. Otherwise pending requests and the
	 * connection are cancelled, and paused holds back retry dialogs and the delayed upload start
	 * until onResume.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Wi-Fi接続ダイアログにフォーカスが移った場合
		if (connectingWifi) {
			return;
		}

		// 画面常時オン
		setKeepScreenOn(false);

		// Auto Release
		if (autoReleaseSkip) {
			return;
		}

		paused = true;

		// リクエストキャンセル
		getOiShareApplication().getHttpClient().cancelAll();

		// 接続キャンセル
		if (null != firmwareSender) {
			firmwareSender.cancelConnect();
		}

		// プログレス非表示
		updateProgress(false, null);
		// Both dialogs are closed so that onResume starts from a bare screen before it reconnects.
		dismissMessageDialog();
	}

	@Override
	protected void onResume() {
		// 画面常時オン
		setKeepScreenOn(true);

		// Auto Release
		if (autoReleaseSkip) {
			super.onResume();
			return;
		}

		// On both paths the keep-screen-on flag is set before super.onResume runs.
		super.onResume();

		// Wi-Fi接続ダイアログから復帰
		if (connectingWifi) {
			// Back from the Wi-Fi settings: the connecting dialog is shown and the Wi-Fi state is
			// polled instead of opening a new connection.
			String message = getResources().getString(2131822246);
			showProgressDialog(message, progressListener);
			checkConnectWifi();
			return;
		}

		paused = false;

		// A run that has not started and has no firmware path cannot go on; the error dialog
		// carries result 104.
		if (Utilities.isEmpty(firmwarePath) && (state == 0)) {
			showErrorDialog(getResources().getString(2131820961),
					104);
			return;
		}

		// During states 3 to 5 the pages stay up with no reconnect; in every other state a
		// connection is opened with exec false.
		if ((3 != state) && (4 != state) && (5 != state)) {
			startConnection(false);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Wi-Fi接続ダイアログにフォーカスが移った場合
		if (connectingWifi) {
			return;
		}

		// 接続が切れたらアクティビティ終了
		if (getOiShareApplication().isConnectionLost()) {
			// アップロード中を除く
			if ((3 != state) && (4 != state) && (5 != state)) {
				// A lost connection closes the activity with result 100, except while the
				// post-update pages (states 3 to 5) are showing.
				setResult(100);
				finish();
			}
		}
	}

	/**
	 * Fills in the page texts and image for the current state. In launchMode 1 it also moves state
	 * on, unticks the checkbox and disables the button each time; other modes show one page with
	 * the button enabled.
	 */
	private void updateScreen() {
		if (1 == launchMode) {
			// Example: after startUpdate sets state 3, the first click shows the second page and
			// sets 4, the next shows the third page and sets 5, and the click after that starts
			// restore through actionClickListener. Any state other than 3 or 4 shows the first
			// page and leaves state unchanged.
			if (3 == state) {
				actionButton.setText(2131821811);
				subText.setText(2131821941);
				detailText.setText(2131820783);
				imageView
						.setImageResource(2131232928);
				state = 4;
				checkBox.setText(2131820784);
			}
			else if (4 == state) {
				actionButton.setText(2131822070);
				subText.setText(2131821973);
				detailText.setText(2131822077);
				imageView
						.setImageResource(2131232929);
				state = 5;
				checkBox.setText(2131822078);
			}
			else {
				actionButton.setText(2131821811);
				subText.setText(2131822180);
				detailText.setText(2131822178);
				imageView
						.setImageResource(2131232927);
				checkBox.setText(2131822179);
			}

			checkBox.setChecked(false);
			actionButton.setEnabled(false);
		}
		else {
			actionButton.setText(2131820824);
			subText.setText(2131822180);
			detailText.setText(2131822177);
			imageView
					.setImageResource(2131232927);
			checkBox.setChecked(false);
			actionButton.setEnabled(true);
		}
	}

	/**
	 * Polls once a second while Wi-Fi is not connected. Past 10 attempts (about 10 s) running is
	 * cleared, the count is reset and the connect guide is shown; polling starts again on the next
	 * resume. Once connected, the camera is joined through the
	 * current CameraConnector, which is created if there is none.
	 */
	private void checkConnectWifi() {
		String msg = ".checkConnectWifi";
		AppLogger.debugIfLoggable(TAG, TAG + msg);
		// Wi-Fi mode, switched on by connectWifi before the settings open, is switched off again
		// on each poll.
		getOiShareApplication().setWifiMode(false);

		// The count starts at 0 and rises on each poll that finds no connection, so the guide
		// appears on the twelfth call, after 11 re-polls a second apart.
		if (10 < wifiRetryCount) {
			running = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setKeepScreenOn(false);
					showConnectGuide();
				}
			});
			wifiRetryCount = 0;
			return;
		}

		if (!getOiShareApplication().getWifiInfo().isConnected()) {
			wifiRetryCount += 1;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					checkConnectWifi();
				}
			}, 1000);
			return;
		}

		// An existing connector is reused, so its connectListener keeps getting the results.
		if (null == firmwareSender) {
			firmwareSender = new CameraConnector(getOiShareApplication(), connectListener);
		}

		// カメラに接続する
		firmwareSender.connectWifi(new WifiConnector.WifiConnectListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onError(int code) {
				connectingWifi = false;
				showErrorMessage(2131820777);
			}

			@Override
			public void onDisconnected() {
				startConnection(false);
			}

			@Override
			public void onMessage(String message, int option) {
			}

			@Override
			public void onStatusChanged(boolean enabled) {
			}
		});
	}

	/**
	 * Asks the camera to check the uploaded firmware; any response, whatever its status code,
	 * moves on to getFirmStatus.
	 */
	private void checkFirmData() {
		final String url = HttpClient.cameraUrl() + "/fwup_check.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".checkFirmData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				getFirmStatus();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".checkFirmData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				// HTTP status 520 opens a retry dialog at once. Other failures wait 2 s and then
				// show an error dialog with result 100, whose text depends on Wi-Fi security and
				// on the status code being non-negative.
				if (520 == statusCode) {
					showErrorMessage(2131820777);
				}
				else {
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							dismissMessageDialog();

							if (!getOiShareApplication().getWifiInfo()
									.isSecurityEnabled() && (0 <= statusCode)) {
								showErrorDialog(getResources().getString(
										2131820976), 100);
							}
							else {
								Resources resources = getResources();
								String detail = resources.getString(2131820777)
										+ resources.getString(2131820953);
								showErrorDialog(detail, 100);
							}
						}
					}, 2000);
				}
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".checkFirmData.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Marks that the user is leaving for the Wi-Fi settings, so onResume polls with
	 * checkConnectWifi; running is set here and cleared by checkConnectWifi when it gives up.
	 */
	private void connectWifi() {
		String msg = ".connectWifi29";
		AppLogger.debugIfLoggable(TAG, TAG + msg);

		connectingWifi = true;
		running = true;

		getOiShareApplication().setWifiMode(true);
		openWifiSettings();
	}

	/**
	 * Decodes the file bytes in mysetData through MysetTools. On success a copy of the decoded
	 * output replaces mysetData and mysetDataLength, and setMysetDataSize announces the size. A
	 * non-zero code, or any exception while copying (a null output throws on .length), shows the
	 * restore error.
	 */
	private void decodeMysetData() {
		final MysetInfoData info = new MysetInfoData();
		info.setSrcData(mysetData);

		mysetTools.decodeMysetData(info, new MysetTools.OlyToolsListener() {
			@Override
			public void onComplete(int ret) {
				if ((0 != ret)) {
					showErrorMessage(2131820973);
					return;
				}

				try {
					byte[] buffer = info.getOutData();
					int outLen = buffer.length;
					mysetData = new byte[outLen];
					System.arraycopy(buffer, 0, mysetData, 0, outLen);
					mysetDataLength = outLen;
				}
				catch (Exception e) {
					e.printStackTrace();
					showErrorMessage(2131820973);
					return;
				}

				setMysetDataSize();
			}
		});
	}

	/**
	 * Polls the update status once a second while the camera answers busy (compared
	 * case-insensitively), and stops if the activity is finishing. Success starts the update, an
	 * empty status offers retry with result 101, and any other value shows an error dialog and
	 * then resets the firmware state.
	 */
	private void getFirmStatus() {
		final String url = HttpClient.cameraUrl() + "/fwup_getfirmstatus.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getFirmStatus.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				final String YML_STATUS = "status";
				String status = extractBetweenMarkers(content, "<" + YML_STATUS + ">", "</"
						+ YML_STATUS + ">");
				if (Utilities.isEmpty(status)) {
					showRetryDialog(
							getResources().getString(2131820814),
							101);
					return;
				}

				if (status.toLowerCase().equals("busy")) {
					new Handler(Looper.myLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								getFirmStatus();
							}
						}
					}, 1000);
				}
				else if (status.toLowerCase().equals("success")) {
					startUpdate();
				}
				else {
					dismissMessageDialog();
					updateProgress(false, null);
					showErrorDialog(getResources()
							.getString(2131820963), 100);
					resetFirmupState();
				}
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getFirmStatus.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				// Any transport error gives the combined error text with result 100 and no retry.
				Resources resources = getResources();
				String detail = resources.getString(2131820777)
						+ resources.getString(2131820953);
				showErrorDialog(detail, 100);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getFirmStatus.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Waits for the camera to prepare the requested mode's data, once result is ok. Busy re-polls
	 * after 1 s; generalerror, fail or an empty status offers retry with result 104; lowbattery
	 * ends without retry; any other status moves on to the data size.
	 */
	private void getMysetBackupState() {
		final String url = HttpClient.cameraUrl() + "/get_mysetbackupstate.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getMysetBackupState.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				String status = extractBetweenMarkers(content,
						"<status>",
						"</status>");
				if (Utilities.isEmpty(status) || status.equals("generalerror")
						|| status.equals("fail")) {
					showErrorRetry(2131820980,
							104);
				}
				else if (status.equals("busy")) {
					new Handler(Looper.myLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							getMysetBackupState();
						}
					}, 1000);
				}
				else if (status.equals("lowbattery")) {
					showErrorWithoutRetry(getResources().getString(2131820976));
				}
				else {
					getMysetDataSize();
				}
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getMysetBackupState.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				
				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getMysetBackupState.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Starts the backup. When the camera lacks request_getmysetdata, the backup is skipped and the
	 * upload begins; otherwise state becomes 1 and the mode list is fetched.
	 */
	private void getMysetDataModeKind() {
		// マイセットをスキップ
		if (!getOiShareApplication().getCommandList().hasCgi("request_getmysetdata")) {
			updateProgress(false, null);
			sendFirmInfo();
			return;
		}

		String firstMessage = getResources().getString(2131821989);
		String secondLine = getResources().getString(2131821679);
		String message = firstMessage + "\n\n\n";
		updateProgress(true, message + secondLine);
		state = 1;

		final String url = HttpClient.cameraUrl() + "/get_mysetdatamodekind.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getMysetDataModeKind.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String mode = extractBetweenMarkers(content,
						"<mode>",
						"</mode>");
				if (Utilities.isEmpty(mode)) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				// Example: a mode value of a|b|c gives three entries, so three files are fetched
				// and saved before the upload.
				modeKinds = mode.split("\\|");

				requestMysetData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getMysetDataModeKind.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getMysetDataModeKind.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	private void getMysetDataSize() {
		final String url = HttpClient.cameraUrl() + "/get_mysetdatasize.cgi?kind=current";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getMysetDataSize.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				final String YML_SIZE = "datasize";
				String size = extractBetweenMarkers(content,
						"<" + YML_SIZE + ">", "</" + YML_SIZE + ">");
				if (Utilities.isEmpty(size)) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				// The size is parsed as a decimal int and becomes the byte count asked for from
				// offset 0.
				mysetDataSize = Integer.valueOf(size);
				getPartialMysetData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getMysetDataSize.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getMysetDataSize.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Fetches all of the current myset data in one multipart response, checks its result part, has
	 * the data part encoded and saved, then moves to the next mode kind.
	 */
	private void getPartialMysetData() {
		int offset = 0;
		int size = mysetDataSize;
		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/get_partialmysetdata.cgi?kind=current&offset=%d&size=%d",
				offset, size);

		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getPartialMysetData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				if ((null == headerMap) || headerMap.isEmpty()) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				String contentType = (String) headerMap.get("Content-Type");
				if (null == contentType) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				String boundary = null;
				int typeLength = contentType.length();
				int boundaryIndex = contentType.indexOf("boundary=");
				// The boundary is everything after "boundary=" to the end of the header; for
				// example "multipart/mixed; boundary=XYZ" gives "XYZ".
				if (0 <= boundaryIndex && boundaryIndex <= typeLength) {
					boundary = contentType.substring(boundaryIndex + 9, typeLength);
				}

				// This local shadows the mysetData field, so the backup leaves the restore buffer
				// untouched.
				byte[] mysetData = null;
				MultipartParser multipartParser = new MultipartParser();
				if (!Utilities.isEmpty(boundary)) {
					multipartParser.parse(content, boundary);
				}

				int partCount = multipartParser.getPartCount();
				// A type-1 part must report success or ok, or the loop offers retry; for type-2
				// parts the last one seen is the payload kept.
				for (int index = 0; index < partCount; index++) {
					int dataType = multipartParser.getPartType(index);

					// 1: CGI応答, 2: データ
					if (1 == dataType) {
						byte[] dataContent = multipartParser.getPartData(index);

						String result = extractBetweenMarkers(dataContent,
								"<result>", "</result>");
						if (Utilities.isEmpty(result)
								|| (!result.equals("success")
										&& !result.equals("ok")))
						{
							showErrorRetry(2131820980,
									104);
							return;
						}
					}
					else if (2 == dataType) {
						mysetData = multipartParser.getPartData(index);
						if (null == mysetData) {
							showErrorRetry(2131820980,
									104);
							return;
						}
					}
				}

				encodeAndSaveMyset(mysetData);
				// A failed save has shown the retry dialog, which sets state back to 0; the
				// backup stops there and the firmware is not sent.
				if (0 == state) {
					return;
				}
				partIndex += 1;

				if (null != progressFragment) {
					// Example: with three mode kinds the bar reads 33, 66 and then 100 as each
					// file is saved.
					int progress = partIndex * 100 / modeKinds.length;
					progressFragment.setProgress(progress);
				}

				requestMysetData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getPartialMysetData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getPartialMysetData.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Polls the camera after a restore request, once result is ok. Busy re-polls after 1 s; empty,
	 * generalerror, fail or lowbattery shows the restore error; any other status counts the file
	 * as done and loads the next one.
	 */
	private void getRestoreMysetState() {
		final String url = HttpClient.cameraUrl() + "/get_mysetrestorestate.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".getRestoreMysetState.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorMessage(2131820973);
					return;
				}

				String status = extractBetweenMarkers(content,
						"<status>",
						"</status>");
				if (Utilities.isEmpty(status) || status.equals("generalerror")
						|| status.equals("fail")) {
					showErrorMessage(2131820973);
				}
				else if (status.equals("busy")) {
					new Handler(Looper.myLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							getRestoreMysetState();
						}
					}, 1000);
				}
				else if (status.equals("lowbattery")) {
					showErrorMessage(2131820973);
				}
				else {
					partIndex += 1;

					if (null != progressFragment) {
						// Example: with four files, partIndex 1 to 4 gives 25, 50, 75 and 100.
						int progress = partIndex * 100 / mysetFileNames.length;
						progressFragment.setProgress(progress);
					}

					loadMysetFile();
				}
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".getRestoreMysetState.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".getRestoreMysetState.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Begins restore. Without request_restoremysetdata support the run ends in the completion
	 * dialog; otherwise the Myset_*.bin files in the myset folder are listed and loadMysetFile
	 * sends them one by one.
	 */
	private void prepareRestore() {
		if (!getOiShareApplication().getCommandList().hasCgi("request_restoremysetdata")) {
			showCompleteDialog();
			return;
		}

		String folderPath = getOiShareApplication().getMysetFolder();
		if (Utilities.isEmpty(folderPath)) {
			showErrorMessage(2131820973);
			return;
		}

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches the Myset_<mode>.bin names that encodeAndSaveMyset writes.
				return name.endsWith(".bin")
						&& name.startsWith("Myset_");
			}
		};

		File folder = new File(folderPath);
		mysetFileNames = folder.list(filter);

		String text = getResources().getString(2131821566);
		updateProgress(true, text);

		// Cleared so that errors before the camera answers this restore still offer retry.
		restoreStarted = false;

		loadMysetFile();
	}

	/**
	 * Asks the camera to reboot at the end of restore in launchMode 1; the completion dialog
	 * appears whether or not a response arrives.
	 */
	private void rebootCamera() {
		final String url = HttpClient.cameraUrl() + "/exec_reboot.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".rebootCamera.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				// 正常終了メッセージを表示する
				showCompleteDialog();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".rebootCamera.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				// レスポンスが無くても、完了メッセージを出しておく。
				showCompleteDialog();
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".rebootCamera.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * When isWifiSecurityOrConnected is false and connectingWifi is not set, the user is offered
	 * the Wi-Fi settings and nothing connects; the prompt text differs in restore (state 6). The
	 * retry count is reset for the polling that follows.
	 */
	private void startConnection(boolean exec) {
		// Wi-Fiの確認
		if (!isWifiSecurityOrConnected() && !connectingWifi) {
			wifiRetryCount = 0;
			showChoiceDialog((6 == state)
							? 2131820851
							: 2131820853,
					2131821769,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							connectWifi();
						}
					});
			return;
		}

		// 接続メッセージを表示する
		String title = getResources().getString(2131822246);
		showListenerDialog(title, false, progressListener);

		// カメラに接続する
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				firmwareSender = new CameraConnector(getOiShareApplication(), connectListener);
				firmwareSender.connectWifiAndStart(exec, true, rebootListener);
			}
		}, 500);

		// Cleared right after the connect is posted, so a later onPause no longer returns early.
		connectingWifi = false;
	}

	/**
	 * One step of the backup loop. While mode kinds remain, it asks the camera to prepare the data
	 * for modeKinds[partIndex] and then polls getMysetBackupState; once all are done it sets the
	 * bar to 100.
	 */
	private void requestMysetData() {
		if ((modeKinds.length <= partIndex)) {
			if (null != progressFragment) {
				progressFragment.setProgress(100);
			}

			// After 100 ms the backup dialog closes and the upload starts, unless the activity was
			// paused or began finishing in the meantime.
			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (paused || isFinishing()) {
						return;
					}

					updateProgress(false, null);
					sendFirmInfo();
				}
			}, 100);

			return;
		}

		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/request_getmysetdata.cgi?mode=%s&kind=current",
				modeKinds[partIndex]);

		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".requestMysetData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				getMysetBackupState();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".requestMysetData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".requestMysetData.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Asks the camera to apply the data just sent. restoreStarted is set as soon as any response
	 * arrives, before result is checked, so a failed result here already gives no retry.
	 */
	private void requestRestoreData() {
		final String url = HttpClient.cameraUrl() + "/request_restoremysetdata.cgi?action=restore";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".requestRestoreData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				restoreStarted = true;

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorMessage(2131820973);
					return;
				}

				// ステータス
				getRestoreMysetState();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".requestRestoreData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".requestRestoreData.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Closes the dialogs, resets state and ends the activity, handing result back to the caller.
	 */
	private void finishWithResult(int result) {
		updateProgress(false, null);
		dismissMessageDialog();

		state = 0;
		setResult(result);
		finish();
	}

	/**
	 * Ends the flow with a plain error dialog carrying result 100 and resets state to 0; failures
	 * after restoreStarted is set end up here.
	 */
	private void showErrorWithoutRetry(String message) {
		updateProgress(false, null);
		dismissMessageDialog();

		showErrorDialog(message, 100);

		state = 0;
	}

	/**
	 * Encodes one backup buffer and writes it to the myset folder as Myset_<mode>.bin, the mode
	 * taken from modeKinds[partIndex] when the callback runs. A non-zero code, a null output, no
	 * folder, a path outside the folder or a write error each offers retry with result 104.
	 */
	private void encodeAndSaveMyset(byte[] buffer) {
		final MysetInfoData info = new MysetInfoData();
		info.setSrcData(buffer);

		mysetTools.encodeMysetData(info, new MysetTools.OlyToolsListener() {
			@Override
			public void onComplete(int ret) {
				if ((0 != ret)) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				byte[] encodedData = info.getOutData();
				if (null == encodedData) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				String folderPath = getOiShareApplication().getMysetFolder();
				if (Utilities.isEmpty(folderPath)) {
					showErrorRetry(2131820980,
							104);
					return;
				}

				String filePath = folderPath + "/Myset_"
						+ modeKinds[partIndex] + ".bin";
				// Keeps a mode name from the camera that holds path parts from placing the file
				// outside the myset folder.
				if (!isInFolder(folderPath, filePath)) {
					showErrorRetry(2131820980,
							104);
					return;
				}
				// try-with-resources closes the stream on both paths; an existing file of the same
				// name is overwritten.
				try (FileOutputStream fos = new FileOutputStream(filePath)) {
					fos.write(encodedData);
					fos.flush();
				}
				catch (IOException e) {
					e.printStackTrace();
					showErrorRetry(2131820980,
							104);
				}
			}
		});
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires the target to
	 * start with the folder path plus a separator. Example: base /data/myset accepts
	 * /data/myset/Myset_a.bin but rejects /data/myset2/x.bin and /data/myset/../x.bin. Any
	 * IOException counts as outside.
	 */
	private static boolean isInFolder(String folderPath, String filePath) {
		try {
			String base = new File(folderPath).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		}
		catch (IOException e) {
			return false;
		}
	}

	/**
	 * Upload loop: each call posts the next chunk, and its response callback adds the chunk to
	 * sentBytes and calls again. The call that finds everything sent closes the stream, sets 100%,
	 * and after a delay shows the status message; checkFirmData runs 3 s later. Example: a
	 * 2,500,000-byte file with 1,048,576-byte chunks posts at offsets 0, 1,048,576 and 2,097,152,
	 * the last chunk 402,848 bytes.
	 */
	private void sendFirmData() {
		// 追い越したら終わり
		if ((fileLength <= sentBytes)) {
			if (null != firmwareStream) {
				try {
					firmwareStream.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				firmwareStream = null;
			}

			if (null != progressFragment) {
				progressFragment.setProgress(100);
			}

			// 10 ms in launchMode 1 and 1000 ms otherwise before the progress dialog gives way to
			// the status message.
			int delay = (1 == launchMode) ? 10 : 1000;
			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					updateProgress(false, null);

					// 状態遷移メッセージを表示する
					String firstMessage = getResources().getString(2131820812)
							+ "\n\n";
					String message = firstMessage + getResources().getString(2131821679);
					showListenerDialog(message, false, progressListener);

					// カメラステータスの取得処理へ遷移
					new Handler(Looper.myLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							checkFirmData();
						}
					}, 3000);
				}
			}, delay);

			return;
		}

		// ストリームがなかったら作成
		if (null == firmwareStream) {
			// If the file cannot be opened, this call returns without posting anything.
			try {
				firmwareStream = new FileInputStream(firmwarePath);
			}
			catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
		}

		// プログレス
		if (null != progressFragment) {
			// Percentage before this chunk; at offset 2,097,152 of 2,500,000 it shows 83.
			int progress = (int) (sentBytes * 100 / fileLength);
			progressFragment.setProgress(progress);
		}

		// A non-positive configured chunk size falls back to 1,048,576 bytes, and the last chunk
		// is cut down to the bytes left.
		int chunkSize = getOiShareApplication().getTransferConfig().getChunkSize();
		if (chunkSize <= 0) {
			chunkSize = 1048576;
		}
		if ((fileLength - sentBytes) < chunkSize) {
			chunkSize = (int) (fileLength - sentBytes);
		}

		// 送信URL
		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/fwup_sendsplit.cgi?OffsetPos=%d&Byte=%d",
				sentBytes, chunkSize);

		String msg = ".sendFirmData url=" + url;
		AppLogger.debugIfLoggable(TAG, TAG + msg);

		// 送信分を読み込む
		byte[] byteArray = new byte[chunkSize];
		try {
			firmwareStream.read(byteArray, 0, chunkSize);
		}
		catch (IOException e) {
			e.printStackTrace();
			return;
		}

		final int TIME_OUT_MILLIS_SEC = 30000;
		final int finalChunkSize = chunkSize;

		// Posted with a 30 s timeout. On error the stream is closed, so a retry, which runs
		// sendFirmInfo again, reopens the file and sends from offset 0.
		getOiShareApplication().getHttpClient().post(url, byteArray, new HttpClient.ResponseCallback() {
			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".sendFirmData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				if (null != firmwareStream) {
					try {
						firmwareStream.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
					firmwareStream = null;
				}

				showErrorMessage(2131820777);
			}

			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".sendFirmData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				sentBytes += finalChunkSize;

				sendFirmData();
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".sendFirmData.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		}, TIME_OUT_MILLIS_SEC);
	}

	/**
	 * Starts the upload: state 2, the length taken from the file on disk, sentBytes reset. The
	 * size is announced through fwup_sendinfo.cgi and sendFirmData runs on any response. A missing
	 * file reads as length 0, so sendFirmData goes straight to its finished branch.
	 */
	private void sendFirmInfo() {
		Resources resources = getResources();
		String firstMessage = resources.getString(2131822166)
				+ "\n\n\n";
		String secondLine = resources.getString(2131821679);
		updateProgress(true, firstMessage + secondLine);
		state = 2;

		// ファイルのサイズ
		fileLength = new File(firmwarePath).length();
		sentBytes = 0;

		// URL
		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/fwup_sendinfo.cgi?ObjectCompressSize=%d", fileLength);

		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".sendFirmInfo.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				sendFirmData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".sendFirmInfo.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".sendFirmInfo.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Restore counterpart of sendFirmData: slices mysetData from sentBytes in chunks of the
	 * configured size (1,048,576-byte fallback) and posts each with a 30 s timeout, going on only
	 * when the reply's result is ok. When every byte is sent, the buffer is released and
	 * requestRestoreData asks the camera to apply it.
	 */
	private void sendPartialMysetData() {
		if (mysetDataLength <= sentBytes) {
			mysetData = null;

			requestRestoreData();
			return;
		}

		if (null == mysetData) {
			showErrorMessage(2131820973);
			return;
		}

		int size = getOiShareApplication().getTransferConfig().getChunkSize();
		if (size <= 0) {
			size = 1048576;
		}
		if ((mysetDataLength - sentBytes) < size) {
			size = (int) (mysetDataLength - sentBytes);
		}

		byte[] byteArray = new byte[size];
		try {
			System.arraycopy(mysetData, (int) sentBytes, byteArray, 0, size);
		}
		catch (Exception e) {
			e.printStackTrace();
			showErrorMessage(2131820973);
			return;
		}

		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/send_partialmysetdata.cgi?offset=%d&size=%d", sentBytes, size);

		final int finalSize = size;

		getOiShareApplication().getHttpClient().post(url, byteArray, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".sendPartialMysetData.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");
				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorMessage(2131820973);
					return;
				}

				sentBytes += finalSize;

				sendPartialMysetData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".sendPartialMysetData.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".sendPartialMysetData.onReading total=" + loadedBytes
						+ " reading=" + currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		}, 30000);
	}

	/**
	 * Per-file step of restore. Once every file is done it sets 100%, then 100 ms later hides the
	 * progress, resets the firmware state and either reboots the camera (launchMode 1) or shows
	 * the completion dialog. Until then it reads the next file whole into mysetData, resets
	 * sentBytes and hands it to decodeMysetData.
	 */
	private void loadMysetFile() {
		if ((mysetFileNames.length <= partIndex)) {
			if (null != progressFragment) {
				progressFragment.setProgress(100);
			}

			new Handler(Looper.myLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					updateProgress(false, null);
					
					resetFirmupState();
					if (1 == launchMode) {
						rebootCamera();
					}
					else {
						showCompleteDialog();
					}
				}
			}, 100);

			return;
		}

		String folderPath = getOiShareApplication().getMysetFolder();
		if (Utilities.isEmpty(folderPath)) {
			showErrorMessage(2131820973);
			return;
		}

		String filePath = folderPath + "/" + mysetFileNames[partIndex];
		File mysetFile = new File(filePath);
		// decodeMysetData later overwrites this length with the decoded length, which is the size
		// the camera is told.
		mysetDataLength = mysetFile.length();
		sentBytes = 0;

		InputStream inputStream = null;
		mysetData = new byte[(int) mysetDataLength];

		try {
			inputStream = new FileInputStream(filePath);

			int length = inputStream.available();
			byte[] buf = new byte[length];
			mysetData = buf;
			inputStream.read(buf);
			inputStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			if (null != inputStream) {
				try {
					inputStream.close();
				}
				catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			showErrorMessage(2131820973);
			return;
		}

		decodeMysetData();
	}

	/**
	 * Tells the camera the decoded byte count before the chunks are sent. The reply needs result
	 * ok and a non-empty size, whose value is not compared, before sendPartialMysetData starts.
	 */
	private void setMysetDataSize() {
		String url = String.format(Locale.US,
				HttpClient.cameraUrl() + "/set_mysetdatasize.cgi?size=%d", mysetDataLength);
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".setMysetDataSize.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				String result = extractBetweenMarkers(content,
						"<result>",
						"</result>");

				if (Utilities.isEmpty(result) || !result.equals("ok")) {
					showErrorMessage(2131820973);
					return;
				}

				final String YML_SIZE = "size";
				String size = extractBetweenMarkers(content,
						"<" + YML_SIZE + ">", "</" + YML_SIZE + ">");
				if (Utilities.isEmpty(size)) {
					showErrorMessage(2131820973);
					return;
				}

				sendPartialMysetData();
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".setMysetDataSize.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				showErrorMessage(2131820777);
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".setMysetDataSize.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}

	/**
	 * Replaces any open alert with a completion message that can't be cancelled and whose button
	 * finishes with result 100, and logs a FW_Complete analytics event each time it is shown.
	 */
	private void showCompleteDialog() {
		if ((null != alertDialog) && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(null);
		builder.setMessage(2131821697);
		builder.setCancelable(false);
		builder.setPositiveButton(2131820824,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithResult(100);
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
				// Clears the field only if it still points to this dialog, so dismissing an older
				// dialog does not drop a newer one.
				if (alertDialog == dialog) alertDialog = null;
			}
		});

		alertDialog.show();

		// ＦＷアップ完了のカウント
		HashMap map = new HashMap();
		map.put("key", "FW_Complete");

		Analytics analytics = Analytics.getInstance(getApplicationContext());
		analytics.logEventWithParams(10, map);
	}

	/**
	 * The checkbox shows only in launchMode 1; in other modes it stays gone.
	 */
	private void setViewsVisible(boolean visible) {
		int visibility = visible ? View.VISIBLE : View.GONE;
		actionButton.setVisibility(visibility);
		scrollView.setVisibility(visibility);
		subText.setVisibility(visibility);
		imageView.setVisibility(visibility);

		if (1 == launchMode) {
			checkBox.setVisibility(visibility);
		}
		else {
			checkBox.setVisibility(View.GONE);
		}
	}

	/**
	 * Retry dialog whose cancel button finishes with result 100.
	 */
	private void showErrorMessage(int msg) {
		showErrorRetry(msg, 100);
	}

	/**
	 * Resolves the string resource and passes it to showRetryDialog with the given result.
	 */
	private void showErrorRetry(int msg, int result) {
		Resources resources = getResources();
		showRetryDialog(resources.getString(msg), result);
	}

	/**
	 * Nothing is shown while paused is set or the activity is finishing. Once restoreStarted is
	 * set, the user only gets a plain message with no retry.
	 */
	private void showRetryDialog(String detail, final int result) {
		String msg = ".showMessageRetry";
		AppLogger.debugIfLoggable(TAG, TAG + msg);

		// 一時停止中は表示しない
		if (paused || isFinishing()) {
			return;
		}

		if (restoreStarted) {
			String fullMessage = detail + "\n";
			String newMessage = fullMessage
					+ getResources().getString(2131820786);
			showErrorWithoutRetry(newMessage);
			return;
		}

		try {
			dismissMessageDialog();
			updateProgress(false, null);

			// Retry reconnects with exec true. State 0 makes that rerun from the start of backup
			// or upload, while state 6 is kept so a retry resumes restore at the first file.
			if (6 != state) {
				state = 0;
			}

			if ((null != alertDialog) && alertDialog.isShowing()) {
				alertDialog.dismiss();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(null);
			builder.setMessage(detail);
			builder.setCancelable(false);
			builder.setPositiveButton(2131821974,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startConnection(true);
						}
					});
			builder.setNegativeButton(2131822325,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishWithResult(result);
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
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows, updates or removes the single progress dialog. With show true it creates the dialog
	 * when it is missing and otherwise sets its text; with show false it dismisses whatever
	 * fragment holds the tag and clears progressFragment.
	 */
	private void updateProgress(final boolean show, final String message) {
		// ダイアログを新規作成
		if (null == progressFragment && show) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
			// If a fragment with the tag already exists, progressFragment stays null. The first
			// call posts one retry 100 ms later and returns; that retry sees progressPending set,
			// falls through to the removal branch and dismisses the old fragment, and a later show
			// creates a fresh one.
			if (fragment instanceof FirmupProgressDialogFragment) {
				// 既にダイアログが存在する場合は何もせず次回更新
			}
			else {
				progressFragment = FirmupProgressDialogFragment.newInstance(message,
						null,
						false,
						false,
						new FirmupProgressDialogFragment.OnDialogButtonListener() {
							@Override
							public int describeContents() {
								return 0;
							}

							@Override
							public void writeToParcel(Parcel dest, int flags) {
							}

							@Override
							public void onButtonClick(int button, int action) {
							}
						});
			}

			if (null != progressFragment) {
				// 表示
				progressFragment.show(getSupportFragmentManager(), PROGRESS_FRAGMENT_TAG);
				// progressPending is cleared whenever a dialog is shown, updated or removed, so a
				// later failed creation can post its own retry.
				progressPending = false;
			}
			else {
				if (!progressPending) {
					progressPending = true;

					// ダイアログが生成されなかった場合は少し待って再試行
					Handler handler = new Handler(Looper.myLooper());
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							updateProgress(show, message);
						}
					}, 100);
					return;
				}
			}
		}

		// ダイアログの内容を更新
		if (show && (null != progressFragment)) {
			progressFragment.setMessageTextAsync(message);
			progressPending = false;
		}
		else {
			// ダイアログを削除
			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.findFragmentByTag(PROGRESS_FRAGMENT_TAG);
			if (fragment instanceof FirmupProgressDialogFragment) {
				((FirmupProgressDialogFragment) fragment).dismiss();
			}
			progressFragment = null;
			progressPending = false;
		}
	}
	
	/**
	 * ＦＷ更新を開始
	 * 
	 */
	private void startUpdate() {
		// On status success it shows the pages, sets state 3, calls deleteNonMysetFirmwareFiles
		// and changes the title; an empty or other status offers retry. The message dialog closes
		// 500 ms after any response.
		final String url = HttpClient.cameraUrl() + "/fwup_update.cgi";
		getOiShareApplication().getHttpClient().get(url, new HttpClient.ResponseCallback() {
			@Override
			public void onReceive(int statusCode, Map headerMap,
					byte[] content) {
				String msg = ".startUpdate.onReceive statusCode=" + statusCode;
				AppLogger.debugIfLoggable(TAG, TAG + msg);

				final String YML_STATUS = "status";
				String status = extractBetweenMarkers(content, "<" + YML_STATUS + ">", "</"
						+ YML_STATUS + ">");
				if (Utilities.isEmpty(status)) {
					showErrorMessage(2131820777);
					return;
				}
				else if (status.toLowerCase().equals("success")) {
					setViewsVisible(true);
					state = 3;
					
					deleteNonMysetFirmwareFiles();

					ActionBar actionBar = getActionBar();
					if (null != actionBar) {
						actionBar.setTitle(2131820787);
					}
				}
				else {
					showErrorMessage(2131820777);
				}
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						dismissMessageDialog();
					}
				}, 500);
			}

			@Override
			public void onError(int statusCode, Throwable root, int statusCodeEx) {
				String msg = ".startUpdate.onError statusCode=" + statusCode
						+ " venderCode=" + statusCodeEx;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				// Vendor code 520 offers retry. Otherwise, with Wi-Fi security not enabled the
				// error is handled like success, and with it enabled retry is offered.
				if (520 == statusCodeEx) {
					showErrorMessage(2131820777);
				}
				else {
					if (!getOiShareApplication().getWifiInfo().isSecurityEnabled()) {
						msg = ".startUpdate.onError Wi-Fiが切断されていたら成功扱いにする。";
						AppLogger.debugIfLoggable(TAG, TAG + msg);

						setViewsVisible(true);
						state = 3;

						deleteNonMysetFirmwareFiles();

						ActionBar actionBar = getActionBar();
						if (null != actionBar) {
							actionBar.setTitle(2131820787);
						}
					}
					else {
						showErrorMessage(2131820777);
					}
				}
			}

			@Override
			public String onReading(long loadedBytes, long currentBytesPerSecond) {
				String msg = ".startUpdate.onReading total=" + loadedBytes + " reading="
						+ currentBytesPerSecond;
				AppLogger.debugIfLoggable(TAG, TAG + msg);
				return null;
			}
		});
	}
}
