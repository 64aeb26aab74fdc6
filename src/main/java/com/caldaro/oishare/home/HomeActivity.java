/*
 * Drives the home screen of the camera companion app. Tile listeners open remote control, image
 * transfer, a shooting guide, photo editing and location logging, each guarded by the inherited
 * running and pendingTransition flags. Camera Wi-Fi is reached through a CameraConnector whose
 * ConnectionListener callbacks land in this activity, and BLE detection through BleConnectManager
 * updates the device icons. After resume, a chain of dialogs runs in order: background-location
 * permission, A-GPS notices, then the save-location choice. Most dialogs share currentDialog so
 * only one is up at a time, and transitionAfterConnect records which tile to tap again once a
 * connection completes.
 */
package com.caldaro.oishare.home;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.text.HtmlCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import app.util.AnalyticsTracker;
import app.util.AppLog;
import com.caldaro.oishare.AppUtils;
import com.caldaro.oishare.BaseActivity;
import app.util.CameraInfo;
import app.util.CgiResponseParser;
import com.caldaro.oishare.CompletionCallback;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.ImageFile;
import com.caldaro.oishare.InfoDialog;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.R;
import app.util.SettingsStore;
import com.caldaro.oishare.connect.BrowseState;
import com.caldaro.oishare.connect.CameraConnector;
import com.caldaro.oishare.info.InformationActivity;
import com.caldaro.oishare.info.TabletUtils;
import com.caldaro.oishare.palette.jorudan.baseAct.ImageSelectActivity;
import com.caldaro.oishare.resize.ConfusionFeature;
import com.caldaro.oishare.service.TransferSession;
import com.caldaro.oishare.settings.SettingsPrivacyPolicyActivity;
import com.caldaro.oishare.trans.BlePowOnActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.track.BaseDialogFragment;
import com.caldaro.oishare.view.AnimationToggleButton;
import com.caldaro.oishare.view.ChoiceDialogFragment;
import com.caldaro.oishare.view.MessageToast;

import ble.lib.scan.core.BleDevice;
import ble.lib.scan.core.BleScanner;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements CameraConnector.ConnectionListener so the connector made in ensureConnector or
 * checkConnectWifi reports AP connection, errors, Wi-Fi changes, failures and timeouts here; most
 * of those callbacks hop to the UI thread with runOnUiThread before touching views.
 */
public class HomeActivity extends BaseActivity implements CameraConnector.ConnectionListener
{
	/** ログ用のタグ. */
	private static final String logTag = HomeActivity.class.getSimpleName();
	
	/**
	 * One tag both shows the save-location ChoiceDialogFragment in showSdMessage and finds it
	 * again in onPauseCleanup to dismiss it, and showSdMessage also uses it to avoid stacking a
	 * second copy.
	 */
	private static final String SAVE_LOCATION_DIALOG_TAG = logTag + ":SaveLocationListFlagmentDialogTag";
	
	/** 共有用の一時ファイル */
	public static final List<ImageFile> transferredFiles = new ArrayList<>();
	
	// ダイアログのメッセージID
	private static final int DIALOG_ERR_REL_MODE = 1;
	/**
	 * These ids are the cases switched on in showDialogMessage; pendingDialogMessage can hold any
	 * of them because onActivityResult copies it from the returning intent, and resumeProc shows
	 * any positive value.
	 */
	private static final int DIALOG_SETUP_COMPLETE = 2;
	private static final int DIALOG_AUTO_IMPORT_PROCESSING_ON_CAMERA = 3;
	private static final int DIALOG_RECONNECT_CAMERA_AP = 4;
	private static final int DIALOG_REQ_SHARE_IMAGE = 6;
	private static final int DIALOG_DUAL_CARD = 7;
	private static final int DIALOG_REQ_AUTO_IMPORT = 9;
	private static final int DIALOG_REQ_RAW = 10;
	private static final int DIALOG_BLE_CONNECT = 11;
	private static final int DIALOG_GPS_PERMISSION = 12;
	private static final int DIALOG_AGPS_UPDATE = 13;
	
	// ハンドラーのメッセージ
	private static final int MSG_ANIMATE_DEVICE_SEEK = 2;
	/**
	 * These are the what values read by HomeHandler; MSG_ANIMATE_DEVICE_SEEK has no case of its
	 * own and reaches animateSeekBarStep through the default branch, so any unlisted what value
	 * also steps the seek bar.
	 */
	private static final int MSG_SET_PLAY_MODE = 5;
	private static final int MSG_SHOW_TRANS_RETRY = 6;
	private static final int MSG_SHOW_DRAWER = 7;
	private static final int MSG_CLOSE_DEVICE_DRAWER = 8;
	private static final int MSG_REMOCON_RETRY = 9;
	private static final int MSG_RESUME_AFTER = 10;
	private static final int MSG_RESUME_PROC = 12;
	private static final int MSG_CONNECT_TIMEOUT = 13;
	private static final int MSG_STOP_CONNECT = 14;
	
	/**
	 * Created in onCreate as a HomeHandler and emptied in onPauseCleanup and onDestroy;
	 * connectWifi, stopConnect, onConnectCameraAP and onCameraError null-check it, the other users
	 * assume onCreate has run.
	 */
	private Handler handler;
	
	/**
	 * Made lazily by ensureConnector or checkConnectWifi and set back to null by releaseConnector
	 * and onDestroy, so it is null between a pause cleanup and the next connection attempt; that
	 * is why callers check it.
	 */
	private CameraConnector cameraConnector;
	
	/** 戻るボタン押下済みフラグ */
	private boolean isTransitioning;
	
	/**
	 * Becomes true on the first window focus change, after text sizes are laid out; the worker
	 * thread in checkBleAutoImportState polls it every 100 ms before showing the Bluetooth prompt.
	 */
	private boolean isWindowPositioned = false; //!<初回のウィンドウ描写の判定フラグ
	
	/**
	 * Set by prepareConnectWifi: false for a QR-code connection, which disables the tiles and
	 * shows the loading view; stopConnect puts it back to true. Failure dialogs in connectWifi and
	 * onConnectFailedRetry appear only while it is false.
	 */
	private boolean isWifiStandard = true; //!< WiFi接続の規格標準（標準設定以外はインジゲーターを動かす）の判定フラグ
	
	/**
	 * Filled by prepareConnectWifi and cleared by stopConnect; connect, check and waitConnect
	 * receive it, and onConnectCameraAP and updatePreferenceBleInfo read the BLE fields from it.
	 */
	private QrCodeParser.QrConnectInfo connectInfo = null;
	
	// ホームの状態を表すフラグ
	private boolean isActive = false;
	
	private boolean isHomeShown = false;
	
	/** ペンディング中の転送処理のキー. */
	private int pendingKeyTrans = -1;
	
	/** カメラのQRコード情報 */
	private String qrCodeValue = null;
	
	/** QRコードから取得したBLE用のMACアドレス */
	private String bleAddress = null;
	
	/** ペンディング中のダイアログのメッセージID. */
	private int pendingDialogMessage = -1;
	
	/** 再生モード変更中フラグ. */
	private boolean isRetRemoconPending = false;
	
	/** ダイアログ用 */
	private AlertDialog currentDialog = null;
	
	/** ドロワーレイアウト 左側スライドメニュー */
	private DrawerLayout drawerLayout = null;
	
	/** 位置情報設定ダイアログ */
	private AlertDialog locationDialog = null;
	
	private Integer pendingRequestCode = null;
	
	/** BT設定待ち */
	private boolean isBleWaiting = false;
	
	private boolean isPendingPermission = false;
	
	/** WI-Fi設定待ちフラグ */
	private boolean isWaitingWifiSettings = false;

	/** 転送画像リスト */
	private String imageListText = "";
	
	/** targetSlot */
	private int targetSlot = -1;
	
	/** BT設定時のキャンセル判定用 */
	private boolean isBtCancelled = false;
	
	/** 画像数取得中判定 */
	private boolean isCountingImages = false;
	
	/** BLE検出判定用 */
	private boolean isBleDetected = false;
	
	/** ハンドル機能 */
	private LinearLayout noBleHandleLayout = null;
	/**
	 * The two handle layouts move as a pair: exactly one is visible, chosen by whether a BLE name
	 * is stored under str.bleName (onCreate, switchHandleDevice, updateDeviceAreaForBle).
	 */
	private LinearLayout bleHandleLayout = null;
	
	/** リモコン表示モードダイアログ */
	private ChoiceDialogFragment remoconModeDialog = null;
	
	/** 接続直後の処理決定用フラグ */
	private boolean isJustConnected = false;

	/** BleConnectManager */
	private BleConnectManager bleManager = null;
	
	/** CCPAのアップデートフラグ */
	private boolean isUpdateCcpa = false;
	
	/** 起動元モジュール名 */
	private String startFromModule = null;
	
	/** 接続後の遷移先 0:無し, 1:画像転送, 2:リモコン, 3:画像転送(Wi-Fi設定後), 4:リモコン(Wi-Fi設定後) */
	private int transitionAfterConnect = 0;
	
	/**
	 * Request code for the background-location request in showGpsPermissionDialog;
	 * onRequestPermissionsResult acts only on this code.
	 */
	private final int PERMISSION_REQUEST_CODE = 10101;
	
	/** ログ記録のトグルボタン */
	private AnimationToggleButton logToggle = null;
	
	/** 接続失敗後の再表示フラグ */
	private boolean wasConnectFailed = false;
	
	/** 接続失敗回数. */
	private int connectRetryCount = 0;
	
	/** リモコンモード. */
	private String remoconMode = "control";
	
	/** 保存先選択を表示したかどうかのフラグ. */
	private boolean isAutoImportPromptShown = false;
	
	/** BLE検出開始を遅らせるフラグ */
	private boolean useLongBleDelay = false;

	
	/**
	 * Registered in onCreate only when the th_dump_key resource reads as true; it returns true so
	 * the long press is consumed and no click follows.
	 */
	private View.OnLongClickListener settingsLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v)
		{
			// Boolean.valueOf yields true only for the text "true" in any letter case, so any
			// other resource value makes the long press do nothing.
			String debugMode = getResources().getString(R.string.th_dump_key);
			if (Boolean.valueOf(debugMode))
			{
				//隠しコマンドっぽく
				fillDebugFileList();
			}
			return true;
		}
	};

	/**
	 * Opens settings; like the other tile listeners it sets running so a second tap is ignored
	 * until onResume or onActivityResult sets running back to false.
	 */
	private View.OnClickListener settingsClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#settnigs");

			// A tap while running is already true is dropped without any feedback.
			if(running){
				return;
			}
			running = true;
			
			//アプリ開始が終了しているかチェック
			if(!isAppStarted()){
				if(AppLog.isDebug()) AppLog.debug(logTag, "\u958b\u59cb\u3055\u308c\u3066\u3044\u306a\u3044\u306e\u3067\u629c\u3051\u307e\u3059\u3002");
				return ;
			}
			// pendingTransition makes resumeProc and setPlayMode return early while another screen
			// is being opened.
			pendingTransition = true;
			
			//設定画面への遷移
			showSettings();
		}
	};

	
	/**
	 * Same guard sequence as the settings listener, ending in the help screen.
	 */
	private View.OnClickListener helpClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if(running){
				return;
			}
			running = true;
			
			//アプリ開始が終了しているかチェック
			if(!isAppStarted()){
				return ;
			}
			pendingTransition = true;
			
			//ヘルプ画面への遷移
			showHelp();
		}
	};

	
	/**
	 * Unlike the settings and help listeners, no app-start check is made before opening the
	 * easy-connect screen.
	 */
	private View.OnClickListener deviceConnectClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#deviceConnect");

			if(running){
				return;
			}
			running = true;
			pendingTransition = true;
			
			showEasyConnect();
		}
	};

	
	/**
	 * Drives the "slide to disconnect" bar: the label fades as the thumb moves, and only a drag
	 * released at the end shuts the camera down.
	 */
	private SeekBar.OnSeekBarChangeListener unconnectSeekListener = new SeekBar.OnSeekBarChangeListener(){
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// Alpha falls linearly with progress: with max 100, progress 0 gives 255, 50 gives 127
			// and 100 gives 0.
			float val = (float)progress / (float)seekBar.getMax();
			val = 1.0f - val;
			TextView textView_deviceConnect = (TextView)findViewById(R.id.textView_deviceConnect);
			textView_deviceConnect.setTextColor(Color.argb((int)(255 * val), 255, 255, 255));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar){
			if(AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnSeekBarChangeListener.onStartTrackingTouch");
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar){
			if(AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnSeekBarChangeListener.onStopTrackingTouch");

			//ホーム画面が有効でなければ何もしない
			if(!isActive){
				if(AppLog.isDebug()) AppLog.debug(logTag, "\u30a4\u30d9\u30f3\u30c8\u7121\u52b9\u306b\u3057\u307e\u3059\u3002");
				return ;
			}
			
			// A release short of the end snaps back to 0 and nothing else happens; at max the bar
			// also resets, the device drawer closes and deviceShutdown asks the camera to power
			// off.
			int max = seekBar.getMax();
			int val = seekBar.getProgress();
			if(max > val){
				seekBar.setProgress(0);
				//離して戻るのでそれ以外の処理はしない
			}else{
				seekBar.setProgress(0);
				SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
				slidingDrawer.animateClose();
				deviceShutdown();
			}
		}
	};
	
	
	/**
	 * Remote tile: deferred while a play-mode switch is still running, otherwise startRemocon
	 * decides between connecting first and opening the remote screen.
	 */
	private View.OnClickListener remoconClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			AppLog.info(logTag, logTag + " listenerRemoconButton");

			if(running){
				return;
			}
			running = true;

			// Drops any queued post-connect tap so resetHomeState does not click a tile again
			// after this one is handled.
			transitionAfterConnect = 0;
			
			// While a play-mode switch is pending, the flag is cleared and MSG_REMOCON_RETRY
			// reruns startRemocon after 3 s; a successful switch in setPlayMode fires a queued
			// retry at once. running stays true in the meantime.
			if (isRetRemoconPending)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "\u518d\u751f\u30e2\u30fc\u30c9\u306e\u5909\u66f4\u304c\u7d42\u4e86\u3057\u3066\u3044\u306a\u3044\u306e\u3067\u629c\u3051\u307e\u3059\u3002 flgRetRemocon: " + isRetRemoconPending);
				
				isRetRemoconPending = false;
				
				// 少し待ってからリモコン処理を再試行する
				if (handler.hasMessages(MSG_REMOCON_RETRY))
				{
					handler.removeMessages(MSG_REMOCON_RETRY);
				}
				
				handler.sendEmptyMessageDelayed(MSG_REMOCON_RETRY, 3000);
				
				return;
			}
			
			// 処理を開始する
			startRemocon();
		}
	};
	
	
	/**
	 * Image transfer tile: chooses between the BLE power-on screen, the camera-connect screen, a
	 * Wi-Fi connect that re-taps this tile later, and the transfer screen itself.
	 */
	private View.OnClickListener imgTransClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#imgTrans");
			
			// running is checked here but only set further down, because some branches below
			// return without setting it.
			if (running)
			{
				return;
			}
			
			transitionAfterConnect = 0;
			
			OIShareApplication application = getApp();
			application.setTransStarted(true);
			
			BrowseState browseState = application.getBrowseState();
			// Not on camera Wi-Fi: with a paired BLE name and the camera seen over BLE, go to the
			// power-on screen. Below Android 10 both branches choose the transfer screen when no
			// SSID or password is saved and the camera-connect screen otherwise; Android 10 and
			// later fall through to the code below.
			if (!browseState.isWifiConnected())
			{
				SettingsStore settings = application.getSettings();
				String ssid = settings.getString("str.wifi.camera.ssid");
				String wifiPass = settings.getString("str.wifi.camera.password");
				String bleName = settings.getString("str.bleName");
				if (null != bleName && !bleName.isEmpty())
				{
					running = true;
					
					if (isBleDetected)
					{
						startBlePowOn(false);
						return;
					}
					
					if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT)
					{
						if (AppUtils.isEmpty(ssid) || AppUtils.isEmpty(wifiPass))
						{
							// WiFi接続設定をしていない場合
							showImgTrans();
						}
						else
						{
							// カメラ・スマートフォン間のWiFi接続を試みる
							showCameraConnect();
						}
						
						return;
					}
				}
				else if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT)
				{
					if (AppUtils.isEmpty(ssid) || AppUtils.isEmpty(wifiPass))
					{
						// WiFi接続設定をしていない場合
						showImgTrans();
					}
					else
					{
						// カメラ・スマートフォン間のWiFi接続を試みる
						showCameraConnect();
					}

					return;
				}
			}
			
			// Reached when Wi-Fi is already up, or on Android 10 and later when the camera was not
			// seen over BLE.
			running = true;
			pendingTransition = true;

			SettingsStore settings = application.getSettings();
			String ssid = settings.getString("str.wifi.camera.ssid");
			String wifiPass = settings.getString("str.wifi.camera.password");
			// On Android 10 and later with a saved SSID and either a saved password or no
			// direct-join ability, connect first and store transition 1 so resetHomeState taps
			// this tile again; otherwise open the transfer screen now.
			if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT && !browseState.isWifiConnected() && !AppUtils.isEmpty(ssid) && (!AppUtils.isEmpty(wifiPass) || !canConnectWifiDirectly()))
			{
				// カメラ・スマートフォン間のWiFi接続を試みる
				transitionAfterConnect = 1;
				
				connectWifi(null);
			}
			else
			{
				showImgTrans();
			}
		}
	};
	
	
	/**
	 * Guide tile: opens the shooting-guide page built from the most recently connected camera
	 * name.
	 */
	private View.OnClickListener learnSupportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#learnSupport");
			
			if(running){
				return;
			}
			running = true;
			
			InfoDialog dialog = new InfoDialog(getApp());
			// Opening the support page counts as a photo-guide use for the store review.
			dialog.clearNotice();
			
			pendingTransition = true;
			//Webへ遷移する
			showLearnSupport();
		}
	};
	
	
	/**
	 * Edit tile: the first tap shows a guide and sets is.ShowEdit, so the image picker opens from
	 * the second tap on.
	 */
	private View.OnClickListener imgEditClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#imgEdit");
			
			if(running){
				return;
			}
			running = true;
			pendingTransition = true;
			
			// is.ShowEdit is written only in the else branch below, so the guide appears once per
			// stored settings.
			if (getApp().getSettings().getFlag("is.ShowEdit"))
			{
				Intent intent = new Intent(HomeActivity.this, ImageSelectActivity.class);
				startActivity(intent);
			}
			else
			{
				SettingsStore settings = getApp().getSettings();
				settings.setFlag("is.ShowEdit", true);
				showGuide(9, 1, true);
			}
		}
	};
	
	
	/**
	 * Location tile: ignored while the device drawer covers it; the first use shows a guide and
	 * sets is.ShowGps, later taps open the location screen.
	 */
	private View.OnClickListener addLocationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate#OnClickListener.onClick#addLocation");
			
			SlidingDrawer slidingDrawer_device = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
			ConstraintLayout layout_addLocation = (ConstraintLayout)findViewById(R.id.layout_addLocation);
			// The tap is dropped when the open drawer's bottom edge lies below the tile's: drawer
			// top 0 plus height 900 gives 900 against tile top 600 plus height 200 giving 800, so
			// the tap is ignored.
			int status = slidingDrawer_device.getTop() + slidingDrawer_device.getHeight();
			int status2 = layout_addLocation.getTop() + layout_addLocation.getHeight();
			if (slidingDrawer_device.isOpened() && status > status2)
			{
				return;
			}
					
			if(running){
				return;
			}
			running = true;
			pendingTransition = true;
			
			if (getApp().getSettings().getFlag("is.ShowGps"))
			{
				showAddLocation();
			}
			else
			{
				SettingsStore settings = getApp().getSettings();
				settings.setFlag("is.ShowGps", true);

				showGuide(6, 1, true);
			}
		}
	};
	
	
	/**
	 * Log toggle: switching on passes through the battery and geotag notices before logging
	 * starts; switching off while logging asks whether to stop and share.
	 */
	private AnimationToggleButton.ToggleListener logToggleListener = new AnimationToggleButton.ToggleListener() {
		
		@Override
		public void onToggle(boolean checked)
		{
			// The subtitle follows the new toggle state before any dialog opens, so it is correct
			// even if the dialog is cancelled.
			updateGeotagSubtitle();
			
			TransferSession tSession = getApp().getTransferSession();
			if (checked)
			{
				showGpsBatteryWarning();
			}
			else
			{
				// ログデータの書き込みを終了する
				if (tSession.isLogging())
				{
					showLogShareDialog();
				}
			}
		}
	};
	
	
	/**
	 * The info icon opens the left drawer built in initDrawer.
	 */
	private View.OnClickListener infoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (drawerLayout != null)
			{
				drawerLayout.openDrawer(Gravity.START);
			}
		}
	};
	
	
	/** ホーム画面BLE検出処理 */
	private BleConnectManager.OlyBleDetectListener bleDetectListener = new BleConnectManager.OlyBleDetectListener() {
		
		@Override
		public void onResult(int result, ArrayList<BleDevice> bleList)
		{
			AppLog.info(logTag, new StringBuilder().append(logTag).append(".OlyBleDetectListener.onResult result=").append(result)
					.append(" bleList=").append(bleList == null ? 0 : bleList.size()).toString());
			
			// A result arriving after finish() is ignored so no view or dialog is touched on a
			// closing activity.
			if (isFinishing())
			{
				// finishしているので以後の処理はいらない
				AppLog.info(logTag, logTag + ".OlyBleDetectListener.onResult \u65e2\u306b\u7d42\u4e86\u3057\u3066\u3044\u308b\u306e\u3067\u4f55\u3082\u3057\u306a\u3044");
				return;
			}

			// Result 1 is handled without the device list: detection counts only when the manager
			// is not pairing, and the icons are refreshed.
			if (1 == result)
			{
				isBleDetected = !bleManager.isPairing();
				AppLog.info(logTag, logTag + ".OlyBleDetectListener.onResult BLE\u63a5\u7d9a\u6e08 PairingFlag=" + bleManager.isPairing());
				
				updateDeviceAreaForBle();
				return;
			}
			
			// Result 36 drops detection, then after 1 s takes a fresh manager from the application
			// and restarts the dialog chain with DIALOG_GPS_PERMISSION.
			if (36 == result)
			{
				AppLog.info(logTag, logTag + ".OlyBleDetectListener.onResult \u7d42\u4e86\u51e6\u7406\u304c\u3055\u308c\u305f OlyBleMgr\u518d\u53d6\u5f97");
				isBleDetected = false;
				
				updateDeviceAreaForBle();
				
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run()
					{
						bleManager = getApp().getBleManager();
						showDialogMessage(DIALOG_GPS_PERMISSION);
					}
				}, 1000);
				return;
			}
			
			// Only the first device in the list is used; a null or empty list, or a disconnected
			// first device, means not detected.
			BleDevice targetBle = null;
			if (null != bleList && !bleList.isEmpty())
			{
				targetBle = bleList.get(0); // 単体接続の場合は一件だけ
			}
			
			if (null != targetBle && !targetBle.isDisconnected())
			{
				isBleDetected = true;
				AppLog.info(logTag, logTag + ".OlyBleDetectListener.onResult BLE\u691c\u51fa");
			}
			else
			{
				isBleDetected = false;
				AppLog.info(logTag, logTag + ".OlyBleDetectListener.onResult BLE\u672a\u691c\u51fa");
			}
			
			updateDeviceAreaForBle();
			
			// The BLE remote hint appears once: showBleConnectDialog sets
			// is.DisplayBleRemoconMessage when it shows.
			if (!getApp().getSettings().getFlag("is.DisplayBleRemoconMessage") && isBleDetected && bleManager.isAutoRelease())
			{
				showDialogMessage(DIALOG_BLE_CONNECT);
			}
		}
	};

	
	/**
	 * Setup-complete notice after a QR pairing with BLE info; closing it continues with the
	 * auto-import notice and then the save-location step.
	 */
	private void showSetupCompleteDialog()
	{
		Resources res = getResources();
		String message = res.getString(R.string.IDS_CONNECT_SETTING_COMPLETE) + "\n" + res.getString(R.string.IDS_AFTER_WIFIBLTSET_INFO);
		String closeString = res.getString(R.string.IDS_CLOSE);

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(closeString, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// currentDialog is cleared before chaining because showDialogMessage drops
				// requests while currentDialog reports showing.
				currentDialog = null;

				showDialogMessage(DIALOG_REQ_AUTO_IMPORT);
			}
		});
		currentDialog = builder.create();

		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				currentDialog = null;
			}
		});
		currentDialog.show();
	}
	
	
	/***
	 * 画像転送中のほかカメラ接続の禁止を促すダイアログ
	 */
	private void showDontConnectOtherCameraDialog()
	{
		// Closing this notice calls resetHomeState, which refreshes the home screen and replays
		// any queued tile tap.
		Resources res = getResources();

		String message = res.getString(R.string.IDS_AFTER_WIFIBLTSET_DONT_CONNECT_OTHER_CAMERA);
		String okString = res.getString(R.string.ID_OK);

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, null);
		currentDialog = builder.create();

		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				currentDialog = null;
				
				resetHomeState();
			}
		});
		currentDialog.show();
	}
	
	
	/***
	 * 自動取り込み中の電源OFFについての確認ダイアログ
	 */
	private void showAutoImportTurnOffDialog()
	{
		// Plain notice with a Close button; only the dismiss listener clears currentDialog.
		Resources res = getResources();

		String message = res.getString(R.string.IDS_CONFIRM_TURNOFF_DUARING_AUTOIMPORT);
		String okString = res.getString(R.string.IDS_CLOSE);

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, null);
		currentDialog = builder.create();

		currentDialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});

		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				currentDialog = null;
			}
		});
		currentDialog.show();
	}
	
	
	/**
	 * ダイアログを表示する。
	 * @param dialogMsg ダイアログのメッセージID.
	 */
	private void showDialogMessage(int dialogMsg)
	{
		// Central dispatcher for the dialog ids; the chosen builder runs later on this thread's
		// looper.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showDialogMessage dialogMsg: " + dialogMsg);
		// Only one shared dialog at a time: a request made while currentDialog is showing is
		// dropped, not queued, which is why chained dialogs clear currentDialog before asking for
		// the next one.
		if (currentDialog != null && currentDialog.isShowing()) return;
		
		// Each case posts to the calling thread's looper instead of building at once, so the
		// dialog is created after the current click or dismiss handler returns; the auto-import
		// notice waits a further 200 ms.
		switch (dialogMsg)
		{
		case DIALOG_ERR_REL_MODE:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showReleaseModeErrorDialog();
				}
			});
			break;
		case DIALOG_SETUP_COMPLETE:
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showSetupCompleteDialog();
				}
			});
			break;
		case DIALOG_AUTO_IMPORT_PROCESSING_ON_CAMERA:
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showAutoImportTurnOffDialog();
				}
			});
			break;
		case DIALOG_RECONNECT_CAMERA_AP:
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					showDontConnectOtherCameraDialog();
				}
			});
			break;
		case DIALOG_REQ_SHARE_IMAGE:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showPendingImageDialog();
				}
			});
			break;
		case DIALOG_DUAL_CARD:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showDualCardDialog();
				}
			});
			break;
		case DIALOG_REQ_AUTO_IMPORT:
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run()
				{
					showAutoImportNoticeDialog();
				}
			}, 200);
			break;
		case DIALOG_REQ_RAW:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showRawMessageDialog();
				}
			});
			break;
		case DIALOG_BLE_CONNECT:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showBleConnectDialog();
				}
			});
			break;
		case DIALOG_GPS_PERMISSION:
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					showGpsPermissionDialog();
				}
			});
			break;
		case DIALOG_AGPS_UPDATE:
			// AGPS有効期限チェック
			new Handler().post(new Runnable() {
				@Override
				public void run()
				{
					checkAgpsUpdate();
				}
			});
			break;
		default:
			break;
		}
	}

	
	/**
	 * 自動取り込みの注意ダイアログ
	 */
	private void showAutoImportNoticeDialog()
	{
		// Auto-import notice in the setup chain; Close leads to showSdMessage, the save-location
		// step.
		Resources res = getResources();
		
		String message = res.getString(R.string.IDS_MSG_DISABLE_AUTOIMPORT_SLEEP_DEVICE) + "\n" + res.getString(R.string.IDS_MSG_LAUNCH_SERVICE_FOR_AUTOIMPORT);
		String okString = res.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(R.string.IDS_NOTES_FOR_AUTOIMPORT);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog = null;
				showSdMessage();
			}
		});
		currentDialog = builder.create();
		
		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				currentDialog = null;
			}
		});
		currentDialog.show();
	}
	
	
	/**
	 * 再生モードでは使用できないエラーダイアログ。
	 */
	private void showReleaseModeErrorDialog()
	{
		Resources res = getResources();
		String message = res.getString(R.string.IDS_MSG_CANT_USE_RELEASE_MODE);
		String okString = res.getString(R.string.ID_OK);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showDialogMessage#OnClickListener.onClick#ok");
				// OK clears the pending dialog id and runs transition key 4, which sets remote
				// mode to control unless it is confirm and then opens the remote screen.
				pendingDialogMessage = -1;
				
				executeTransAction(4);
			}
		});
		currentDialog = builder.create();
		
		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				currentDialog = null;
			}
		});
		currentDialog.show();
	}
	
	
	/**
	 * Wifi接続失敗エラーダイアログ。
	 */
	private void showWifiFailedDialog()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showDialogWifi");

		Resources res = getResources();
		String message = res.getString(R.string.IDS_CAMERA_CONNECTION_FAILED);
		String closeString = res.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(closeString, null);
		
		// Not stored in currentDialog, so it neither blocks showDialogMessage nor is dismissed by
		// onPauseCleanup; styling is applied right after show().
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		AppUtils.applyDialogStyle(alertDialog);
	}
	

	/**
	 * デュアルカード確認ダイアログ。
	 */	
	private void showDualCardDialog()
	{
		// Shows the dual-card notice at most once per application flag, then always continues with
		// the pending-image dialog.
		OIShareApplication application = getApp();
		boolean flgPrivate = application.isDualCardInfoShown();
		
		CameraInfo camInfo = application.getCameraInfo();
		String cardNum = null;
		Boolean flgDual = null;
		if (camInfo != null)
		{
			cardNum = camInfo.getCardNumber();
			flgDual = camInfo.getDualCardFlag();
		}
				
		// Requires a card-count string and a dual-card flag that is null or false. The string is
		// split on '/' and its first part must exceed 1: "2/1" shows the notice, "1/1" or text
		// without '/' goes straight to DIALOG_REQ_SHARE_IMAGE.
		if (!flgPrivate && cardNum != null && !cardNum.isEmpty() && (flgDual == null || true != flgDual))
		{
			String[] arrCardNum = cardNum.split("/");
			if (arrCardNum == null || arrCardNum.length < 2)
			{
				showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
				return;
			}

			int val = Integer.valueOf(arrCardNum[0]);
			if (1 < val)
			{
				// フラグを保持
				application.setDualCardInfoShown(true);
				
				Resources res = getResources();
				String message = res.getString(R.string.IDS_MSG_INFO_DUAL_CARDS);
				String okString = res.getString(R.string.ID_OK);

				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle(null);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						currentDialog.dismiss();
						currentDialog = null;
						showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
					}
				});
				currentDialog = builder.create();

				// ダイアログが表示された後に処理が入るようにする
				currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog)
					{
						AppUtils.applyDialogStyle(currentDialog);
					}
				});
				currentDialog.show();
			}
			else
			{
				showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
			}
		}
		else
		{
			showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
		}
	}


	/**
	 * 位置情報有効化リクエストダイアログ。
	 */
	private void showLocationSettingsDialog()
	{
		// GPS位置情報の設定確認
		LocationRequest locationRequest = LocationRequest.create().setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Asks Play services whether balanced-power location is on; only a failure that carries a
		// ResolvableApiException shows the app's dialog, while success or other failures do
		// nothing here.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().setAlwaysShow(true)
																					   .addLocationRequest(locationRequest);
		SettingsClient client = LocationServices.getSettingsClient(this);
		Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
		task.addOnFailureListener(this, new OnFailureListener() {
			@Override
			public void onFailure(final Exception exception)
			{
				if (exception instanceof ResolvableApiException)
				{
					// 位置情報サービス設定の確認
					DialogInterface.OnClickListener locationSettingOnClickListener = new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							ResolvableApiException resolvable = (ResolvableApiException)exception;
							try
							{
								// Request code 5 is not among the codes onActivityResult handles
								// (1, 2, 3 and 11), so the return only gets the shared flag resets
								// there.
								resolvable.startResolutionForResult(HomeActivity.this, 5);
								pendingTransition = true;
							}
							catch (IntentSender.SendIntentException e)
							{
								e.printStackTrace();
							}
						}
					};
					
					Resources res = getResources();
					String strMessage = res.getString(R.string.IDS_MSG_ENABLE_LOCATION_WIFI_BT_CONNECTION_MAY_FAILE);
					boolean flgCamSuppoBle = getApp().getSettings().getFlag("is.CameraSupportBleLocation");
					// ログ記録中でカメラへの位置情報送信に対応している場合
					if (logToggle.isOn() && flgCamSuppoBle)
					{
						strMessage += "\n"; //２行メッセージが識別されるように改行コード追加
						strMessage += res.getString(R.string.IDS_MSG_ADD_GEOTAG_TO_CAMERA_OFF);
					}
					
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(HomeActivity.this);
					dialogBuilder.setTitle(null);
					dialogBuilder.setMessage(strMessage);
					dialogBuilder.setCancelable(false);
					dialogBuilder.setPositiveButton(res.getString(R.string.IDS_SET), locationSettingOnClickListener);
					dialogBuilder.setNegativeButton(R.string.ID_CANCEL, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Cancel continues the home refresh without location services.
							onResumeAfter();
						}
					});
					// Held in locationDialog rather than currentDialog, so showBtOnDialog can test
					// it and resetHomeState can skip onResumeAfter while it is up.
					locationDialog = dialogBuilder.create();
					locationDialog.setCanceledOnTouchOutside(false);
					
					// ダイアログが表示された後に処理が入るようにする
					locationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
						@Override
						public void onShow(DialogInterface dialog)
						{
							AppUtils.applyDialogStyle(locationDialog);
						}
					});
					
					locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							locationDialog = null;
						}
					});
					locationDialog.show();
				}
			}
		});
	}
	
	
	/**
	 * カメラのアクセスポイント作成に失敗した時のエラーダイアログ
	 * @param caMessage エラー時のメッセージに埋め込む文字列
	 * @param errorCode 接続エラーの番号
	 */
	private void showCreateApErrorDialog(final String caMessage, final int errorCode)
	{
		// Posted to the main looper so the dialog can be requested from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run()
			{
				// アラートダイアログを生成
				AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
				builder.setTitle(null);

				String message;

				// Error -11 offers the easy-connect screen; any other code embeds caMessage in the
				// text and offers Wi-Fi settings, setting isWaitingWifiSettings so onUserLeaveHint
				// keeps the QR value.
				if (-11 == errorCode)
				{
					message = getResources().getString(R.string.IDS_ERR_AUTOIMPORT_DO_EASYSETUP);
					builder.setPositiveButton(R.string.IDS_EASY_CONNECT_CAMERA, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showEasyConnect();
						}
					});
				}
				else
				{
					message = getResources().getString(R.string.IDS_ERR_CREATE_AP_DELETE_CAMERAAP, caMessage);
					builder.setPositiveButton(R.string.IDS_WIFI_SETTING, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							isWaitingWifiSettings = true;
							AppUtils.openWifiSettings(HomeActivity.this);
						}
					});
				}

				builder.setMessage(message);
				builder.setCancelable(false);

				// アラートダイアログを表示する
				if (currentDialog != null && currentDialog.isShowing())
				{
					currentDialog.dismiss();
				}
				currentDialog = builder.create();
				
				// ダイアログが表示された後に処理が入るようにする
				currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog)
					{
						AppUtils.applyDialogStyle(currentDialog);
					}
				});
				
				currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
				{

					@Override
					public void onDismiss(DialogInterface dialog)
					{
						currentDialog = null;
					}
				});
				
				currentDialog.show();
			}
		});
	}
	

	/**
	 * 画像の保存先としてSDカードを選択させる。
	 * @param flgConnect カメラに接続済みの場合はtrue. 未接続の場合はfalse.
	 */
	private void selectSaveTarget(boolean flgConnect)
	{
		// Below Android 10 SD access is requested with mode 3 when connected and 2 when not, at
		// most once per activity instance; on Android 10 and later only the SD flag is stored.
		// onActivityResult treats request codes 2 and 3 as an SD-card pick.
		if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT)
		{
			int flgMode = 2;
			if (flgConnect)
			{
				flgMode = 3;
			}
			
			if (!isAutoImportPromptShown)
			{
				isAutoImportPromptShown = true;
				
				AppUtils.requestSdCardAccess(this, flgMode);
			}
		}
		else
		{
			getApp().getSettings().setFlag("settings.imgTransUseSd", true);
		}
	}


	/**
	 * Three outcomes: no SD card shows a notice; a usable card resets home when unconnected or
	 * opens the power-on screen when connected; otherwise the save target is chosen. A null
	 * usability result counts as not usable.
	 */
	private void handleSdCardStorage(boolean isConnected)
	{
		// SDカードの存在確認
		boolean flgExists = ImageFile.hasSdCard(getApplicationContext());
		// SDカードの使用可否を取得
		Boolean useSdCard = ImageFile.isSdCardUsable(getApplicationContext());
		if (!flgExists)
		{
			// SDカード無しダイアログを表示
			showSdCardNotFoundDialog(isConnected);
		}
		else if (useSdCard != null && useSdCard)
		{
			if (!isConnected)
			{
				resetHomeState();
			}
			else
			{
				startBlePowOn(false);
			}
		}
		else
		{
			// 保存先選択を行う
			selectSaveTarget(isConnected);
		}
	}
	
	
	/**
	 * Runs on the second back press: stops background work, closes the connection and marks the
	 * application finishing; onKeyUp then passes the key to super.onKeyUp.
	 */
	private void finishToHome()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showFinish");
		if (AppLog.isDebug()) AppLog.debug(logTag, "\u30db\u30fc\u30e0\u753b\u9762\u306b\u9077\u79fb\u3057\u307e\u3059\u3002");
		
		isHomeShown = false;
		getApp().setHomeShown(false);
		getApp().stopBackgroundTasks();
		getApp().closeConnection();
		getApp().setFinishing(true);
		getApp().setTransStarted(false);
	}
	

	/**
	 * ロードビューの表示を切り替える。
	 * @param visible 表示状態
	 */
	private void setHomeLoadVisible(boolean visible)
	{
		// INVISIBLE rather than GONE keeps the overlay's layout space when hidden.
		LinearLayout layoutHomeLoad = (LinearLayout)findViewById(R.id.layout_homeLoad);
		layoutHomeLoad.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	
	/**
	 * 位置情報「常に許可」を求めるダイアログを表示するかを返す
	 * 
	 * @return 表示する場合は true.そうでない場合は false.
	 */
	private boolean isAutoTransferAllowed()
	{
		// True only when every test passes: not yet asked this session, Android 10 or later, fine
		// location granted, background location not granted, a BLE name paired and auto-transfer
		// on. On Android 9 the answer is false, so showGpsPermissionDialog moves straight to the
		// A-GPS step.
		if (getApp().isLocationAlwaysAsked()) return false;
		
		SettingsStore settings = getApp().getSettings();
		
		// Android 10以上の場合に該当
		if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT) return false;
		int permissionResult = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		boolean flgExistLocationFine = (PackageManager.PERMISSION_GRANTED == permissionResult);
		if (!flgExistLocationFine) return false;
		permissionResult = checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
		boolean flgExistLocationBG = (PackageManager.PERMISSION_GRANTED == permissionResult);
		if (flgExistLocationBG) return false;
		
		// BLEのペアリングが完了したか判断する。
		if (AppUtils.isEmpty(settings.getString("str.bleName"))) return false;
		
		// 自動転送の設定
		boolean flgRet = getApp().getSettings().getSettingFlag("settings.is.autoTrans");
		if (!flgRet) return false;
		
		return true;
	}
	

	/**
	 * 画像転送画面に遷移する。
	 */
	private void openImageTransList()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showImgTransAndShare");

		// pendingTransition is set after startActivity so resumeProc and setPlayMode skip until
		// onResume clears it.
		Intent intent = new Intent(HomeActivity.this, ImageTransListActivity.class);
		intent.putExtra("keyResv", "resvSave");
		startActivity(intent);

		pendingTransition = true;
	}
	

	/**
	 * BLEペアリングの状態をチェックして必要なダイアログを表示する。
	 */
	private void checkBleAutoImportState()
	{
		// Decides what follows a resume or BLE save: the location-settings dialog, the
		// Bluetooth-on prompt, or onResumeAfter.
		SettingsStore settings = getApp().getSettings();
		
		// BLEのペアリングが完了したか判断する。
		final String bleName = settings.getString("str.bleName");
		boolean isBleEnabled = !AppUtils.isEmpty(bleName);
		
		boolean isAutoTransEnabled = settings.getSettingFlag("settings.is.autoTrans");
		
		// A short-lived scanner reads the adapter state and is released at once; its result
		// selects the branch below, 130 leading to the Bluetooth prompt and 131 to the location
		// dialog.
		BleScanner scanner = new BleScanner(getApplicationContext());
		int result = scanner.checkState(null);
		scanner.release();
		
		// Without a BLE pairing, or with auto-transfer off, only whether location services are on
		// matters.
		if (!isBleEnabled)
		{
			if (!BleScanner.isLocationEnabled(getApplicationContext()))
			{
				showLocationSettingsDialog();
			}
			else
			{
				onResumeAfter();
			}
		}
		else if (!isAutoTransEnabled)
		{
			if (!BleScanner.isLocationEnabled(getApplicationContext()))
			{
				showLocationSettingsDialog();
			}
			else
			{
				onResumeAfter();
			}
		}
		else if (130 == result && !isBleWaiting)
		{
			// ウィンドウの描画を待ってからBT有効化ダイアログを表示する
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run()
				{
					while (!isWindowPositioned)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					if (isFinishing()) return;
					
					handler.post(new Runnable() {
						@Override
						public void run()
						{
							showBtOnDialog(false);
						}
					});
				}
			});
			
			// スレッドを開始する
			thread.start();
			
			isBleWaiting = true;
		}
		else if (131 == result)
		{
			showLocationSettingsDialog();
		}
		else
		{
			onResumeAfter();
		}
	}

	
	/**
	 * カメラを電源ONさせる画面へ遷移する
	 * 
	 * @param fromService サービスからの遷移か
	 */
	private void startBlePowOn(boolean fromService)
	{
		// pendingTransition is set first so resume logic waits while the power-on screen opens;
		// the extra marks a launch from the service path.
		pendingTransition = true;
		
		Intent intent = new Intent(HomeActivity.this, BlePowOnActivity.class);
		if (fromService)
		{
			intent.putExtra("startFromSavice", true);
		}
		startActivity(intent);
	}


	/**
	 * Adds movie-resize notes only when a resize size is stored and the feature is enabled: FullHD
	 * gives the 1080p text, HD the 720p text and any other stored value the 480p text, followed by
	 * a note that resizing takes time.
	 */
	private String appendMovieResizeNote(String baseMessage)
	{
		String message = baseMessage.toString();

		SettingsStore settings = getApp().getSettings();
		SharedPreferences sharedPref = null != settings ? settings.getPreferences() : null;
		String resizeMode = sharedPref != null
				? sharedPref.getString("settings.movTransSize", null)
				: null;

		boolean flgMovAppSelect = ConfusionFeature.isMovieResizeEnabled(this, true);

		if (null != resizeMode && !resizeMode.isEmpty() && flgMovAppSelect)
		{
			Resources res = getResources();
			String resizeMsg;

			if (resizeMode.equals("FullHD"))
			{
				resizeMsg = res.getString(R.string.IDS_MSG_RESIZE_VIDEO_1080P);
			}
			else if (resizeMode.equals("HD"))
			{
				resizeMsg = res.getString(R.string.IDS_MSG_RESIZE_VIDEO_720P);
			}
			else
			{
				resizeMsg = res.getString(R.string.IDS_MSG_RESIZE_VIDEO_480P);
			}

			message = message + "\n" + resizeMsg + "\n" + res.getString(R.string.IDS_MSG_RESIZE_TAKE_TIME);
		}

		return message;
	}


	/**
	 * カメラとのWi-Fi接続チェック。
	 */
	private void checkConnectWifi()
	{
		// Polls after the user returns from system Wi-Fi settings until the browse state has
		// checked the link, then hands over to the connector.
		AppLog.info(logTag, logTag + ".checkConnectWifi");
		
		// 接続のチェック待ちフラグを解除する
		getApp().setWifiCheckWaiting(false);
		
		// Gives up after eleven unchecked polls, one second apart (count above 10): the screen is
		// unlocked, QR data dropped, BLE detection restarted on Android 10 and later, and the
		// camera-connect screen shown. connectRetryCount is zeroed in connectWifi's non-direct
		// path.
		if (10 < connectRetryCount)
		{
			running = false;
			pendingTransition = false;

			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					setKeepScreenOn(false);
					qrCodeValue = null;
					bleAddress = null;
					stopConnect();
					
					switchHandleDevice(false);
					if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
					{
						startBleDetect();
					}
					
					transitionAfterConnect = 0;
					showCameraConnect();
				}
			});
			return;
		}
		
		if (!getApp().getBrowseState().isConnectChecked())
		{
			connectRetryCount++;
			
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run()
				{
					checkConnectWifi();
				}
			}, 1000);

			return;
		}
		
		// Once the link is checked, the connector (created here with auto-check if absent)
		// verifies connectInfo; its listener callbacks decide what follows.
		if (null == cameraConnector)
		{
			cameraConnector = new CameraConnector(getApplicationContext(), getApp());
			cameraConnector.setAutoCheck(true);
			cameraConnector.setListener(HomeActivity.this);
			cameraConnector.start();
		}
		cameraConnector.check(connectInfo);
	}
	
	
	/**
	 * GPS取得時のバッテリー消費についての注意ダイアログ
	 */
	private void showGpsBatteryWarning()
	{
		if (isFinishing())
		{
			return;
		}
		
		// The battery notice shows once in stored settings; later toggles go straight to
		// checkGeotagBatteryWarning.
		boolean isWarningDone = getApp().getSettings().getFlag("is.BatteryWarningDone");
		if (isWarningDone)
		{
			checkGeotagBatteryWarning();
			
			return;
		}
		
		Resources res = getResources();
		String message = res.getString(R.string.IDS_MSG_CAUTION_GET_GPS_BULLET);
		String closeString = res.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				checkGeotagBatteryWarning();
				
				getApp().getSettings().setFlag("is.BatteryWarningDone", true);
			}
		});
		currentDialog = builder.create();
		
		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.show();
	}
	
	
	/**
	 * Pairs a drawer title string id with its icon, resolved once in the constructor; a title with
	 * no case gets icon id 0.
	 */
	private class DrawerItem
	{
		/** 要素に書かれるテキスト  */
		private int titleResId = 0;
		
		/** 要素に表示されるアイコン */
		private int iconResId = 0;
		
		public DrawerItem(Integer iTitleResId)
		{
			this.titleResId = iTitleResId;
			this.iconResId = iconForTitle(iTitleResId);
		}

		public int getIconResId()
		{
			return iconResId;
		}

		public int getTitleResId()
		{
			return this.titleResId;
		}

		/** タイトルResIDからアイコンのリソースIDを取得する */
		private int iconForTitle(int titleResId)
		{
			int iconRId;
			// Each web-page title maps to its own drawable; the switch must list every key of the
			// drawer maps used by initDrawer to give an icon.
			switch (titleResId)
			{
			case R.string.IDS_WEB_BRAND_SITE:
				iconRId = R.drawable.hm_icn_web_menu6;
				break;
			case R.string.IDS_WEB_FACEBOOK:
				iconRId = R.drawable.hm_icn_web_menu9;
				break;
			case R.string.IDS_WEB_INSTAGRAM:
				iconRId = R.drawable.hm_icn_web_menu11;
				break;
			case R.string.IDS_WEB_INSTRUCTION_MANUAL:
				iconRId = R.drawable.hm_icn_web_menu4;
				break;
			case R.string.IDS_WEB_LATEST_NEWS:
				iconRId = R.drawable.hm_icn_web_menu7;
				break;
			case R.string.IDS_WEB_LENS_ADVISOR:
				iconRId = R.drawable.hm_icn_web_menu2;
				break;
			case R.string.IDS_WEB_ONLINE_SHOP:
				iconRId = R.drawable.hm_icn_web_menu3;
				break;
			case R.string.IDS_WEB_PRODUCT_INFO:
				iconRId = R.drawable.hm_icn_web_menu5;
				break;
			case R.string.IDS_WEB_PRODUCT_REGISTRATION:
				iconRId = R.drawable.hm_icn_web_menu1;
				break;
			case R.string.IDS_WEB_PROMOTION:
				iconRId = R.drawable.hm_icn_web_menu8;
				break;
			case R.string.IDS_WEB_TWITTER:
				iconRId = R.drawable.hm_icn_web_menu10;
				break;
			case R.string.IDS_WEB_WEIBO:
				iconRId = R.drawable.hm_icn_web_menu12;
				break;
			case R.string.IDS_WEB_WEIXIN:
				iconRId = R.drawable.hm_icn_web_menu13;
				break;
			default:
				iconRId = 0;
				break;
			}
			return iconRId;
		}
	}
	

	/**
	 * ドロワーメニューのリストビューアダプタークラス
	 */
	private class DrawerAdapter extends ArrayAdapter<DrawerItem>
	{
		/**
		 * The same list is passed to super; getView reads rows from it by the holder's position.
		 */
		private List<DrawerItem> items = null;
		
		/** inflaterオブジェクト */
		private LayoutInflater inflater = null;
		
		/** コンストラクター */
		public DrawerAdapter(Context context, int textViewResourceId, List<DrawerItem> objects)
		{
			super(context, textViewResourceId, objects);
			this.items = objects;
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			DrawerRowHolder holder = null;
			
			// A recycled row carries its holder in the view tag; only a missing view or tag
			// inflates a new row and attaches a fresh holder.
			if(view != null && view.getTag() != null)
			{
				holder = (DrawerRowHolder)view.getTag();
				holder.position = position;
			}
			
			if(holder == null)
			{
				// 行のビューを作成
				view = this.inflater.inflate(R.layout.drawer_menu_list_row, parent, false);
				
				// ViewHolderインスタンスを作成してタグを設定
				ImageView imgIcon = (ImageView)view.findViewById(R.id.imgDrawerMenuIcon);
				TextView txtText = (TextView)view.findViewById(R.id.txtDrawerMenuText);
				View layoutMain = view.findViewById(R.id.layoutDrawerMenuBase);
				holder = new DrawerRowHolder();
				holder.position = position;
				holder.iconView = imgIcon;
				holder.textView = txtText;
				holder.rowBackground = layoutMain;
				view.setTag(holder);
			}
			
			// アイテムデータを取得
			DrawerItem item = this.items.get(holder.position);
			int iTitleResId = item.getTitleResId();
			int iIconResId = item.getIconResId();
			
			if (holder.iconView != null)
			{
				// アイコンを設定する
				holder.iconView.setImageResource(iIconResId);
			}
			if(holder.textView != null)
			{
				// テキストを設定する
				holder.textView.setText(iTitleResId);
			}
			// Backgrounds alternate by position: odd positions get the even drawable and even
			// positions the odd one, so position 0 uses parts_drawer_menu_back_odd.
			if(holder.rowBackground != null)
			{
				// 背景を 偶数奇数で切り替える
				if (position % 2 != 0)
				{
					holder.rowBackground.setBackgroundResource(R.drawable.parts_drawer_menu_back_even);
				}
				else
				{
					holder.rowBackground.setBackgroundResource(R.drawable.parts_drawer_menu_back_odd);
				}
			}
			return view;
		}
	}
	
	/**
	 * リストビューの行レイアウト表示領域を保持するクラス
	 */
	private class DrawerRowHolder
	{
		/** リストビューの位置 */
		public int position = 0;
		
		/** アイコンViewの参照 */
		public ImageView iconView = null;
		
		/** テキストViewの参照 */
		public TextView textView = null;
		
		/** レイアウトの参照 */
		public View rowBackground = null;
	}
	
	
	/**
	 * ドロワーメニューの項目がクリックされた時の処理。
	 */
	private void onDrawerItemSelected(int position)
	{
		// Same tap guard as the tile listeners; the chosen page opens in InformationActivity.
		if(running){
			return;
		}
		running = true;
		
		//アプリ開始が終了しているかチェック
		if(!isAppStarted()){
			if(AppLog.isDebug()) AppLog.debug(logTag, "\u958b\u59cb\u3055\u308c\u3066\u3044\u306a\u3044\u306e\u3067\u629c\u3051\u307e\u3059\u3002");
			return ;
		}
		
		// Uses the same locale choice as initDrawer (Chinese in China gets webPageMapCn) so a list
		// position maps to the same entry that built the row.
		LinkedHashMap<Integer, String> titleMap;
		Configuration config = getResources().getConfiguration();
		String language = config.getLocales().get(0).getLanguage().toLowerCase(Locale.US);
		String country = config.getLocales().get(0).getCountry().toLowerCase(Locale.US);
		if (language.equals("zh") && country.equals("cn")){
			titleMap = InformationActivity.webPageMapCn;
		}else{
			titleMap = InformationActivity.webPageMap;
		}
		ArrayList<Map.Entry<Integer, String>> entryList = new ArrayList<Map.Entry<Integer, String>>(titleMap.entrySet());
		Integer webPageNameId = entryList.get(position).getKey();
		
		if (null != webPageNameId)
		{
			// The analytics key comes from the row position, not the page id.
			logWebPageEvent(position);
			showInfo(webPageNameId);
			pendingTransition = true;
		}
	}
	
	
	/**
	 * GPSロガー表示を更新する。
	 */
	private void updateGeotagSubtitle()
	{
		// Four texts: logging or not, times whether the camera accepts location over BLE.
		boolean flgCamSuppoBle = getApp().getSettings().getFlag("is.CameraSupportBleLocation");
		String strMessage = "";
		if (logToggle.isOn())
		{
			if (flgCamSuppoBle)
			{
				strMessage = getResources().getString(R.string.IDS_INFO_GEOTAG_SENDING_LOGGING);
			}
			else
			{
				strMessage = getResources().getString(R.string.IDS_INFO_GEOTAG_LOGGING);
			}
		}
		else
		{
			if (flgCamSuppoBle)
			{
				strMessage = getResources().getString(R.string.IDS_INFO_START_GEOTAG_SEND_TO_CAMERA);
			}
			else
			{
				strMessage = getResources().getString(R.string.IDS_INFO_START_GEOTAG_LOG);
			}
		}
		
		TextView txtAddLocationSubTitle = (TextView)findViewById(R.id.textView_addLocationSubTitle);
		txtAddLocationSubTitle.setText(strMessage);
	}
	

	/**
	 * デバイスメニューを閉じる。
	 */
	private void closeDeviceDrawer()
	{
		// Closes without animation and only if the drawer is open.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.closeAnim");
		
		SlidingDrawer slidingDrawer_device = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
		if (!slidingDrawer_device.isOpened()) return;
		
		slidingDrawer_device.close();
	}


	/**
	 * カメラへの位置情報送信についての案内ダイアログ表示
	 */
	private void checkGeotagBatteryWarning()
	{
		// When the camera accepts BLE location but the link is down, a notice appears unless
		// logging is already running; every path ends in startGeotagLogging.
		boolean flgCamSuppoBle = getApp().getSettings().getFlag("is.CameraSupportBleLocation");
		final BleConnectManager bleManager = getApp().getBleManager();
		if (flgCamSuppoBle && !bleManager.isLocationLinked())
		{
			// ログ記録中であれば案内は出さない
			if (getApp().getTransferSession().isLogging())
			{
				startGeotagLogging();
				return;
			}
			
			Resources res = getResources();
			String message = res.getString(R.string.IDS_MSG_BLE_ADD_GEOTAG_ON);
			String closeString = res.getString(R.string.IDS_CLOSE);

			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle(null);
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setPositiveButton(closeString, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					startGeotagLogging();
				}
			});
			currentDialog = builder.create();

			// ダイアログが表示された後に処理が入るようにする
			currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog)
				{
					AppUtils.applyDialogStyle(currentDialog);
				}
			});
			currentDialog.show();
		}
		else
		{
			startGeotagLogging();
		}
	}
	
	
	/**
	 * WiFiに接続する。
	 * @param pQrCodeValue QRコードから取得した接続情報。
	 */
	private void connectWifi(String pQrCodeValue)
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.connectWifi qrCode: " + pQrCodeValue);

		// A null QR value means reconnect with saved settings and counts as the standard path; a
		// QR value disables the tiles and shows the loading view.
		boolean flgWifi = (pQrCodeValue == null);
		prepareConnectWifi(pQrCodeValue, flgWifi);
		
		switchHandleDevice(false);

		setKeepScreenOn(true);
		
		//直接接続できない場合はダイアログを表示してユーザ選択を待つ
		if(!canConnectWifiDirectly())
		{
			// Devices that cannot join directly are sent to the system Wi-Fi panel after a confirm
			// dialog; checkConnectWifi polls once the user returns.
			connectRetryCount = 0;
			showConfirmDialog(R.string.IDS_CONNECT_CAMERA_WIFI, R.string.IDS_MSG_SELECT_CAMERA_SSID_NEXT_PAGE, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					onWifiConnectSettingsDone();
				}
			});
			return;
		}
		
		// 以降の処理をメインスレッドから分離
		ExecutorService exec = Executors.newSingleThreadExecutor();
		// connect() may block, so it runs on a one-shot single-thread executor; shutdown() below
		// lets the queued task finish and frees the thread afterwards.
		exec.execute(new Runnable() {
			@Override
			public void run()
			{
				// カメラと接続する
				Integer ret = -1;
				ensureConnector();
				
				if (null != cameraConnector)
				{
					if (null != handler)
					{
						// 60秒間接続できない場合は、接続をやり直す
						handler.removeMessages(MSG_CONNECT_TIMEOUT);
						// The 60 s timeout is armed only below Android 10; MSG_CONNECT_TIMEOUT
						// runs onConnectFailedRetry.
						if (Build.VERSION_CODES.Q > Build.VERSION.SDK_INT)
						{
							handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 60000);
						}
					}
					
					ret = cameraConnector.connect(connectInfo);
				}

				// A negative result, or no connector at all (ret stays -1), counts as failure, and
				// the UI reset hops back to the main thread.
				if (0 > ret)
				{
					// WiFiへの接続に失敗
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (!isWifiStandard){
								//標準規格以外の場合のみ接続失敗メッセージを表示
								showWifiFailedDialog();
							}

							stopConnect();

							setKeepScreenOn(false);
						}
					});
				}
			}
		});
		exec.shutdown();
	}
	
	/**
	 * 画面をスリープさせないように保持する。
	 */
	private void setKeepScreenOn(boolean isKeeped)
	{
		// FLAG_KEEP_SCREEN_ON is held only while a connection attempt runs; every failure and
		// success path clears it.
		Window w = HomeActivity.super.getWindow();
		if( isKeeped ){
			w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLog.error(logTag, "\u30b9\u30ea\u30fc\u30d7\u30e2\u30fc\u30c9\u306b\u3055\u305b\u306a\u3044\u3088\u3046\u306b\u5909\u66f4\u3057\u307e\u3057\u305f\u3002");
		}
		else
		{
			w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLog.error(logTag, "\u30b9\u30ea\u30fc\u30d7\u30e2\u30fc\u30c9\u306b\u3055\u305b\u306a\u3044\u306e\u3092\u89e3\u9664\u3057\u307e\u3057\u305f\u3002");
		}
	}
	
	/**
	 * WiFi接続に失敗した時に接続状態をリセットする。
	 */
	private void onConnectFailedRetry()
	{
		// Clears QR data, unlocks the screen and shows the unconnected device view before any
		// dialog.
		resetConnectState();
		//標準規格以外の場合、wifiエラーメッセージ処理を行う
		if (!isWifiStandard){
			showWifiFailedDialog();
		}
		
		// On Android 10 and later, with a queued post-connect tap and the screen active, the
		// camera-connect screen opens and the queued tap is dropped.
		if (isActive && 0 < transitionAfterConnect && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
		{
			showCameraConnect();
			transitionAfterConnect = 0;
		}
	}

	/**
	 * 画面復帰後の表示を更新する。
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void onResumeAfter()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onResumeAfter");
		
		// Does nothing once onPauseCleanup or onPause has marked the screen inactive.
		if (!isActive) return;

		OIShareApplication application = getApp();
		TransferSession transSession = application.getTransferSession();
		int sCount = transSession.getSessionCount();
		// The home view is refreshed only when no transfer session is active.
		if (0 >= sCount)
		{
			// ロードビューを消す
			if (!keepHomeLoad && 0 >= transitionAfterConnect)
			{
				// keepHomeLoad comes from the base class and onActivityResult clears it; the
				// overlay also stays while a post-connect tap is queued.
				setHomeLoadVisible(false);
			}
			
			LinearLayout layoutHomeLoad = (LinearLayout)findViewById(R.id.layout_homeLoad);
			layoutHomeLoad.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Activityへのタッチイベントを伝播させない
					return true;
				}
			});
			
			BrowseState browseState = application.getBrowseState();
			SettingsStore settings = application.getSettings();
			
			boolean flgPrivate = browseState.isPrivate();
			if (null != cameraConnector)
			{
				// Right after returning from another activity the connector may not yet report the
				// link, so Wi-Fi state stands in once; isJustConnected is cleared on every pass.
				boolean flgConnected = cameraConnector.isConnected();
				
				// 接続直後はWi-Fiの状態で判定する
				if (isJustConnected && !flgConnected)
				{
					flgConnected = application.getBrowseState().isWifiConnected();
				}
				isJustConnected = false;
				
				// カメラ名称を表示
				TextView deviceName = (TextView)findViewById(R.id.textView_deviceName);
				FrameLayout deviceUnconnectBar = (FrameLayout)findViewById(R.id.layout_deviceUnconnectBar);
				
				if (flgConnected)
				{
					String ssid = browseState.getDeviceName();
					// 設定から接続済みカメラ名称一覧を取得
					List<String> ssidList = new ArrayList<String>();
					SettingsStore sharedPreferenceUtils = application.getSettings();
					sharedPreferenceUtils.getList("NameOfTheConnectedCamera", ssidList);
					// For a private connection the name moves to the end of the connected-camera
					// list, so the most recent camera is last (showLearnSupport reads the last
					// entry); analytics logs only when it differs from the name on screen.
					if (null != ssid && flgPrivate)
					{
						if (ssidList.contains(ssid))
						{
							ssidList.remove(ssid);
						}
						
						// 新しいSSIDを追加
						ssidList.add(ssid);
						sharedPreferenceUtils.setList("NameOfTheConnectedCamera", ssidList);
						
						// 前回接続カメラ名称と異なる場合のみ接続カメラ名称を記録する
						String name = (String)deviceName.getText();
						if (null != name && null != ssid && !ssid.equals(name))
						{
							AnalyticsTracker.getInstance(getApplicationContext()).logConnectedCamera(ssid, ssidList.size());
						}
						
						// シリアル番号を取得する
						CameraInfo cameraInfo = application.getCameraInfo();
						List<String> serialList = new ArrayList<String>();
						if (null != cameraInfo)
						{
							serialList = cameraInfo.getSerialNumbers();
						}
						// Without serials from CameraInfo, the text after the SSID's last '-' is
						// used, e.g. "AB-C-123456789" gives "123456789"; SSIDs starting with
						// "EVA-P" contribute none.
						if (serialList.isEmpty())
						{
							String cameraSsid = browseState.getSsid();
							if(null != cameraSsid){
								String[] cameraNum = cameraSsid.split("-");
								if (cameraNum.length > 0)
								{
									String serialNo = cameraNum[cameraNum.length - 1];
									
									if (!cameraSsid.startsWith("EVA-P"))
									{
										serialList.add(serialNo);
									}
								}
							}
						}
						if (!serialList.isEmpty())
						{
							// 設定から接続済みアクセサリのシリアル番号一覧を取得
							List<String> targetList = new ArrayList<String>();
							
							int old_count;
							if (!serialList.isEmpty())
							{
								sharedPreferenceUtils.getList("SerialNumberOfConnectedAccessory", targetList);
								old_count = targetList.size();
							}
							else
							{
								old_count = 0;
							}

							// Only non-empty, nine-character serials not already stored are added;
							// the list is written back only when its size changed.
							for (int i = 0; i < serialList.size(); i++)
							{
								// 9文字以外の時は読み飛ばす
								String ser = serialList.get(i);
								if (null != ser && !ser.isEmpty() && 9 == ser.length() && !targetList.contains(ser))
								{
									targetList.add(ser);
								}
							}

							int new_count = targetList.size();
							if (!targetList.isEmpty() && old_count != new_count)
							{
								sharedPreferenceUtils.setList("SerialNumberOfConnectedAccessory", targetList);
							}
						}
					}
					if (ssid != null && !ssid.isEmpty()) deviceName.setText(ssid);
					
					if (AppLog.isDebug()) AppLog.debug(logTag, "flgPrivate: " + flgPrivate);
					if (flgPrivate)
					{
						deviceUnconnectBar.setVisibility(View.VISIBLE);
					}
					else
					{
						deviceUnconnectBar.setVisibility(View.INVISIBLE);
					}
					
					if (application.isDeviceAnimDone())
					{
						switchHandleDevice(true);
					}
					
					// Play-mode handling starts only when the connector itself reports the link,
					// not when Wi-Fi state stood in above.
					if (cameraConnector.isConnected())
					{
						setPlayMode();
					}
				}
				else
				{
					SlidingDrawer slidingDrawer_device = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
					slidingDrawer_device.close();
					switchHandleDevice(false);
					TextView subTitle = (TextView)findViewById(R.id.textView_imgTransSubTitle);
					TextView countText = (TextView)findViewById(R.id.textView_imgTransCount);
					countText.setText("0");
					countText.setVisibility(View.INVISIBLE);
					subTitle.setVisibility(View.GONE);
				}
			}
		}
	}

	
	private void onResumeDispatch()
	{
		// A launch from the AutoTransfer module goes once to the power-on screen and clears
		// startFromModule; otherwise the dialog chain starts and resumeProc runs, delayed 1 s
		// while a play-mode switch is pending.
		TransferSession ts = getApp().getTransferSession();
		int count = ts.getSessionCount();
		if (count <= 0)
		{
			AppLog.info(logTag, logTag + ".onResume mStartFromModule=" + startFromModule);
			if (AppUtils.isEmpty(startFromModule) || !startFromModule.contains("AutoTransfer"))
			{
				showDialogMessage(DIALOG_GPS_PERMISSION);

				if (isRetRemoconPending)
				{
					handler.sendEmptyMessageDelayed(MSG_RESUME_PROC, 1000);
				}
				else
				{
					resumeProc();
				}
			}
			else
			{
				startFromModule = null;
				startBlePowOn(true);
			}
		}
		else
		{
			// 転送中の場合
			onResumeAfter();
		}
	}

	
	/**
	 * カメラ接続のための情報を保持する。
	 * @param pQrCodeValue QRコードから取得した接続情報。
	 * @param isWifiStandard WiFi接続が標準規格の場合はtrue. そうでない場合はfalse.
	 */
	private void prepareConnectWifi(String pQrCodeValue, boolean isWifiStandard)
	{
		// Builds connectInfo from a QR code or from stored settings, then locks the tiles for
		// non-standard connects.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.prepareConnectWifi flgStd: " + isWifiStandard);

		OIShareApplication application = getApp();
		QrCodeParser.QrConnectInfo connectInfoData = null;
		
		// QRコードからWiFiとBLEの接続情報の値を取得する
		if (null != pQrCodeValue)
		{
			// A failed QR parse returns early, leaving connectInfo and isWifiStandard unchanged.
			connectInfoData = QrCodeParser.parse(pQrCodeValue);
			if (null == connectInfoData)
			{
				AppLog.error(logTag, "QR\u30b3\u30fc\u30c9\u306e\u30c7\u30b3\u30fc\u30c9\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002 qrCode: " + pQrCodeValue);
				return;
			}

			// The BLE address delivered with the QR result in onActivityResult is written over the
			// parsed info.
			connectInfoData.bleAddress = bleAddress;
		}
		else
		{
			// QRコードがない場合は保存済みの設定から情報を取得する
			SettingsStore settings = application.getSettings();
			connectInfoData = new QrCodeParser.QrConnectInfo();
			connectInfoData.networkId = settings.getInt("num.wifiNetId");
			String ssid = settings.getString("str.wifi.camera.ssid");
			String wifiPass = settings.getString("str.wifi.camera.password");
			int wifiSecurityType = settings.getInt("str.wifi.Security.Type");

			// Below Android 6 only networkId is filled. From Android 6 the stored SSID, password
			// and security type are used and networkId is forced to -1; a missing SSID is looked
			// up from the stored network id.
			if (Build.VERSION_CODES.M <= Build.VERSION.SDK_INT)
			{
				// 保存済みSSIDがあればそれを使う
				if (null != ssid && !ssid.isEmpty())
				{
					connectInfoData.ssid = ssid;
				}
				else
				{
					connectInfoData.ssid = getApp().getBrowseState().getSsidByNetId(connectInfoData.networkId);
				}
				connectInfoData.bleName = settings.getString("str.bleName");
				connectInfoData.blePassword = settings.getString("str.blePass");
				
				connectInfoData.password = wifiPass;
				connectInfoData.securityType = wifiSecurityType;
				
				connectInfoData.networkId = -1;
			}
		}
		
		this.isWifiStandard = isWifiStandard;
		connectInfo = connectInfoData;

		// The tiles and drawer stay locked until stopConnect undoes these exact steps.
		if (!isWifiStandard)
		{
			// ボタン誤動作防止の為のタッチを一時的に無効
			findViewById(R.id.layout_remocon).setEnabled(false);
			findViewById(R.id.layout_imgTrans).setEnabled(false);
			findViewById(R.id.layout_learnSupport).setEnabled(false);
			findViewById(R.id.layout_imgEdit).setEnabled(false);
			findViewById(R.id.layout_addLocation).setEnabled(false);
			SlidingDrawer slidingDrawer_device = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
			slidingDrawer_device.lock();
			
			setHomeLoadVisible(true);
		}
	}
	
	/**
	 * Sets the handle layout from the BLE pairing, refreshes the BLE icons, then shows the
	 * connected or unconnected device view.
	 */
	private void switchHandleDevice(boolean flgConnect)
	{
		AppLog.info(logTag, "HomeActivity.switchHandleDevice: connect: " + flgConnect);
		
		// ハンドル機能の表示切替
		String bleName = getApp().getSettings().getString("str.bleName");
		if (AppUtils.isEmpty(bleName))
		{
			noBleHandleLayout.setVisibility(View.VISIBLE);
			bleHandleLayout.setVisibility(View.GONE);
		}
		else
		{
			noBleHandleLayout.setVisibility(View.GONE);
			bleHandleLayout.setVisibility(View.VISIBLE);
		}
		
		// BLE使用時の表示
		updateDeviceAreaForBle();
		
		// デバイスの接続状態の表示
		ImageView imgDevice = (ImageView)findViewById(R.id.imageView_device);
		LinearLayout layoutDeviceConnect = (LinearLayout)findViewById(R.id.layout_deviceConnect);
		LinearLayout layoutDeviceUnconnect = (LinearLayout)findViewById(R.id.layout_deviceUnconnect);
		if (flgConnect)
		{
			imgDevice.setImageResource(R.drawable.hm_device_on);
			layoutDeviceConnect.setVisibility(View.VISIBLE);
			layoutDeviceUnconnect.setVisibility(View.INVISIBLE);
		}
		else
		{
			imgDevice.setImageResource(R.drawable.hm_device_off);
			layoutDeviceConnect.setVisibility(View.INVISIBLE);
			layoutDeviceUnconnect.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * カメラとの接続を終了する。
	 */
	private void disconnectCleanup()
	{
		OIShareApplication application = getApp();
		SettingsStore settings = application.getSettings();
		// Disconnects only when num.stdNetId is non-negative and Wi-Fi is up; the QR data, loading
		// view and drawer are reset either way.
		long wNetIdNum = settings.getInt("num.stdNetId");
		if(0 <= wNetIdNum){
			BrowseState browseState = application.getBrowseState();
			if(browseState.isWifiConnected()){
				application.disconnectWifi();
			}
		}
		
		// ロードを隠す
		setHomeLoadVisible(false);
		
		//WiFi切断に合わせてQR情報をnullにして再接続に備える
		qrCodeValue = null;
		bleAddress = null;
		
		// メインメニューを閉じる
		if (null != drawerLayout)
		{
			drawerLayout.closeDrawer(Gravity.START);
		}

		// Releases the multicast lock and restarts the application's scan thread for the next
		// camera search.
		getApp().releaseMulticastLock();
		
		getApp().startScanThread();
	}
	

	/**
	 * BLE使用時のデバイス表示を更新する
	 */
	private synchronized void updateDeviceAreaForBle()
	{
		// Synchronized on the activity; returns at once when no BLE name is paired.
		AppLog.info(logTag, logTag + ".updateDeviceAreaForBle");
		OIShareApplication application = getApp();
		
		//BLEペアリングができてない場合、処理を終了する
		String bleName = application.getSettings().getString("str.bleName");
		if (AppUtils.isEmpty(bleName)) return;
		
		// BLE表示
		noBleHandleLayout.setVisibility(View.GONE);
		bleHandleLayout.setVisibility(View.VISIBLE);
		
		BrowseState browseState = application.getBrowseState();
		boolean isCameraConnected = browseState.isWifiConnected();
		
		boolean isBleConnected = bleManager.isGattConnected();
		CgiResponseParser commandList = application.getCommandList();
		ImageView imgWifi = (ImageView)findViewById(R.id.imageView_home_wifi);
		ImageView imgCamera = (ImageView)findViewById(R.id.imageView_home_camera);
		ImageView imgBle = (ImageView)findViewById(R.id.imageView_home_ble);
		// Four icon states: Wi-Fi with a command list, BLE detected and release-ready lights all
		// three; Wi-Fi with a command list alone lights Wi-Fi and camera; BLE detected and GATT
		// connected without Wi-Fi lights camera and Bluetooth; anything else lights none.
		if (isCameraConnected && (commandList != null) && isBleDetected && isBleReleaseReady())
		{
			AppLog.info(logTag, logTag + ".updateDeviceAreaForBle \u30ab\u30e1\u30e9\u63a5\u7d9a\u3001BLE\u691c\u51fa\u3067BLE\u30ec\u30ea\u30fc\u30ba\u5bfe\u5fdc\u6642");
			
			imgWifi.setImageResource(R.drawable.hm_icn_wifi_selected);
			imgCamera.setImageResource(R.drawable.hm_icn_camera_selected);
			imgBle.setImageResource(R.drawable.hm_icn_bluetooth_selected);
		}
		else if (isCameraConnected && (commandList != null))
		{
			AppLog.info(logTag, logTag + ".updateDeviceAreaForBle \u30ab\u30e1\u30e9\u63a5\u7d9a\u6642");
			
			imgWifi.setImageResource(R.drawable.hm_icn_wifi_selected);
			imgCamera.setImageResource(R.drawable.hm_icn_camera_selected);
			imgBle.setImageResource(R.drawable.hm_icn_bluetooth);
		}
		else if ( isBleDetected  && isBleConnected)
		{
			AppLog.info(logTag, logTag + ".updateDeviceAreaForBle \u30ab\u30e1\u30e9\u672a\u63a5\u7d9a\u3067BLE\u691c\u51fa\u6642");
			
			imgWifi.setImageResource(R.drawable.hm_icn_wifi);
			imgCamera.setImageResource(R.drawable.hm_icn_camera_selected);
			imgBle.setImageResource(R.drawable.hm_icn_bluetooth_selected);
		}
		else
		{
			AppLog.info(logTag, logTag + ".updateDeviceAreaForBle \u30ab\u30e1\u30e9\u672a\u63a5\u7d9a\u3067BLE\u672a\u691c\u51fa\u6642");
			
			imgWifi.setImageResource(R.drawable.hm_icn_wifi);
			imgCamera.setImageResource(R.drawable.hm_icn_camera);
			imgBle.setImageResource(R.drawable.hm_icn_bluetooth);
		}
	}

	
	/**
	 * 接続プロセスを再開する。
	 */
	private void resumeProc()
	{
		// Main resume path: connect by QR, report an existing link, or wait with saved settings,
		// then handle a pending transition key, pending dialog and BLE checks.
		AppLog.info(logTag, logTag + ".resumeProc");
		
		HttpClient httpClient = getApp().getHttpClient();
		int count = httpClient.getQueueSize();
		
		// While a play-mode switch is pending and HTTP requests are still queued, it retries every
		// second.
		if (isRetRemoconPending && 0 < count)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "resumeProc:\u30ad\u30e5\u30fc\u304c\u6b8b\u3063\u3066\u3044\u308b\u306e\u3067\u9045\u5ef6\u51e6\u7406\u3057\u307e\u3059\u3002 queueSize: " + count);
			handler.sendEmptyMessageDelayed(MSG_RESUME_PROC, 1000);

			return;
		}
		
		// While another screen is opening nothing here runs.
		if (pendingTransition) return;
		
		// The permission chain is asked for again after 1 s; showDialogMessage drops it if another
		// dialog is up then.
		handler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				showDialogMessage(DIALOG_GPS_PERMISSION);
			}
		}, 1000);
		
		// カメラ接続確認
		ensureConnector();
		
		// A QR value from the scanning screen or saved state starts a connection and ends the
		// pass.
		if (qrCodeValue != null)
		{
			// QRコードの情報でWiFiを接続する
			connectWifi(qrCodeValue);
			return;
		}
		
		// A live link goes to the application's connected handling; otherwise the transfer
		// counter, device view and drawer are reset and saved settings are used to wait for the
		// camera.
		if (cameraConnector.isConnected())
		{
			AppLog.info(logTag, logTag + ".resumeProc \u30ab\u30e1\u30e9\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u3057\u305f\u3002");
			getApp().onCameraConnected();
		}
		else
		{
			AppLog.info(logTag, logTag + ".resumeProc \u30ab\u30e1\u30e9\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
			
			// 画像転送の項目も消しておく
			TextView textCounterView = (TextView)findViewById(R.id.textView_imgTransCount);
			textCounterView.setVisibility(View.INVISIBLE);
			
			// 接続済みデバイスの表示を消す
			switchHandleDevice(false);
			TextView textSubTitle = (TextView)findViewById(R.id.textView_imgTransSubTitle);
			textSubTitle.setVisibility(View.GONE);
			
			SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);
			slidingDrawer.close();

			// カメラに接続されていない場合は接続待機状態にする
			connectWifiFirstTime();
		}
		
		// A pending key from onActivityResult waits 1 s while Wi-Fi is up but the camera name is
		// unknown or a private link is not activated; keys 2, 4 and 5 need Wi-Fi and wait 500 ms
		// without it; otherwise the key runs, and with Wi-Fi the pass ends there.
		if (0 < pendingKeyTrans)
		{
			BrowseState browseState = getApp().getBrowseState();
			boolean flgWifi = browseState.isWifiConnected();
			boolean flgPrivate = browseState.isPrivate();
			String deviceName = browseState.getDeviceName();
			SettingsStore settings = getApp().getSettings();
			boolean flgActivate = settings.getFlag("is.wifiActivate");
			if (AppLog.isDebug()) AppLog.debug(logTag, "\u8ee2\u9001\u5148\u30ad\u30fc\u306e\u53d6\u5f97\u3002 keyTrans: " + pendingKeyTrans
					+ " flgWifi: " + flgWifi + " flgPrivate: " + flgPrivate
					+ " deviceName: " + deviceName + " flgActivate: " + flgActivate);
			if ((flgWifi && null == deviceName)
					|| (flgWifi && flgPrivate && !flgActivate))
			{
				// 接続ができてないので待つ
				handler.sendEmptyMessageDelayed(MSG_SHOW_TRANS_RETRY, 1000);
				running = true;
			}
			else if (!flgWifi && (2 == pendingKeyTrans
					|| 4 == pendingKeyTrans
					|| 5 == pendingKeyTrans))
			{
				// 接続ができてないので待つ
				handler.sendEmptyMessageDelayed(MSG_SHOW_TRANS_RETRY, 500);
				running = true;
			}
			else
			{
				executeTransAction(pendingKeyTrans);
				
				// キーをクリア
				if (flgWifi)
				{
					pendingKeyTrans = -1;
					return;
				}
			}
		}
		
		int dialogMsg = pendingDialogMessage;
		if (0 < dialogMsg)
		{
			showDialogMessage(dialogMsg);
		}
		
		// BLE and location checks run only when no key was pending; the key is always cleared at
		// the end.
		if (0 >= pendingKeyTrans)
		{
			checkBleAutoImportState();
		}
		
		pendingKeyTrans = -1;
	}
	
	/** リモコン操作 */
	private void startRemocon()
	{
		// The local remoconMode read from settings is used here, not the field of the same name.
		pendingTransition = true;
		
		SettingsStore settings = getApp().getSettings();
		String remoconMode = settings.getSettingString("settings.remoconMode");
		
		//カメラ接続ステータスの取得
		BrowseState browseState = getApp().getBrowseState();
		String ssid = settings.getString("str.wifi.camera.ssid");
		String pass = settings.getString("str.wifi.camera.password");
		
		//BLE接続ステータスの取得
		BleConnectManager manager = getApp().getBleManager();
		boolean flgBLEConnected = false;
		boolean flgBLERelease;
		boolean flgBLEAutoRelease;
		if (manager != null)
		{
			flgBLEConnected = manager.isBleConnected();
			flgBLERelease = manager.isPairing();
			flgBLEAutoRelease = manager.isAutoRelease();
		}
		else
		{
			flgBLEAutoRelease = false;
			flgBLERelease = false;
		}
		boolean flgCameSuppoRemoteBle = settings.getFlag("is.CameraSupportBleRelease");
		AppUtils.isEmpty(settings.getString("str.bleName"));
		
		int sdkInt = Build.VERSION.SDK_INT;
		// Android 10 and later: without camera Wi-Fi, with a saved SSID, a saved password or no
		// direct join, and BLE remote not fully ready, connect first with transition 2, unless BLE
		// is connected and not pairing. Below Android 10 the same test without the direct-join
		// clause leads to camera connect. Any other case opens the remote.
		if (Build.VERSION_CODES.Q <= sdkInt && !browseState.isWifiConnected() && !AppUtils.isEmpty(ssid)
				&& (!AppUtils.isEmpty(pass) || !canConnectWifiDirectly())
				&& (!flgBLEConnected || !flgBLEAutoRelease || !flgCameSuppoRemoteBle))
		{
			if (flgBLEConnected && !flgBLERelease)
			{
				showRemocon(remoconMode);
			}
			else
			{
				transitionAfterConnect = 2;
				connectWifi(null);
			}
		}
		else if (Build.VERSION_CODES.Q > sdkInt && !browseState.isWifiConnected() && !AppUtils.isEmpty(ssid) && !AppUtils.isEmpty(pass)
				&& (!flgBLEConnected || !flgBLEAutoRelease || !flgCameSuppoRemoteBle))
		{
			if (flgBLEConnected && !flgBLERelease)
			{
				showRemocon(remoconMode);
			}
			else
			{
				showCameraConnect();
			}
		}
		else
		{
			showRemocon(remoconMode);
		}
	}
	

	/**
	 * ドロワーメニューの初期化処理
	 */
	private void initDrawer()
	{
		// Builds the drawer list from the locale's web-page map and sizes the drawer to the
		// screen.
		drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		
		ImageView imgDrawerMenu = (ImageView)findViewById(R.id.imageView_info);
		imgDrawerMenu.setOnClickListener(infoClickListener);
		
		//リソースの取得
		List<DrawerItem> items = new ArrayList<DrawerItem>();
		Resources resources = getResources();
		LinkedHashMap<Integer, String> titleMap;
		Configuration config = resources.getConfiguration();
		String language = config.getLocales().get(0).getLanguage().toLowerCase(Locale.US);
		String country = config.getLocales().get(0).getCountry().toLowerCase(Locale.US);
		if (language.equals("zh") && country.equals("cn"))
		{
			titleMap = InformationActivity.webPageMapCn;
		}
		else
		{
			titleMap = InformationActivity.webPageMap;
		}
		
		//アイテムの追加
		for (Integer webPageTitil : titleMap.keySet())
		{
			if (webPageTitil == null)
			{
				continue;
			}
			items.add(new DrawerItem(webPageTitil));
		}
		
		// リストアダプタにセット
		ListView listView = (ListView)findViewById(R.id.listViewDrawer);
		listView.setAdapter(new DrawerAdapter(this, 0, items));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				onDrawerItemSelected(position);
			}
		});

		// ListViewの横幅の調整
		Display defDisplay = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		defDisplay.getMetrics(metrics);
		float density = metrics.density; // 密度
		RelativeLayout layoutBase = (RelativeLayout)findViewById(R.id.layoutDrawerMenu);
		Point point = new Point();
		defDisplay.getSize(point);
		// Width is 80% of the screen (45% on tablets), clamped to 240–320 dp: 1080 px at density 3
		// gives 864 within 720–960; a 1440 px tablet at density 2 gives 648, cut to 640.
		int base_width = (int)(point.x * 0.8f);
		
		if (TabletUtils.isTablet(this))
		{
			base_width = (int)(point.x * 0.45f);
		}
		
		int base_MIN_width = (int)(240.0f * density);
		int base_MAX_width = (int)(320.0f * density);
		
		if (base_MIN_width > base_width)
			base_width = base_MIN_width;
		else if (base_MAX_width < base_width) base_width = base_MAX_width;

		// 横幅変更
		ViewGroup.MarginLayoutParams mLayoutParam = (DrawerLayout.LayoutParams)layoutBase
				.getLayoutParams();
		mLayoutParam.width = base_width;
		layoutBase.setLayoutParams(mLayoutParam);
	}
	
	
	/**
	 * 画像転送リトライ
	 */
	private void showTransRetry()
	{
		// Handler-driven retry of a pending transition key until the camera name and activation
		// are ready.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showTransRetry");
		
		OIShareApplication application = getApp();
		
		BrowseState browseState = application.getBrowseState();
		SettingsStore settings = application.getSettings();
		boolean flgWifi = browseState.isWifiConnected();
		boolean flgPrivate = browseState.isPrivate();
		String deviceName = browseState.getDeviceName();
		boolean flgActivate = settings.getFlag("is.wifiActivate");
		if (AppLog.isDebug()) AppLog.debug(logTag, "\u8ee2\u9001\u5148\u30ad\u30fc\u306e\u53d6\u5f97\u3002 keyTrans: " + pendingKeyTrans
				+ " flgWifi: " + flgWifi + " flgPrivate: " + flgPrivate
				+ " deviceName: " + deviceName + " flgActivate: " + flgActivate);
		
		if (handler.hasMessages(MSG_SHOW_TRANS_RETRY))
		{
			handler.removeMessages(MSG_SHOW_TRANS_RETRY);
		}
		
		// Same wait rule as resumeProc's first branch, rescheduled every second; once it passes,
		// the key runs and is cleared.
		if ((flgWifi && null == deviceName)
				|| (flgWifi && flgPrivate && !flgActivate))
		{
			// 接続ができてないので待つ
			handler.sendEmptyMessageDelayed(MSG_SHOW_TRANS_RETRY, 1000);
			
			return;
		}
		
		if (!flgWifi && 2 != pendingKeyTrans)
		{
		}

		executeTransAction(pendingKeyTrans);
		pendingKeyTrans = -1;
	}

	
	/**
	 * Plays the "connected" animation once per app session: opens the device drawer, slides the
	 * disconnect bar back from full, then closes the drawer.
	 */
	private void startDeviceAnim()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.startAnim");
		
		final OIShareApplication application = getApp();
		boolean flgConnected = application.isDeviceAnimDone();
		
		boolean wifi = false;
		try
		{
			wifi = application.getBrowseState().isWifiConnected();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
		// Skipped when the animation already ran or Wi-Fi is down; a null browse state is caught
		// and counts as no Wi-Fi.
		if (flgConnected || !wifi)
		{
			return;
		}

		final SeekBar seekBar_deviceUnconnectBar = (SeekBar)findViewById(R.id.seekBar_deviceUnconnectBar);
		// The bar starts full; each MSG_ANIMATE_DEVICE_SEEK lowers it by 8 through
		// animateSeekBarStep.
		seekBar_deviceUnconnectBar.setProgress(seekBar_deviceUnconnectBar.getMax());
		
		// メニューを開く
		final SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.slidingDrawer_device);

		switchHandleDevice(true);
		
		// A closed drawer opens animated and the slide starts when it has opened, with the drawer
		// closing 1.5 s later; an open drawer switches the device view and starts the slide after
		// 400 ms.
		if (!slidingDrawer.isOpened())
		{
			final long startTime = SystemClock.uptimeMillis();
			slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
				
				@Override
				public void onDrawerOpened()
				{
					if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.startAnim#OnDrawerOpenListener.onDrawerOpened");
					
					// The open listener removes itself so later manual opens do not replay the
					// animation.
					slidingDrawer.setOnDrawerOpenListener(null);
					
					long duration = SystemClock.uptimeMillis() - startTime;
					
					if (AppLog.isDebug()) AppLog.debug(logTag, "\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u3092\u958b\u59cb\u3057\u307e\u3059\u30021 max: "
							+ seekBar_deviceUnconnectBar.getProgress()
							+ " duration: " + duration);
					
					application.setDeviceAnimDone(true);
					
					handler.sendEmptyMessage(MSG_ANIMATE_DEVICE_SEEK);
					
					// デバイス状態のメニューを閉じる
					handler.sendEmptyMessageDelayed(MSG_CLOSE_DEVICE_DRAWER, 1500);
				}
			});
			
			slidingDrawer.animateOpen();
			return;
		}
		
		if (AppLog.isDebug()) AppLog.debug(logTag, "\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u3092\u958b\u59cb\u3057\u307e\u3059\u30022 max: "
				+ seekBar_deviceUnconnectBar.getProgress());
		
		application.setDeviceAnimDone(true);
		
		handler.sendEmptyMessageDelayed(MSG_SHOW_DRAWER, 400);
		handler.sendEmptyMessageDelayed(MSG_ANIMATE_DEVICE_SEEK, 400);
	}
	

	/**
	 * ドロワーメニューが開いているかどうかを返す。
	 * @return 開いている場合は true.閉じている場合は false.
	 */
	private boolean isDrawerOpen()
	{
		// Only the left (START) drawer counts.
		return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
	}
	

	/**
	 * インフォメーション画面を表示する。
	 * @param webPageNameId ページを表すID.
	 */
	protected void showInfo(int webPageNameId)
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showInfo");
		
		// Queued camera HTTP requests are cancelled before leaving; the result comes back to
		// onActivityResult as request code 1.
		HttpClient httpClient = getApp().getHttpClient();
		httpClient.cancelAll();
		
		Intent intent = new Intent(HomeActivity.this, InformationActivity.class);
		intent.putExtra("WebPageNameId", webPageNameId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
	}
	

	/**
	 * 再生モード切替を行う。
	 */
	private void setPlayMode()
	{
		// Decides whether the camera needs switching to play mode before counting reserved images.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode flgRetRemocon: " + isRetRemoconPending);
		
		if (pendingTransition) return;
		
		// The image list is cleared unless a count is in progress, so a stale list cannot feed the
		// pending-image dialog.
		if (!isCountingImages) imageListText = "";
		
		OIShareApplication application = getApp();
		BrowseState browseState = application.getBrowseState();
		if (!browseState.isWifiConnected())
		{
			if (isRetRemoconPending) isRetRemoconPending = false;
			
			// 接続済みデバイスの表示を消す
			switchHandleDevice(false);
			
			TextView subTitle = (TextView)findViewById(R.id.textView_imgTransSubTitle);
			TextView countText = (TextView)findViewById(R.id.textView_imgTransCount);
			countText.setText("0");
			countText.setVisibility(View.INVISIBLE);
			subTitle.setVisibility(View.GONE);

			return;
		}
		
		if (!browseState.isPrivate())
		{
			TextView countText = (TextView)findViewById(R.id.textView_imgTransCount);
			countText.setVisibility(View.INVISIBLE);
		}
		
		// Already in play mode: count at once, no switch needed.
		if (browseState.isPlayMode())
		{
			if (isRetRemoconPending) isRetRemoconPending = false;
			
			fetchImgTransCount();

			return;
		}
		
		if (isFinishing())
		{
			if (isRetRemoconPending) isRetRemoconPending = false;
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode finish\u3057\u3066\u3044\u308b\u306e\u3067getImgTransCount\u306f\u30b9\u30ad\u30c3\u30d7\u3057\u307e\u3059\u3002");
			
			return;
		}
		
		HttpClient httpClient = application.getHttpClient();
		int count = httpClient.getQueueSize();
		boolean flgRet = isRetRemoconPending;
		if (flgRet && 0 < count)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode:\u30ad\u30e5\u30fc\u304c\u6b8b\u3063\u3066\u3044\u308b\u306e\u3067\u9045\u5ef6\u51e6\u7406\u3057\u307e\u3059\u3002 queueSize: " + count);
			handler.sendEmptyMessageDelayed(MSG_SET_PLAY_MODE, 1000);
	
			return;
		}
		
		// Without a pending switch it only counts; a pending switch sends switch_cammode to play,
		// and both success and error then count images.
		if (!flgRet)
		{
			fetchImgTransCount();
			
			return;
		}
		
		// カメラを再生モードに切り替える
		String path = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play";
		HttpClient.HttpClientListener listener = new HttpClient.HttpClientListener() {
			@Override
			public String onReading(long total, long read)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode#HttpClientListener.onReading");
				
				return null;
			}
			
			@Override
			public void onError(int statusCode, Throwable error, int venderCode)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + venderCode);
				AppLog.error(logTag, "\u52d5\u4f5c\u30e2\u30fc\u30c9\u8a2d\u5b9a\u3067\u30a8\u30e9\u30fc\u304c\u8d77\u3053\u308a\u307e\u3057\u305f\u3002 statusCode: " + statusCode);

				fetchImgTransCount();
			}
			
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.setPlayMode #HttpClientListener.onReceive statusCode: " + statusCode);
				isRetRemoconPending = false;
				fetchImgTransCount();
				
				// リモコンのリトライ待ちがあれば即時実行する
				if (handler.hasMessages(MSG_REMOCON_RETRY))
				{
					handler.removeMessages(MSG_REMOCON_RETRY);
					handler.sendEmptyMessage(MSG_REMOCON_RETRY);
				}
			}
		};
		
		httpClient.get(path, listener);
	}
	
	
	/**
	 * ホーム画面のハンドラー。
	 */
	static class HomeHandler extends Handler
	{
		/**
		 * Held weakly so queued messages do not keep a finished activity alive; a collected
		 * activity drops the message.
		 */
		WeakReference<HomeActivity> activityRef;
		
		HomeHandler(HomeActivity activity)
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity#HomeHander");
			
			activityRef = new WeakReference<HomeActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			HomeActivity activity = activityRef.get();
			if (null == activity) {
				AppLog.error(logTag, "activity is null");
				return;
			}
			
			switch (msg.what)
			{
				//再生モード切替
			case MSG_SET_PLAY_MODE:
				activity.setPlayMode();
				break;
					
				//画像転送のリトライ
			case MSG_SHOW_TRANS_RETRY:
				activity.showTransRetry();
				break;
				
				//デバイス表示を接続状態にする
			case MSG_SHOW_DRAWER:
				activity.switchHandleDevice(true);
				break;
				
				//ドロワーを閉じる
			case MSG_CLOSE_DEVICE_DRAWER:
				activity.closeDeviceDrawer();
				break;
				
				//リモコンのリトライ
			case MSG_REMOCON_RETRY:
				activity.startRemocon();
				break;
				
			case MSG_RESUME_AFTER:
				activity.onResumeAfter();
				break;
				
			case MSG_RESUME_PROC:
				activity.resumeProc();
				break;
				
				//接続タイムアウト
			case MSG_CONNECT_TIMEOUT:
				activity.onConnectFailedRetry();
				break;
				
				//接続チェックの停止
			case MSG_STOP_CONNECT:
				activity.stopConnect();
				break;
				
			// MSG_ANIMATE_DEVICE_SEEK arrives here, as does any other unlisted what value.
			default:
				activity.animateSeekBarStep();
				break;
			}
		}
	}
	
	
	/**
	 * Resets the stored policy state to 0, passes whether this is a CCPA update, and returns as
	 * request code 1.
	 */
	private void showPrivacyPolicy()
	{
		if (isFinishing()) return;
		
		pendingTransition = true;
		
		SettingsStore settings = getApp().getSettings();
		settings.setInt("is.privacyPolicyState", 0);
		
		Intent intent = new Intent(HomeActivity.this, SettingsPrivacyPolicyActivity.class);
		
		intent.putExtra("IntentDataUpdateCCPA", isUpdateCcpa);
		
		startActivityForResult(intent, 1);
	}
	
	
	/**
	 * リモコンモード選択を表示する
	 */
	private void showRemoconModeSelect()
	{
		// Offers control, release or confirm mode and stores the choice before tapping the remote
		// tile again.
		AppLog.info(logTag, logTag + ".firstStartRemocon");
		
		Resources res = getResources();
		String[] list = new String[3];
		list[0] = res.getString(R.string.IDS_REMOCON_MODE_CONTROL);
		list[1] = res.getString(R.string.IDS_REMOCON_MODE_RELEASE);
		list[2] = res.getString(R.string.IDS_CONFIRM_REMOCON_MODE);
		String message = res.getString(R.string.IDS_MSG_SELECT_REMOCON_MODE);
		String title = res.getString(R.string.IDS_SELECT_REMOCON_MODE);
		String negativeButtonText = res.getString(R.string.ID_CANCEL);
		
		// An existing fragment with the same tag is reused instead of stacking a second dialog.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(logTag + ".RemoconModeSelect");
		
		if (fragment == null || !(fragment instanceof ChoiceDialogFragment))
		{
			remoconModeDialog = ChoiceDialogFragment
					.newInstance(title,
							message,
							list,
							-1,
							negativeButtonText
							, 1, new ChoiceDialogFragment.ChoiceListener()
							{

								@Override
								public void onSelect(int requestCode, int selectPos)
								{
									remoconModeDialog = null;

									// -1 means cancel; positions 0, 1 and 2 store control, release
									// and confirm, set is.remoconMode, then re-click the remote
									// tile to carry on.
									if (-1 != selectPos)
									{
										String mode = "control";

										switch (selectPos)
										{
										case 0:
											break;
										case 1:
											mode = "release";
											break;
										case 2:
											mode = "confirm";
											break;
										}
										
										SettingsStore settings = getApp().getSettings();
										settings.setSettingString("settings.remoconMode", mode);
										settings.setFlag("is.remoconMode", true);
										
										// リモコンボタンを再度押下する
										runOnUiThread(new Runnable() {
											@Override
											public void run()
											{
												findViewById(R.id.layout_remocon).performClick();
											}
										});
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
							});

			remoconModeDialog.show(getSupportFragmentManager(), logTag + ".RemoconModeSelect");
		}
	}
	
	
	/**
	 * カメラの電源OFF処理を呼び出す
	 */
	private void deviceShutdown()
	{
		// The connector disconnects when shutdown completes, whatever the status code.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.deviceShutdown");

		getApp().shutdownCamera(new OIShareApplication.ShutdownListener() {
			
			@Override
			public void onComplete(int statusCode)
			{
				AppLog.debug(logTag, "HomeActivity.deviceShutdown onComplete");
				if(null != cameraConnector)
					cameraConnector.disconnect();
			}
		});
	}
	
	
	/**
	 * 自動取り込みのためにBTの有効化を求めるダイアログを表示する
	 */
	private void showBtOnDialog(boolean isOptional)
	{
		// Skipped while a location dialog is up; both dialogs share locationDialog.
		if (null != locationDialog && locationDialog.isShowing()) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(getResources().getString(R.string.IDS_MSG_BT_ON_FOR_AUTOIMPORT));
		builder.setCancelable(false);
		builder.setPositiveButton(getResources().getString(R.string.ID_OK), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// isBtCancelled is cleared here and set by onResume, so returning to the screen
				// ends the wait loop below.
				isBtCancelled = false;
				new Thread(new Runnable() { // UIスレッドで待たないように別スレッドで処理
					@Override
					public void run()
					{
						BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
						// Polls every 100 ms until the adapter is enabled, then re-runs
						// checkBleAutoImportState on the main thread, which may lead to the
						// location dialog or onResumeAfter.
						adapter.enable(); // BT有効化要求
						
						// BT有効化待ち
						while (!adapter.isEnabled())
						{
							try
							{
								Thread.sleep(100);
							}
							catch (InterruptedException e)
							{
							}
							
							if (isBtCancelled)
							{
								return;
							}
						}
						
						handler.post(new Runnable() {
							@Override
							public void run()
							{
								checkBleAutoImportState();
							}
						});
					}
				}).start();
			}
		});

		// Declining Bluetooth still goes on to the location-settings dialog.
		builder.setNegativeButton(R.string.ID_CANCEL, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				locationDialog = null;
				showLocationSettingsDialog();
			}
		});
		
		locationDialog = builder.create();
		locationDialog.setCanceledOnTouchOutside(false);
		
		// ダイアログが表示された後に処理が入るようにする
		locationDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(locationDialog);
			}
		});
		
		locationDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				locationDialog = null;
			}
		});
		
		locationDialog.show();
	}
	
	
	/**
	 * Positions 0 to 10 map to fixed analytics keys; any other position logs an empty key.
	 */
	private void logWebPageEvent(int position)
	{
		HashMap<String,Object> map = new HashMap<String, Object>();
		String key;
		switch(position)
		{
			case 0:
				key = "Web01_Registration";
				break;
			case 1:
				key = "Web02_LensAdvisor";
				break;
			case 2:
				key = "Web03_OnlineStore";
				break;
			case 3:
				key = "Web04_Manual";
				break;
			case 4:
				key = "Web05_ProductInfo";
				break;
			case 5:
				key = "Web06_GlobalSite";
				break;
			case 6:
				key = "Web07_News";
				break;
			case 7:
				key = "Web08_Special";
				break;
			case 8:
				key = "Web09_Facebook";
				break;
			case 9:
				key = "Web10_Twitter";
				break;
			case 10:
				key = "Web11_Instagram";
				break;
			default:
				key = "";
				break;
		}
		map.put("key",key);
		AnalyticsTracker.getInstance(getApplicationContext()).logEvent(5, map);
	}
	

	/**
	 * WiFi接続確認ダイアログ後にWi-Fi接続画面を開く
	 */
	private void onWifiConnectSettingsDone()
	{
		// Hands over to the system Wi-Fi panel and marks the app as waiting for a Wi-Fi check.
		AppLog.info(logTag, logTag + ".connectWifi29");
		pendingTransition = true;
		
		// Transition 1 becomes 3 and 2 becomes 4, marking that the user went through Wi-Fi
		// settings; onResume sees 3 or 4 and polls with checkConnectWifi, and resetHomeState
		// treats 3 like 1 and 4 like 2.
		int transition = transitionAfterConnect;
		if (1 == transition)
		{
			transitionAfterConnect = 3;
		}
		else if (2 == transition)
		{
			transitionAfterConnect = 4;
		}
		
		getApp().setWifiCheckWaiting(true);
		
		openWifiPanel();
	}

	
	/**
	 * BLE接続の案内ダイアログ
	 */
	private void showBleConnectDialog()
	{
		// Shown only when no shared dialog is up; is.DisplayBleRemoconMessage is set after
		// showing, so the hint appears once.
		if ((currentDialog == null || !currentDialog.isShowing()) && !isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);

			// ダイアログの内容をレイアウトから生成する
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View view = Objects.requireNonNull(inflater).inflate(R.layout.parts_home_ble_connect_dialog_content, null);
			builder.setView(view);
			
			builder.setTitle(null);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.IDS_CLOSE, null);
			currentDialog = builder.create();
			
			currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					currentDialog = null;
				}
			});
			currentDialog.show();

			SettingsStore settings = getApp().getSettings();
			settings.setFlag("is.DisplayBleRemoconMessage", true);
		}
	}
	
	
	/**
	 * 保存済みの設定でカメラの接続を待つ
	 */
	private void connectWifiFirstTime()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.connectWifiOnFirst");
		
		// Standard path with saved settings; waitConnect needs an existing connector, so nothing
		// waits when it is null.
		prepareConnectWifi(null, true);
		
		if (null != cameraConnector)
			cameraConnector.waitConnect(connectInfo);
	}

	
	/**
	 * The flag is set before showing, so the RAW question is asked once; both answers store
	 * showRaw and go on to the pending-image dialog, which recounts with the new setting.
	 */
	private void showRawMessageDialog()
	{
		if (isFinishing()) return;
		
		final SettingsStore settings = getApp().getSettings();
		settings.setFlag("is.DisplayRawMessage", true);

		Resources res = getResources();
		String message = res.getString(R.string.IDS_MSG_SET_DISPLAY_RAW);
		String okString = res.getString(R.string.IDS_DO_DISPLAY);
		String cancelString = res.getString(R.string.IDS_DONT_DIPLAY);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog.dismiss();
				currentDialog = null;
				
				settings.setSettingFlag("settings.is.showRaw", true);
				
				showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
			}
		});
		builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog.dismiss();
				currentDialog = null;
				
				settings.setSettingFlag("settings.is.showRaw", false);
				
				showDialogMessage(DIALOG_REQ_SHARE_IMAGE);
			}
		});
		currentDialog = builder.create();
		
		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.show();
	}
	
	
	/**
	 * Deletes each temporary share file one second later and empties the shared list.
	 */
	private void deleteShareFiles()
	{
		AppLog.info(logTag, logTag + ".deleteShareFiles");
		
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run()
			{
				// 一時保存したファイルを削除する
				for (ImageFile attFile : transferredFiles)
				{
					AppLog.info(logTag, ".deleteShareFiles \u4e00\u6642\u30d5\u30a1\u30a4\u30eb\u3092\u524a\u9664\u3057\u307e\u3057\u305f\u3002 attFile: "
							+ attFile.getFile().getAbsolutePath());

					attFile.delete(false);
				}
				transferredFiles.clear();
			}
		}, 1000);
	}	
	
	
	/**
	 * Callbacks from ShareLogDialogFragment back to the home screen.
	 */
	private interface LogDialogListener
	{
		// 記録を終了して保存する
		void onSave();
		
		// キャンセル
		void onCancel();

		// ダイアログを閉じた
		void onDismiss();
	}
	

	/**
	 * ログ記録の終了を確認するダイアログ
	 */
	public static class ShareLogDialogFragment extends BaseDialogFragment
	{
		/**
		 * Set by showLogShareDialog before the dialog is shown; dismiss() calls it without a null
		 * check.
		 */
		private LogDialogListener listener = null;
		
		public ShareLogDialogFragment()
		{
			super.setDialogType(2);
		}
		
		/**
		 * Each fragment dismiss also reports onDismiss, which the home screen treats like cancel.
		 */
		@Override
		public void dismiss()
		{
			super.dismiss();
			listener.onDismiss();
		}

		public void setListener(LogDialogListener iListener)
		{
			listener = iListener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder retBuilder = new AlertDialog.Builder(getActivity());
			retBuilder.setCancelable(false);

			String itemStrs[] = new String[2];
			itemStrs[0] = getResources().getString(R.string.IDS_STOP_LOG_RECORDING_AND_SAVE);
			itemStrs[1] = getResources().getString(R.string.ID_CANCEL);
			retBuilder.setItems(itemStrs, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					if(null != listener)
					{
						switch(whichButton)
						{
						case 0:
							listener.onSave();
							break;
						case 1:
							listener.onCancel();
							break;
						}
					}
				}
			});

			AlertDialog retDialog = retBuilder.create();

			if (null != retDialog)
			{
				retDialog.setCanceledOnTouchOutside(false);

				retDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog)
					{
						AppUtils.applyDialogStyle(getDialog());
					}
				});
			}

			return retDialog;
		}
		
		/**
		 * Leaving the screen dismisses the fragment, so the toggle goes back on if logging
		 * continues.
		 */
		@Override
		public void onPause()
		{
			super.onPause();
			dismiss();
		}
	}


	/**
	 * ログ記録を終了して共有する。
	 */
	private void showLogShareDialog()
	{
		// With neither the log file nor the debug log file present, the no-data dialog replaces
		// the stop-and-share choice.
		if (isFinishing()) return;
		
		final TransferSession tSession = getApp().getTransferSession();

		File saveFile = tSession.getLogFile();
		File saveDebugFile = tSession.getDebugLogFile();

		if ((saveFile == null || !saveFile.exists())
				&& (saveDebugFile == null || !saveDebugFile.exists()))
		{
			showNoLogDataDialog();
		}
		else
		{
			getApp();
			ShareLogDialogFragment rDialog = new ShareLogDialogFragment();
			rDialog.setListener(new LogDialogListener() {
				@Override
				public void onSave()
				{
					// ログの記録を終了する
					int flgFinLog = -1;
					// A non-negative stopLog result is passed to shareLog; -1, including the case
					// where logging already stopped, shares nothing.
					if (tSession.isLogging())
					{
						flgFinLog = tSession.stopLog(2);
					}
					
					if (0 <= flgFinLog)
					{
						// ログの共有処理を実施する
						shareLog(flgFinLog, false, 11);
					}
				}
				
				@Override
				public void onCancel()
				{
					// 記録中のままにするのでトグルをONに戻す
					if (tSession.isLogging())
					{
						logToggle.setChecked(true);
					}
				}
				
				@Override
				public void onDismiss()
				{
					onCancel();
				}
			});

			rDialog.showDialog(getSupportFragmentManager());
		}
	}
	

	/**
	 * ログ取得データがない場合ダイアログ
	 */
	private void showNoLogDataDialog()
	{
		// Finish discards the log and stops it; cancel keeps logging and turns the toggle back on.
		if (isFinishing()) return;

		Resources res = getResources();
		String message = res.getString(R.string.IDS_MSG_SAVE_LOG_NO_LOG_DATA);
		String okString = res.getString(R.string.IDS_FINISH);
		String cancelString = res.getString(R.string.ID_CANCEL);

		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TransferSession transSession = getApp().getTransferSession();

				// ログデータの書き込みを終了する
				if (transSession.isLogging())
				{
					transSession.discardLog();
					transSession.stopLog(2);
				}
			}
		});
		builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TransferSession transSession = getApp().getTransferSession();

				// 記録中のままにするのでトグルをONに戻す
				if (transSession.isLogging())
				{
					logToggle.setChecked(true);
				}
			}
		});
		currentDialog = builder.create();
		
		// ダイアログが表示された後に処理が入るようにする
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.show();
	}
	
	
	/**
	 * 撮り方ガイドのWebページを表示する。
	 */
	private void showLearnSupport()
	{
		// The page is chosen by the last entry of the connected-camera list, the most recent
		// camera per onResumeAfter.
		AppLog.info(logTag, logTag + ".showLearnSupport");
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("key", "Web00_CameraHowTo");
		AnalyticsTracker.getInstance(getApplicationContext()).logEvent(5, map);
		
		OIShareApplication application = getApp();
		List<String> cameraList = new ArrayList<String>();
		application.getSettings().getList("NameOfTheConnectedCamera", cameraList);
		String url = buildLearningUrl(!cameraList.isEmpty() ? cameraList.get(cameraList.size() - 1) : null);
		
		Intent intent = new Intent(HomeActivity.this, InformationActivity.class);
		intent.putExtra("WebPageUrl", url);
		intent.putExtra("NotCopyUrl", true);
		intent.putExtra("NotOpenBrowser", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, 1);
	}
	
	
	/**
	 * 撮り方ガイドのURLを作成する。
	 */
	private String buildLearningUrl(String cameraName)
	{
		// Commas become underscores and spaces are removed, so "A B,C" gives "AB_C"; a null or
		// empty name uses the NOCAM page.
		return !AppUtils.isEmpty(cameraName) ? "https://learning.example/" + cameraName.replace(",", "_").replace(" ", "")
				: new StringBuilder().append("https://learning.example/").append("NOCAM").toString();
	}
	
	
	/**
	 * SDカードが見つからない場合のダイアログ
	 */
	private void showSdCardNotFoundDialog(final boolean isConnected)
	{
		// Closing the notice resets home when unconnected and otherwise only releases the running
		// guard.
		if (isFinishing())
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "finish\u3057\u3066\u3044\u308b\u306e\u3067showDialog\u306f\u30b9\u30ad\u30c3\u30d7\u3057\u307e\u3059\u3002");
			return;
		}
		
		if (currentDialog != null && currentDialog.isShowing()) return;
		
		Resources res = getResources();
		String message = res.getString(R.string.IDS_SD_CARD_NOT_FAOUND);
		String closeString = res.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog = null;
				if (!isConnected)
				{
					resetHomeState();
				}
				else
				{
					running = false;
				}
			}
		});
		currentDialog = builder.create();
		currentDialog.show();
		AppUtils.applyDialogStyle(currentDialog);
	}
	
	
	/**
	 * 接続解除バーのアニメーションを1段階進める。
	 */
	private void animateSeekBarStep()
	{
		// Steps the bar down by 8 and queues the next step at once until it reaches 0. From 100 it
		// takes 13 steps (100, 92, … 4, then -4, which the bar clamps to 0) and one more message
		// that stops.
		SeekBar seekBar = (SeekBar)findViewById(R.id.seekBar_deviceUnconnectBar);
		int progress = seekBar.getProgress();
		if (progress <= 0)
		{
			seekBar.setProgress(0);
			if (AppLog.isDebug()) AppLog.debug(logTag, "\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u3092\u7d42\u4e86\u3057\u307e\u3059\u3002 val: " + progress);
			return;
		}
		
		progress -= 8;
		seekBar.setProgress(progress);
		handler.sendEmptyMessage(MSG_ANIMATE_DEVICE_SEEK);
	}
	
	
	/**
	 * 画面を離れる時の後処理
	 */
	private void onPauseCleanup()
	{
		// Runs at most once per active period, since it clears isActive.
		if (!isActive) return;
		
		if (currentDialog != null && currentDialog.isShowing())
		{
			currentDialog.dismiss();
		}
		
		try
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(SAVE_LOCATION_DIALOG_TAG);
			if (fragment != null && fragment instanceof ChoiceDialogFragment)
			{
				((ChoiceDialogFragment)fragment).dismiss();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// ターゲットスロットを元に戻す
		if (getApp().isDualSlot())
		{
			// Restores the slot saved by getTargetSlot before fetchImgTransCount switched slots.
			setTargetSlot(targetSlot, null);
			targetSlot = -1;
		}
		
		isActive = false;
		isRetRemoconPending = false;
		stopConnect();
		isTransitioning = false;
		releaseConnector();
		
		// A queued MSG_RESUME_AFTER runs now because removeCallbacksAndMessages below would drop
		// it.
		if (handler.hasMessages(MSG_RESUME_AFTER))
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "onPause\u3057\u3066\u3044\u307e\u3059\u304conResumeAfter\u3092\u547c\u3073\u51fa\u3057\u307e\u3059\u3002");
			onResumeAfter();
		}
		handler.removeCallbacksAndMessages(null);
		
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// isScreenOn below API 20, isInteractive from 20; the drawer closes only when the screen
		// is off.
		if (Build.VERSION_CODES.KITKAT_WATCH > Build.VERSION.SDK_INT ? !powerManager.isScreenOn() : !powerManager.isInteractive())
		{
			if (drawerLayout != null)
			{
				drawerLayout.closeDrawer(Gravity.START);
			}
		}
		
		// Open wait or mode dialogs end the connection before they are dismissed.
		if (waitDialog != null)
		{
			disconnectCleanup();
			waitDialog.dismiss();
			waitDialog = null;
		}
		
		if (remoconModeDialog != null)
		{
			disconnectCleanup();
			remoconModeDialog.dismiss();
			remoconModeDialog = null;
		}
		
		deleteShareFiles();
	}
	
	
	/**
	 * 位置情報のログ記録を開始する。
	 */
	private void startGeotagLogging()
	{
		// Shows a notice once unless automatic time setting is on, and starts logging when closed;
		// logging starts only if it is not already running.
		if (isFinishing()) return;
		
		SettingsStore settings = getApp().getSettings();
		boolean flgTimeSyncMessage = settings.getFlag("is.TimeSynchroMessage");
		boolean flgAutoTime = settings.getSettingFlag("settings.is.AutoTimeSetting");
		if (!flgTimeSyncMessage && !flgAutoTime)
		{
			Resources res = getResources();
			String message = res.getString(R.string.IDS_MSG_CONNECT_OLYCAM_TO_SEND_GEOTAG_TO_CAMERA) + "\n"
					+ res.getString(R.string.IDS_MSG_AUTO_DAYTIME_ON);
			String closeString = res.getString(R.string.IDS_CLOSE);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
			builder.setTitle(null);
			builder.setCancelable(false);
			builder.setMessage(message);
			builder.setPositiveButton(closeString, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					TransferSession transSession = getApp().getTransferSession();
					if (!transSession.isLogging())
					{
						transSession.startLog(2);
						AnalyticsTracker.getInstance(getApplicationContext()).logEvent(17);
					}
					getApp().getSettings().setFlag("is.TimeSynchroMessage", true);
				}
			});
			currentDialog = builder.create();
			
			currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog)
				{
					AppUtils.applyDialogStyle(currentDialog);
				}
			});
			currentDialog.show();
			return;
		}
		
		TransferSession transSession = getApp().getTransferSession();
		if (!transSession.isLogging())
		{
			transSession.startLog(2);
			AnalyticsTracker.getInstance(getApplicationContext()).logEvent(17);
		}
	}
	
	
	/**
	 * A-GPSデータの更新案内を確認する。
	 */
	private void checkAgpsUpdate()
	{
		SettingsStore settings = getApp().getSettings();
		// Cameras without GPS link skip A-GPS: BLE detection starts and, on Wi-Fi, the
		// save-location step follows.
		if (!settings.getFlag("is.CameraSupportGpsLink"))
		{
			startBleDetect();
			if (getApp().getBrowseState().isWifiConnected())
			{
				showSdMessage();
			}
			return;
		}
		
		if (settings.getFlag("is.UpdateAGpsData"))
		{
			startBleDetect();
			checkAgpsExpired();
			return;
		}
		
		// The first-time notice is flagged before it shows; its dismiss listener continues with
		// checkAgpsExpired, and OK also starts BLE detection.
		settings.setFlag("is.UpdateAGpsData", true);
		
		Resources res = getResources();
		String message = res.getString(R.string.IDS_GL_MSG_CAUTION_UPDATE_AGPS);
		String okString = res.getString(R.string.ID_OK);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog.dismiss();
				currentDialog = null;
				startBleDetect();
			}
		});
		currentDialog = builder.create();
		
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		
		currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				checkAgpsExpired();
			}
		});
		currentDialog.show();
	}
	
	
	/**
	 * 転送予約画像数を取得する。
	 */
	private void fetchImgTransCount()
	{
		// Loads the camera's reserved-image list into imageListText, then shows the dual-card
		// notice, which leads to the pending-image dialog.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.getImgTransCount");
		
		OIShareApplication application = getApp();
		// Cameras reporting a version below 2.2 are skipped.
		if (2.2f > getApp().getCameraVersion())
		{
			AppLog.info(logTag, logTag + ".getImgTransCount \u30d0\u30fc\u30b8\u30e7\u30f3\u304c2.2\u672a\u6e80");
			return;
		}
		
		// isCountingImages blocks overlapping counts and keeps setPlayMode from clearing the list
		// mid-fetch; each callback chain clears it at its end.
		if (isCountingImages)
		{
			AppLog.info(logTag, logTag + ".getImgTransCount ImageCount\u53d6\u5f97\u4e2d");
			return;
		}
		
		CgiResponseParser commandList = application.getCommandList();
		CameraInfo cameraInfo = application.getCameraInfo();
		if (commandList != null && cameraInfo != null)
		{
			isCountingImages = true;
			// Dual slot: read the current slot (saved for onPauseCleanup), then list slot 1 and
			// slot 2 in turn and join them; a failed slot adds nothing. Nothing is fetched without
			// a command list and camera info.
			if (application.isDualSlot())
			{
				// スロット1とスロット2の予約画像を順に取得する
				getTargetSlot(new CompletionCallback() {
					@Override
					public void onComplete(int statusCode, byte[] body)
					{
						setSlotAndGetRsvImgList(1, new CompletionCallback() {
							@Override
							public void onComplete(int statusCode1, byte[] body1)
							{
								imageListText = "";
								if (200 == statusCode1 && body1 != null)
								{
									imageListText = new String(body1);
								}
								setSlotAndGetRsvImgList(2, new CompletionCallback() {
									@Override
									public void onComplete(int statusCode2, byte[] body2)
									{
										if (200 == statusCode2 && body2 != null)
										{
											imageListText = imageListText + new String(body2);
										}
										showDialogMessage(DIALOG_DUAL_CARD);
										isCountingImages = false;
									}
								});
							}
						});
					}
				});
			}
			else
			{
				getRsvImgList(new CompletionCallback() {
					@Override
					public void onComplete(int statusCode, byte[] body)
					{
						if (body != null)
						{
							imageListText = new String(body);
						}
						else
						{
							imageListText = "";
						}
						showDialogMessage(DIALOG_DUAL_CARD);
						isCountingImages = false;
					}
				});
			}
			return;
		}
		
		AppLog.info(logTag, logTag + ".getImgTransCount CommandList/CameraInfo \u304c\u53d6\u5f97\u3067\u304d\u3066\u3044\u306a\u3044");
	}
	
	
	/**
	 * 転送予約画像リストを取得する。
	 */
	private void getRsvImgList(final CompletionCallback callback)
	{
		// Reports errors as the status with a null body, so callers treat failures through the
		// same callback.
		getApp().getHttpClient().get(HttpClient.cameraUrl() + "/get_rsvimglist.cgi", new HttpClient.HttpClientListener() {
			@Override
			public String onReading(long total, long read)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.getRsvImgList#HttpClientListener.onReading");
				return null;
			}
			
			@Override
			public void onError(int statusCode, Throwable error, int venderCode)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.getRsvImgList#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + venderCode);
				AppLog.error(logTag, "\u5199\u771f\u8ee2\u9001\u306e\u8ee2\u9001\u4e88\u7d04\u4ef6\u6570\u306e\u66f4\u65b0\u3067\u30a8\u30e9\u30fc\u304c\u8d77\u3053\u308a\u307e\u3057\u305f\u3002 statusCode: " + statusCode);
				if (callback != null)
				{
					callback.onComplete(statusCode, null);
				}
			}
			
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.getRsvImgList#HttpClientListener.onReceive statusCode: " + statusCode);
				if (callback != null)
				{
					callback.onComplete(statusCode, body);
				}
			}
		});
	}
	
	
	/**
	 * リモコンモードの表示を更新する。
	 */
	private void showRemoconMode()
	{
		// "control" and "release" get their own labels; any other stored mode shows the confirm
		// label.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showRemoconMode");
		
		SettingsStore settings = getApp().getSettings();
		Resources res = getResources();
		String mode = settings.getSettingString("settings.remoconMode");
		String modeText;
		if (mode.equals("control"))
		{
			modeText = res.getString(R.string.IDS_REMOCON_MODE_CONTROL);
		}
		else if (mode.equals("release"))
		{
			modeText = res.getString(R.string.IDS_REMOCON_MODE_RELEASE);
		}
		else
		{
			modeText = res.getString(R.string.IDS_CONFIRM_REMOCON_MODE);
		}
		
		TextView textView = (TextView)findViewById(R.id.textView_remoconMode);
		textView.setText(modeText);
		if (AppUtils.isEmpty(modeText))
		{
			textView.setVisibility(View.GONE);
		}
		else
		{
			textView.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * ターゲットスロットを設定してから転送予約画像リストを取得する。
	 */
	private void setSlotAndGetRsvImgList(int slot, final CompletionCallback callback)
	{
		// Only a 200 from the slot switch leads to the list fetch; any other status goes straight
		// to the callback with the switch's body.
		setTargetSlot(slot, new CompletionCallback() {
			@Override
			public void onComplete(int statusCode, byte[] body)
			{
				if (200 == statusCode)
				{
					getRsvImgList(new CompletionCallback() {
						@Override
						public void onComplete(int statusCode1, byte[] body1)
						{
							if (callback != null)
							{
								callback.onComplete(statusCode1, body1);
							}
						}
					});
				}
				else
				{
					if (callback != null)
					{
						callback.onComplete(statusCode, body);
					}
				}
			}
		});
	}
	
	
	/**
	 * 保存先の案内を表示する。
	 */
	private void showSdMessage()
	{
		AppLog.info(logTag, logTag + ".showSdMessage");
		
		// With SD already chosen, card presence and usability are checked instead of asking again.
		if (getApp().getSettings().getFlag("settings.imgTransUseSd"))
		{
			handleSdCardStorage(false);
			return;
		}
		
		boolean flgShown = getApp().getSettings().getFlag("is.ShownSDMessage");
		// Each early exit resets the home screen; the choice appears once, only with an SD card
		// present and no shared dialog up.
		if (currentDialog != null && currentDialog.isShowing())
		{
			resetHomeState();
			return;
		}
		
		if (flgShown)
		{
			resetHomeState();
			return;
		}
		
		if (!ImageFile.hasSdCard(getApplicationContext()))
		{
			resetHomeState();
			return;
		}
		
		Resources res = getResources();
		String[] list = {res.getString(R.string.IDS_DEVICE), res.getString(R.string.IDS_SD_CARD)};
		String message = res.getString(R.string.IDS_MSG_SET_SAVE_IMAGE_LOCATION);
		String title = res.getString(R.string.IDS_SAVE_LOCATION);
		String negativeButtonText = res.getString(R.string.ID_CANCEL);
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag(SAVE_LOCATION_DIALOG_TAG);
		if (fragment == null || !(fragment instanceof ChoiceDialogFragment))
		{
			// Choosing SD (position 1) runs selectSaveTarget; the device, cancel (-1) or anything
			// else resets home. The shown flag is stored right after showing.
			ChoiceDialogFragment.newInstance(title, message, list, -1, negativeButtonText, 0, new ChoiceDialogFragment.ChoiceListener() {
				@Override
				public void onSelect(int requestCode, int selectPos)
				{
					AppLog.info(logTag, logTag + ".showSdMessage. selectPos=" + selectPos);
					if (1 == selectPos)
					{
						selectSaveTarget(false);
					}
					else
					{
						resetHomeState();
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
			}).show(getSupportFragmentManager(), SAVE_LOCATION_DIALOG_TAG);
			getApp().getSettings().setFlag("is.ShownSDMessage", true);
		}
	}
	
	
	/**
	 * カメラの再生ターゲットスロットを取得する。
	 */
	private void getTargetSlot(final CompletionCallback callback)
	{
		// Parses the current target slot from the camera's XML reply and passes status and body
		// on.
		AppLog.info(logTag, logTag + ".getTargetSlot");
		
		OIShareApplication application = getApp();
		String path = String.format(Locale.US, "/get_playtargetslot.cgi");
		application.getHttpClient().get(HttpClient.cameraUrl() + path, new HttpClient.HttpClientListener() {
			@Override
			public void onError(int statusCode, Throwable error, int venderCode)
			{
				AppLog.info(logTag, logTag + ".getTargetSlot onReceive statusCode=" + statusCode + " venderCode=" + venderCode);
				if (callback != null)
				{
					callback.onComplete(statusCode, null);
				}
			}
			
			@Override
			public void onReceive(int statusCode, Map<String, String> headers, byte[] body)
			{
				AppLog.info(logTag, logTag + ".getTargetSlot onReceive statusCode=" + statusCode);
				if (body != null)
				{
					String text = new String(body);
					int start = text.indexOf("<targetslot>");
					int end = text.indexOf("</targetslot>");
					if (start >= 0 && end >= 0)
					{
						// 12 is the length of "<targetslot>", so "<targetslot>2</targetslot>"
						// yields the substring "2".
						start += 12;
						try
						{
							// Only the first valid slot (1 or 2) is kept; onPauseCleanup sets
							// targetSlot back to -1 after restoring it.
							int slot = Integer.valueOf(text.substring(start, end));
							// 元のスロットを保持しておく
							if ((1 == slot || 2 == slot) && -1 == targetSlot)
							{
								targetSlot = slot;
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				if (callback != null)
				{
					callback.onComplete(statusCode, body);
				}
			}
			
			@Override
			public String onReading(long total, long read)
			{
				return null;
			}
		});
	}
	
	
	/**
	 * 転送予約画像の取り込み確認ダイアログを表示する。
	 */
	private void showPendingImageDialog()
	{
		// The counter is hidden first and shown again only when the dialog opens with a positive
		// count.
		TextView countText = (TextView)findViewById(R.id.textView_imgTransCount);
		countText.setVisibility(View.INVISIBLE);
		if (isFinishing()) return;
		
		String listText = imageListText;
		if (listText == null || listText.isEmpty()) return;
		
		if (2.2f > getApp().getCameraVersion()) return;
		if (getApp().getBrowseState().isPlayMode()) return;
		
		// Nothing shows for an empty list, an old camera or play mode.
		int count = AppUtils.countEntries(imageListText);
		boolean hasMovie = AppUtils.countByExtension(imageListText, ".MOV") > 0;
		if (count <= 0) return;
		
		SettingsStore settings = getApp().getSettings();
		boolean flgShowMovie = settings.getSettingFlag("settings.is.showMovie");
		boolean flgRawSupported = getApp().isRawSupported();
		boolean flgShowRaw = settings.getSettingFlag("settings.is.showRaw");
		boolean flgRawMessage = settings.getFlag("is.DisplayRawMessage");
		
		// 表示しない種類の画像を除外する
		boolean flgNeedRawMessage = false;
		// Each line has the file name in its second comma field. With movies hidden and RAW
		// unsupported, lines "a,P1.JPG", "a,P2.MOV" and "a,P3.ORF" take the count from 3 to 1; RAW
		// supported but hidden and never asked stops the loop and asks first.
		if (count > 0 && (!flgShowMovie || !flgRawSupported || !flgShowRaw))
		{
			String[] lines = imageListText.replaceAll("\r", "").split("\n");
			for (int i = 0; i < lines.length; i++)
			{
				String line = lines[i];
				if (line.isEmpty()) continue;
				
				String[] elements = line.split(",");
				if (2 > elements.length) continue;
				
				String fileName = elements[1];
				if (!flgShowMovie && !fileName.toUpperCase().endsWith(".JPG") && !fileName.toUpperCase().endsWith(".ORF"))
				{
					count--;
				}
				if ((!flgRawSupported || !flgShowRaw) && fileName.toUpperCase().endsWith(".ORF"))
				{
					count--;
				}
				if (flgRawSupported && !flgShowRaw && !flgRawMessage && fileName.toUpperCase().endsWith(".ORF"))
				{
					flgNeedRawMessage = true;
					break;
				}
			}
		}
		
		// The RAW question is shown instead; its answer returns here through
		// DIALOG_REQ_SHARE_IMAGE.
		if (flgNeedRawMessage)
		{
			showDialogMessage(DIALOG_REQ_RAW);
			return;
		}
		
		if (count <= 0) return;
		
		Resources res = getResources();
		String message;
		if (count > 1)
		{
			message = res.getString(R.string.IDS_MSG_SHARE_ORERS_EXIST, Integer.valueOf(count));
		}
		else
		{
			message = res.getString(R.string.IDS_MSG_SHARE_ORER_EXISTS);
		}
		// The resize note is added only when the list has a .MOV entry and movies are shown.
		String dialogMessage = hasMovie && flgShowMovie ? appendMovieResizeNote(message) : message;
		String importString = res.getString(R.string.IDS_IMPORT);
		String laterString = res.getString(R.string.IDS_LATER);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(dialogMessage);
		builder.setCancelable(false);
		builder.setNegativeButton(laterString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showDialogShareImage#HttpClientListener.onReceive#OnClickListener.onClick#cancel");
				running = false;
			}
		});
		builder.setPositiveButton(importString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showDialogShareImage#HttpClientListener.onReceive#OnClickListener.onClick#save");
				openImageTransList();
				running = false;
			}
		});
		currentDialog = builder.create();
		
		currentDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog)
			{
				AppUtils.applyDialogStyle(currentDialog);
			}
		});
		currentDialog.show();
		
		if (count > 0)
		{
			countText.setText(String.valueOf(count));
			countText.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * 他画面から戻った時の遷移処理を行う。
	 */
	private void executeTransAction(int keyTrans)
	{
		// Maps a transition key from another screen to its action; pendingTransition is set first
		// so resume logic waits.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showTrans transVal: " + keyTrans);
		
		SettingsStore settings = getApp().getSettings();
		pendingTransition = true;
		switch (keyTrans)
		{
		case 1:
			showEasyConnect();
			break;
		case 2:
			showImgTrans();
			break;
		// Key 3 opens the remote with the remoconMode field when overwrite is flagged, otherwise
		// asks for a mode.
		case 3:
			if (settings.getFlag("is.remoconModeOverwrite"))
			{
				showRemocon(remoconMode);
				break;
			}
			showRemoconModeSelect();
			break;
		// Keys 4 and 5 force control or release unless confirm mode is stored, then refresh the
		// mode label and open the remote.
		case 4:
			if (!settings.getSettingString("settings.remoconMode").equals("confirm"))
			{
				settings.setSettingString("settings.remoconMode", "control");
			}
			showRemoconMode();
			showRemocon("control");
			break;
		case 5:
			if (!settings.getSettingString("settings.remoconMode").equals("confirm"))
			{
				settings.setSettingString("settings.remoconMode", "release");
			}
			showRemoconMode();
			showRemocon("release");
			break;
		case 8:
			showImgTransOption(false, null);
			break;
		// Keys 9 to 11 store the mode for later (10 control, 11 release, 9 from settings) and show
		// a guide.
		case 9:
		case 10:
		case 11:
			remoconMode = settings.getSettingString("settings.remoconMode");
			if (keyTrans == 10)
			{
				remoconMode = "control";
			}
			else if (keyTrans == 11)
			{
				remoconMode = "release";
			}
			showGuide(3, 1, true);
			pendingTransition = true;
			break;
		case 12:
			showLogInfo(true);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * BLEの検出を開始する。
	 */
	private void startBleDetect()
	{
		// Runs only while this activity is the application's top activity and a BLE name is
		// paired.
		AppLog.info(logTag, logTag + ".startBleDetect");
		Activity activity = getApp().getTopActivity();
		AppLog.info(logTag, logTag + ".startBleDetect activity=" + activity);
		if (activity != null && activity == this)
		{
			final String bleName = getApp().getSettings().getString("str.bleName");
			if (bleManager != null && bleName != null && !bleName.isEmpty() && !isFinishing())
			{
				connectionListener = bleDetectListener;
				// After a permission answer the start waits 1 s, otherwise 100 ms; the flag is
				// used once.
				int delay = useLongBleDelay ? 1000 : 100;
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run()
					{
						useLongBleDelay = false;
						// Detection starts only when no GATT link is already up.
						if (!bleManager.isGattConnected())
						{
							bleManager.startDetect(bleName, bleDetectListener);
						}
					}
				}, delay);
			}
		}
	}
	
	
	/**
	 * デバッグ用に保存済みファイルリストを増減する。
	 */
	private void fillDebugFileList()
	{
		// Debug aid: reads a number from a text file, capped at 9999.
		String path = Environment.getExternalStorageDirectory() + "/OLYMPUS/SaveFileList.txt";
		File file = new File(path);
		if (!file.exists()) return;
		
		byte[] data;
		try
		{
			BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
			data = new byte[stream.available()];
			stream.read(data);
			stream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return;
		}
		
		String text = new String(data).trim();
		int num;
		if (text != null && !text.isEmpty())
		{
			num = Integer.parseInt(text);
		}
		else
		{
			num = 0;
		}
		// 12000 in the file becomes 9999.
		if (9999 < num)
		{
			num = 9999;
		}
		
		List<String> list = new ArrayList<String>();
		getApp().getSettings().getList("list.jp.garvefen.savedFileList", list);
		// Zero or less clears the saved list; otherwise the list is padded to that size, e.g. 5
		// with 2 stored entries adds 3.
		if (num <= 0)
		{
			list.clear();
			getApp().getSettings().setList("list.jp.garvefen.savedFileList", list);
			Toast.makeText(getApplicationContext(), "\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u3092\u30af\u30ea\u30a2\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT).show();
		}
		else
		{
			int added = 0;
			for (int size = list.size(); size < num; size++)
			{
				list.add("path:/DCIM/100OLYMP/P4010000.JPG|size:2417872|date:20097|time:32847|");
				added++;
			}
			getApp().getSettings().setList("list.jp.garvefen.savedFileList", list);
			Toast.makeText(getApplicationContext(), "\u30d5\u30a1\u30a4\u30eb\u30ea\u30b9\u30c8\u3092" + String.valueOf(added)
					+ "\u4ef6\u8ffd\u52a0\u3057\u307e\u3057\u305f", Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * カメラ接続クラスを用意する。
	 */
	private void ensureConnector()
	{
		// Creates the connector with auto-check on, listening through this activity, and starts it
		// only once until releaseConnector.
		if (null == cameraConnector)
		{
			cameraConnector = new CameraConnector(getApplicationContext(), getApp());
			cameraConnector.setAutoCheck(true);
			cameraConnector.setListener(this);
			cameraConnector.start();
		}
	}
	
	
	/**
	 * ホーム画面の状態を戻して接続後の遷移を行う。
	 */
	private void resetHomeState()
	{
		// Always runs on the UI thread since callers include dialog and connector callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				updatePreferenceBleInfo();
				isHomeShown = true;
				qrCodeValue = null;
				bleAddress = null;
				// onResumeAfter is skipped while a location dialog is up, leaving the screen for
				// the dialog's own outcome.
				if (locationDialog == null || !locationDialog.isShowing())
				{
					onResumeAfter();
				}
				stopConnect();
				startDeviceAnim();
				running = false;
				pendingTransition = false;
				
				// Replays the tap queued before connecting: 1 or 3 taps image transfer, 2 or 4
				// taps remote. running was cleared above so the click passes the guard, and both
				// listeners reset the transition to 0.
				switch (transitionAfterConnect)
				{
				case 1:
				case 3:
					findViewById(R.id.layout_imgTrans).performClick();
					break;
				case 2:
				case 4:
					findViewById(R.id.layout_remocon).performClick();
					break;
				default:
					break;
				}
			}
		});
	}
	
	
	/**
	 * 接続処理を止めてボタンを有効に戻す。
	 */
	private void stopConnect()
	{
		// Undoes prepareConnectWifi's lock and cancels a pending MSG_STOP_CONNECT.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.stopConnect flgWifiStd: " + isWifiStandard);
		
		if (handler != null)
		{
			handler.removeMessages(MSG_STOP_CONNECT);
		}
		((SlidingDrawer)findViewById(R.id.slidingDrawer_device)).unlock();
		findViewById(R.id.layout_remocon).setEnabled(true);
		findViewById(R.id.layout_imgTrans).setEnabled(true);
		findViewById(R.id.layout_learnSupport).setEnabled(true);
		findViewById(R.id.layout_imgEdit).setEnabled(true);
		findViewById(R.id.layout_addLocation).setEnabled(true);
		setHomeLoadVisible(false);
		isWifiStandard = true;
		connectInfo = null;
	}
	
	
	/**
	 * BLE情報がある場合は設定に保存する。
	 */
	private void updatePreferenceBleInfo()
	{
		QrCodeParser.QrConnectInfo info = connectInfo;
		// Stores BLE name and password only when the info has BLE data and a non-negative
		// bleState, then re-runs the BLE checks.
		if (info != null && info.bleState >= 0 && info.hasBleInfo())
		{
			AppLog.info(logTag, logTag + ".updatePreferenceBleInfo BLE\u60c5\u5831\u3042\u308a\u306e\u5834\u5408\u306f\u4fdd\u5b58");
			SettingsStore settings = getApp().getSettings();
			settings.setString("str.bleName", connectInfo.bleName);
			settings.setString("str.blePass", connectInfo.blePassword);
			checkBleAutoImportState();
		}
	}
	
	
	/**
	 * 接続状態をリセットする。
	 */
	private void resetConnectState()
	{
		// Clears QR data and the lock, and shows the unconnected device view.
		qrCodeValue = null;
		bleAddress = null;
		stopConnect();
		switchHandleDevice(false);
	}
	
	
	/**
	 * 画面サイズに合わせて文字サイズと位置を調整する。
	 */
	private void updateTextSizes()
	{
		// Needs measured views, hence it runs from the first window focus change.
		layoutTexts(calcImageScale());
	}
	
	
	/**
	 * The target is 62% of the remote tile's height: a 300 px tile gives 186, and a 150 px
	 * transfer image gives a scale of 1.24.
	 */
	private double calcImageScale()
	{
		return calcScale(new ImageView[]{(ImageView)findViewById(R.id.img_remocon),
				(ImageView)findViewById(R.id.img_transImage), (ImageView)findViewById(R.id.img_learnSupport)},
				(int)(findViewById(R.id.layout_remocon).getHeight() * 0.62), -1);
	}
	
	
	/**
	 * Returns the ratio for img_transImage only; 0.0 if it is not in the array.
	 */
	private double calcScale(ImageView[] views, int targetHeight, int unused)
	{
		double scale = 0.0;
		for (ImageView view : views)
		{
			double viewScale = (double)targetHeight / view.getHeight();
			if (view.getId() == R.id.img_transImage)
			{
				scale = viewScale;
			}
		}
		return scale;
	}
	
	
	/**
	 * ターゲットスロットを設定する。
	 */
	private void setTargetSlot(int slot, final CompletionCallback callback)
	{
		// Slots outside 1–2, including -1 when no slot was saved, skip the request and report -1.
		if (1 <= slot && 2 >= slot)
		{
			String path = String.format(Locale.US, "/set_playtargetslot.cgi?targetslot=%d", Integer.valueOf(slot));
			getApp().getHttpClient().get(HttpClient.cameraUrl() + path, new HttpClient.HttpClientListener() {
				@Override
				public void onError(int statusCode, Throwable error, int venderCode)
				{
					if (callback != null)
					{
						callback.onComplete(statusCode, null);
					}
				}
				
				@Override
				public void onReceive(int statusCode, Map<String, String> headers, byte[] body)
				{
					if (callback != null)
					{
						callback.onComplete(statusCode, body);
					}
				}
				
				@Override
				public String onReading(long total, long read)
				{
					return null;
				}
			});
			return;
		}
		
		if (callback != null)
		{
			callback.onComplete(-1, null);
		}
	}
	
	
	private void layoutTexts(double scale)
	{
		// Titles are 15% of the tile height and subtitles half that: 300 px gives 45 px and 22 px.
		int textSize = (int)(findViewById(R.id.layout_remocon).getHeight() * 0.15);
		TextView[] titles = {(TextView)findViewById(R.id.textView_remoconTitle),
				(TextView)findViewById(R.id.textView_imageTransferTitle),
				(TextView)findViewById(R.id.textView_learnSupportTitle),
				(TextView)findViewById(R.id.textView_editPhotoTitle),
				(TextView)findViewById(R.id.textView_addLocationTitle)};
		TextView[] subTitles = {(TextView)findViewById(R.id.textView_remoconMode),
				(TextView)findViewById(R.id.textView_imgTransSubTitle),
				(TextView)findViewById(R.id.textView_addLocationSubTitle)};
		for (int i = 0; i < 5; i++)
		{
			titles[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		for (int i = 0; i < 3; i++)
		{
			subTitles[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(textSize * 0.5));
		}
		
		// 転送予約数の表示位置を調整する
		TextView countText = (TextView)findViewById(R.id.textView_imgTransCount);
		ImageView transImage = (ImageView)findViewById(R.id.img_transImage);
		View layoutRemocon = findViewById(R.id.layout_remocon);
		boolean isTablet = TabletUtils.isTablet(this);
		float x;
		int offset;
		if (!isTablet)
		{
			x = countText.getX();
			offset = countText.getWidth() / 2;
		}
		else
		{
			x = countText.getX();
			offset = countText.getWidth();
		}
		int posX = (int)(x - offset);
		// Phones offset by half the badge width and centre it on the scaled image's top edge;
		// tablets use the full width and the edge itself. Tile 300, image 150, scale 1.24, badge
		// 40 high gives (300 − 186) / 2 − 20 = 37.
		int posY = !isTablet ? (int)((layoutRemocon.getHeight() - transImage.getHeight() * scale) / 2.0 - countText.getHeight() / 2)
				: (int)((layoutRemocon.getHeight() - transImage.getHeight() * scale) / 2.0);
		countText.setX(posX);
		countText.setY(posY);
	}
	
	
	/**
	 * A-GPSデータの有効期限切れを通知する。
	 */
	private void checkAgpsExpired()
	{
		// Each early exit goes on to the save-location step; so does OK on the notice.
		final SettingsStore settings = getApp().getSettings();
		if (!settings.getSettingFlag("settings.is.agpsNotification"))
		{
			showSdMessage();
			return;
		}
		
		if (settings.getFlag("is.HomeAGPSExpiredMessageDone"))
		{
			showSdMessage();
			return;
		}
		
		// No recorded transfer (0 or less) means no expiry notice.
		long lastTransfered = settings.getLong("datetime.AGPSDataLastTransfered");
		if (lastTransfered <= 0L)
		{
			showSdMessage();
			return;
		}
		
		// 最終転送から14日経過しているか
		Calendar calendar = Calendar.getInstance();
		// Expiry is 14 days after the last transfer: one 20 days old shows the notice, one 10 days
		// old does not.
		calendar.setTimeInMillis(lastTransfered);
		calendar.add(Calendar.DATE, 14);
		Date expireDate = calendar.getTime();
		if (Calendar.getInstance().getTime().before(expireDate))
		{
			showSdMessage();
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(R.string.IDS_GL_MSG_NOTIFY_AGPS_UPDATE);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				showSdMessage();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		AppUtils.applyDialogStyle(alertDialog);
		// Flagged so the expiry notice shows once.
		settings.setFlag("is.HomeAGPSExpiredMessageDone", true);
	}
	
	
	/**
	 * 位置情報「常に許可」を求めるダイアログを表示する。
	 */
	private void showGpsPermissionDialog()
	{
		// With another dialog up, the permission chain is skipped and only BLE detection starts.
		if (currentDialog != null && currentDialog.isShowing())
		{
			startBleDetect();
			return;
		}
		
		// When the request is not needed the chain moves on to A-GPS.
		if (!isAutoTransferAllowed())
		{
			showDialogMessage(DIALOG_AGPS_UPDATE);
			return;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		ImageView imageView = new ImageView(getApp().getApplicationContext());
		if (getResources().getConfiguration().getLocales().get(0).getLanguage().equals("ja"))
		{
			imageView.setImageResource(R.drawable.ilust_permission_gpsbg_j);
		}
		else
		{
			imageView.setImageResource(R.drawable.ilust_permission_gpsbg_e);
		}
		builder.setView(imageView);
		builder.setNegativeButton(R.string.ID_CANCEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentDialog = null;
				showDialogMessage(DIALOG_AGPS_UPDATE);
				getApp().getSettings().setSettingFlag("settings.is.autoTrans", false);
			}
		});
		builder.setMessage(HtmlCompat.fromHtml((getResources().getString(R.string.IDS_MSG_CHANGE_AUTO_IMPORT_FUNCTION) + "\n\n"
				+ getString(R.string.IDS_MSG_LOCATION_PERMISSION_ALWAYS_GUIDE_1)).replaceAll("\n", "<br>"), 63));
		builder.setPositiveButton(R.string.ID_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The answer arrives in onRequestPermissionsResult, which stores auto-transfer and
				// continues with A-GPS.
				if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED)
				{
					requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, PERMISSION_REQUEST_CODE);
				}
			}
		});
		currentDialog = builder.create();
		currentDialog.setCanceledOnTouchOutside(false);
		currentDialog.show();
		AppUtils.applyDialogStyle(currentDialog);
		// Marked asked for this session, so isAutoTransferAllowed is false from now on.
		getApp().setLocationAlwaysAsked(true);
	}
	
	
	@Override
	protected void showMessageVerErrOnHome()
	{
		// Offers a firmware update; Close releases the tap guards.
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showMessageVerErrOnHome");
		
		if (isFinishing())
		{
			if (AppLog.isDebug()) AppLog.debug(logTag, "finish\u3057\u3066\u3044\u308b\u306e\u3067showDialog\u306f\u30b9\u30ad\u30c3\u30d7\u3057\u307e\u3059\u3002");
			return;
		}
		
		Resources res = getResources();
		String message = res.getString(R.string.IDS_UNSUPPORTED_CAMERA_MUST_UPDATE);
		String updateString = res.getString(R.string.IDS_UPDATE);
		String closeString = res.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(updateString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showMessageVerErrOnHome#OnClickListener.onClick#ok DIALOG_VER_ERR");
				showFirmwareUpdate();
			}
		});
		builder.setNegativeButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.showMessageVerErrOnHome#OnClickListener.onClick#cancel DIALOG_VER_ERR");
				running = false;
				pendingTransition = false;
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		AppUtils.applyDialogStyle(alertDialog);
	}
	
	
	@Override
	protected void releaseConnector()
	{
		// Stops auto-check before stopping and releasing, then drops the reference so
		// ensureConnector builds a new one.
		if (null != cameraConnector)
		{
			cameraConnector.setAutoCheck(false);
			cameraConnector.stop();
			cameraConnector.release();
			cameraConnector = null;
		}
	}
	
	
	/**
	 * デバイス接続中判定＆確認ダイアログの表示。
	 * @return 接続されている場合はtrue.未接続の場合はfalse.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	protected boolean isDeviceConnected()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnected");
		OIShareApplication application = getApp();
		
		// A known device name counts as connected; a paired camera goes to isDeviceConnectedInit;
		// otherwise a dialog offers connection help and the result is false.
		String name = application.getBrowseState().getDeviceName();
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnected deviceName: " + name);
		if (name != null)
		{
			return true;
		}
		
		Resources resources = getResources();
		
		// ペアリング済みの場合は初期化済み用の確認をする。
		String camName = application.getSettings().getString("str.PairingCameraSsid");
		if (!AppUtils.isEmpty(camName))
		{
			return isDeviceConnectedInit();
		}
		
		boolean isUnInit = AppUtils.isFirstConnect(HomeActivity.this);
		
		// カメラ未接続状態の場合はメッセージを表示
		int alertDialog_message = isUnInit ? R.string.IDS_FAILED_TO_CONNECT_TO_THE_CAMERA_UNINITIALIZED_3 : R.string.IDS_FAILED_TO_CONNECT_CHECK_WIFI_SETTING;
		int alertDialog_positive_button = isUnInit ? R.string.IDS_EASY_CONNECT_CAMERA : R.string.IDS_CONNECTION_GUIDE;
		
		String closeString = resources.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(alertDialog_message);
		builder.setCancelable(false);
		builder.setPositiveButton(alertDialog_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnected#OnClickListener.onClick#ok");
				pendingTransition = true;
				
				showEasyConnect();

				running = false;
			}
		});
		builder.setNegativeButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnected#OnClickListener.onClick#cancel");
				running = false;
				pendingTransition = false;
			}
		});
		AlertDialog alertGuideDialog = builder.create();

		alertGuideDialog.show();

		AppUtils.applyDialogStyle(alertGuideDialog);
		
		String language = resources.getConfiguration().getLocales().get(0).getLanguage();
		if (AppLog.isDebug()) AppLog.debug(logTag, "lang: " + language);
		float fontSize;
		// Slovak (SK) uses the smaller button text; up to 10 lines let long labels wrap.
		if (language == null || !language.toUpperCase().startsWith("SK"))
		{
			fontSize = resources.getInteger(R.integer.home_alertDialog_normal_text_size);
		}
		else
		{
			fontSize = resources.getInteger(R.integer.home_alertDialog_small_text_size);
		}
		
		Button ok = (Button)alertGuideDialog.findViewById(android.R.id.button1);
		if (ok != null)
		{
			ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			ok.setMaxLines(10);
		}
		Button close = (Button)alertGuideDialog.findViewById(android.R.id.button2);
		if (close != null)
		{
			close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			close.setMaxLines(10);
		}
		Button cancel = (Button)alertGuideDialog.findViewById(android.R.id.button3);
		if (cancel != null)
		{
			cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			cancel.setMaxLines(10);
		}
		
		return false;
	}
	
	
	/**
	 * デバイス接続中判定＆確認ダイアログの表示(リモコン機能で表示)。
	 * 
	 * @return 接続されている場合はtrue.未接続の場合はfalse.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	protected boolean isDeviceConnectedForRemocon()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnectedForRemocon");
		OIShareApplication application = getApp();
		
		String name = application.getBrowseState().getDeviceName();
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnected deviceName: " + name);
		if (name != null)
		{
			return true;
		}
		
		// ペアリング済みの場合は初期化済み用の確認をする。
		String camName = application.getSettings().getString("str.PairingCameraSsid");
		// Paired cameras get the BLE-aware variant; otherwise the same help dialog as
		// isDeviceConnected with a remote-specific message.
		if (!AppUtils.isEmpty(camName))
		{
			return isDeviceConnectedWithBle();
		}
		
		boolean isUnInit = AppUtils.isFirstConnect(HomeActivity.this);
		
		Resources resources = getResources();
		
		String message = resources.getString(R.string.IDS_CONNECT_CAMERA_TO_USE_THIS_FUNCTION);
		int alertDialog_positive_button = isUnInit ? R.string.IDS_EASY_CONNECT_CAMERA : R.string.IDS_CONNECTION_GUIDE;
		String closeString = resources.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(HomeActivity.this);
		alert.setTitle(null);
		alert.setMessage(message);
		alert.setCancelable(false);
		alert.setPositiveButton(alertDialog_positive_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				running = false;
				pendingTransition = true;
				
				showEasyConnect();
			}
		});
		alert.setNegativeButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				running = false;
				pendingTransition = false;
			}
		});
		AlertDialog dialog = alert.show();

		AppUtils.applyDialogStyle(dialog);
		
		String language = resources.getConfiguration().getLocales().get(0).getLanguage();
		if (AppLog.isDebug()) AppLog.debug(logTag, "lang: " + language);
		float fontSize;
		if (language == null || !language.toUpperCase().startsWith("SK"))
		{
			fontSize = resources.getInteger(R.integer.home_alertDialog_normal_text_size);
		}
		else
		{
			fontSize = resources.getInteger(R.integer.home_alertDialog_small_text_size);
		}
		
		Button ok = (Button)dialog.findViewById(android.R.id.button1);
		if (ok != null)
		{
			ok.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			ok.setMaxLines(10);
		}
		Button close = (Button)dialog.findViewById(android.R.id.button2);
		if (close != null)
		{
			close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			close.setMaxLines(10);
		}
		Button cancel = (Button)dialog.findViewById(android.R.id.button3);
		if (cancel != null)
		{
			cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			cancel.setMaxLines(10);
		}
		
		return false;
	}

	
	/**
	 * デバイス接続中判定＆確認ダイアログの表示(初期化済み用途)。
	 * @return 接続されている場合はtrue.未接続の場合はfalse.
	 */
	@Override
	protected boolean isDeviceConnectedInit()
	{
		// Paired camera not reachable: only a Close button, which releases the tap guards.
		String name = getApp().getBrowseState().getDeviceName();
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnectedInit deviceName: " + name);
		if (name != null)
		{
			return true;
		}
		
		Resources resources = getResources();
		
		String messageString = resources.getString(R.string.IDS_FAILED_TO_CONNECT_TO_THE_CAMERA_INITIALIZED);
		resources.getString(R.string.IDS_WIFI_SETTING);
		String closeString = resources.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(messageString);
		builder.setCancelable(false);
		builder.setNegativeButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnectedInit#OnClickListener.onClick#cancel");
				running = false;
				pendingTransition = false;
			}
		});
		AlertDialog alertGuideDialog = builder.create();

		alertGuideDialog.show();
		
		AppUtils.applyDialogStyle(alertGuideDialog);
		return false;
	}


	/**
	 * カメラのアクセスポイントに接続した時の処理
	 */
	@Override
	public void onConnectCameraAP()
	{
		AppLog.info(logTag, logTag + ".onConnectCameraAP");
		
		// Re-enters on the main thread when called from another thread.
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					onConnectCameraAP();
				}
			});
			return;
		}
		
		setKeepScreenOn(false);
		
		BrowseState browseState = getApp().getBrowseState();
		// An AP callback without Wi-Fi falls back to waiting with saved settings and drops the QR
		// data.
		if (!browseState.isWifiConnected())
		{
			connectWifiFirstTime();
			qrCodeValue = null;
			bleAddress = null;
			return;
		}
		
		if (null != handler)
		{
			handler.removeMessages(MSG_CONNECT_TIMEOUT);
		}
		SettingsStore settings = getApp().getSettings();
		
		// A QR connection whose mode is neither "onetime" nor "O" registers pairing and stores
		// camera name and SSID; with a BLE name, the setup-complete chain replaces the
		// save-location step and the queued tap is dropped.
		if (qrCodeValue != null)
		{
			QrCodeParser.QrConnectInfo info = connectInfo;
			if (info != null && !info.mode.equals("onetime") && !connectInfo.mode.equals("O"))
			{
				browseState.registerPairing();
				settings.setString("str.PairingCameraName", getApp().getBrowseState().getDeviceName());
				settings.setString("str.PairingCameraSsid", getApp().getBrowseState().getSsid());
				String bleLocalNameOfCamera = connectInfo.bleName;
				if (bleLocalNameOfCamera != null && !bleLocalNameOfCamera.isEmpty())
				{
					runOnUiThread(new Runnable() {
						
						@Override
						public void run()
						{
							showDialogMessage(DIALOG_SETUP_COMPLETE);
						}
					});
					
					// BLEの情報を設定に保存する
					updatePreferenceBleInfo();
					
					transitionAfterConnect = 0;
					
					return;
				}
			}
		}
		
		showSdMessage();

		// BLE detection stops unless BLE release is ready.
		if (!isBleReleaseReady())
		{
			bleManager.stopDetect(bleDetectListener);
		}
	}
	
	
	/**
	 * デバイス接続中判定＆確認ダイアログの表示(BLEレリーズ対応の案内付き)。
	 * @return 接続されている場合はtrue.未接続の場合はfalse.
	 */
	protected boolean isDeviceConnectedWithBle()
	{
		OIShareApplication application = getApp();
		
		String name = application.getBrowseState().getDeviceName();
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnectedInit deviceName: " + name);
		if (name != null)
		{
			return true;
		}
		
		SettingsStore settings = application.getSettings();
		boolean flgCameraSupportBleRelease = settings.getFlag("is.CameraSupportBleRelease");
		String remoconMode = settings.getSettingString("settings.remoconMode");
		// Release or confirm mode on a camera with BLE release picks the BLE wording.
		boolean flgRemoconMode = (remoconMode.equals("confirm") || remoconMode.equals("release"));
		Resources resources = getResources();
		
		String notReadyMessage = resources.getString(R.string.IDS_FAILED_TO_CONNECT_TO_THE_CAMERA_INITIALIZED);
		if (flgCameraSupportBleRelease && flgRemoconMode)
		{
			notReadyMessage = resources.getString(R.string.IDS_FAILED_TO_CONNECT_TO_THE_CAMERA_INITIALIZED_BLE);
		}
		resources.getString(R.string.IDS_WIFI_SETTING);
		String closeString = resources.getString(R.string.IDS_CLOSE);
		
		AlertDialog.Builder builder =  new AlertDialog.Builder(HomeActivity.this);
		builder.setTitle(null);
		builder.setMessage(notReadyMessage);
		builder.setCancelable(false);
		builder.setNegativeButton(closeString, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.isDeviceConnectedInit#OnClickListener.onClick#cancel");
				running = false;
				pendingTransition = false;
			}
		});
		AlertDialog alertGuideDialog = builder.create();

		alertGuideDialog.show();
		
		AppUtils.applyDialogStyle(alertGuideDialog);
		
		return false;
	}


	/**
	 * Unlocks the screen, cancels the timeout and sets pendingTransition, so resume logic waits
	 * while the error dialog is up.
	 */
	@Override
	public void onCameraError(final String caMessage, final int errorCode)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setKeepScreenOn(false);
				stopConnect();
				
				// 接続済みデバイスの表示を消す
				switchHandleDevice(false);
				pendingTransition = true;
				
				if (handler != null)
				{
					handler.removeMessages(MSG_CONNECT_TIMEOUT);
				}
				
				showCreateApErrorDialog(caMessage, errorCode);
			}
		});
	}

	
	@Override
	public void onChangeWifi(final boolean flgWifi)
	{
		AppLog.info(logTag, logTag + ".onChangeWifi: flgWifi: " + flgWifi);

		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Ignored while inactive; a known device name ends the connecting state.
				if (!isActive) return;
				
				if (getApp().getBrowseState().getDeviceName() != null)
				{
					stopConnect();
				}

				//Wi-Fiが切断された場合
				if (!flgWifi)
				{
					// After a drop, the view is refreshed, saved settings wait for the camera and
					// the permission chain restarts.
					onResumeAfter();
					
					// カメラの接続を待つ
					prepareConnectWifi(null, true);
					showDialogMessage(DIALOG_GPS_PERMISSION);
				}
			}
		});
	}

	
	@Override
	public void onConnectionFailed(final int errorCode)
	{
		AppLog.info(logTag, logTag + ".onConnectionFailed");
		
		running = false;
		pendingTransition = false;
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				setKeepScreenOn(false);
				
				// -2 shows the Wi-Fi security error. An active screen with any code but -3 takes
				// the retry path. -3, or an inactive screen, resets fully; wasConnectFailed then
				// makes the next onResume open camera connect.
				if (-2 == errorCode)
				{
					AppUtils.showWifiSecurityError(HomeActivity.this, null);
					
					resetConnectState();
					
					wasConnectFailed = true;
				}
				else if (isActive && -3 != errorCode)
				{
					onConnectFailedRetry();
				}
				else
				{
					qrCodeValue = null;
					bleAddress = null;
					
					stopConnect();

					switchHandleDevice(false);
					
					if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
					{
						startBleDetect();
					}
					
					transitionAfterConnect = 0;
					wasConnectFailed = true;
				}
			}
		});
	}
	
	
	/**
	 * 接続タイムアウト時の処理。
	 */
	@Override
	public void onConnectTimeout()
	{
		// Same handling as the below-Android-10 handler timeout.
		AppLog.info(logTag, logTag + ".onConnectTimeout");
		
		runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				setKeepScreenOn(false);
				
				onConnectFailedRetry();
			}
		});
	}

	/***
	 * 各種アクティビティからの戻りのときに呼ばれる
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode);
		// These resets happen for every request code.
		isWaitingWifiSettings = false;
		keepHomeLoad = false;
		isJustConnected = true;
		running = false;
		
		// resultCode 9 finishes the activity but handling below still runs.
		if (resultCode == 9)
		{
			finish();
		}
		
		// Codes 1 (info and policy screens) and 11 (log screen, which queues key 12) go here;
		// other codes except the SD-pick codes 2 and 3 only get the resets.
		if (requestCode != 2 && requestCode != 3)
		{
			if (requestCode == 11)
			{
				AppLog.info(logTag, logTag + ".onActivityResult \u30ed\u30b0\u60c5\u5831\u8868\u793a\u753b\u9762\u304b\u3089\u306e\u623b\u308a");
				pendingKeyTrans = 12;
			}
			else if (requestCode != 1)
			{
				return;
			}
			
			isRetRemoconPending = false;
			// resultCode 2 carries a transition key, QR value, BLE address and dialog id for
			// resumeProc; 3 with Wi-Fi up marks a play-mode switch as pending.
			if (resultCode == 2)
			{
				if (data != null)
				{
					pendingKeyTrans = data.getIntExtra("keyTrans", -1);
					qrCodeValue = data.getStringExtra("qrCode");
					bleAddress = data.getStringExtra("bleAddress");
					pendingDialogMessage = data.getIntExtra("keyDialog", -1);
				}
			}
			else if (resultCode == 3 && getApp().getBrowseState().isWifiConnected())
			{
				isRetRemoconPending = true;
			}
			return;
		}
		
		// SDカードの選択結果
		if (data != null && resultCode == Activity.RESULT_OK)
		{
			// Only an SD-card URI is stored, with persistable read and write access; 2 then resets
			// home and 3 opens the power-on screen.
			Uri uri = data.getData();
			if (uri != null && ImageFile.isSdCardUri(getApplicationContext(), uri))
			{
				SettingsStore settings = getApp().getSettings();
				settings.setFlag("settings.imgTransUseSd", true);
				try
				{
					settings.setString("settings.imgTransDest", uri.toString());
					getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				if (2 == requestCode)
				{
					resetHomeState();
				}
				else
				{
					startBlePowOn(false);
				}
			}
			return;
		}
		
		if (2 == requestCode)
		{
			resetHomeState();
		}
	}
	
	
	/**
	 * 画面の初期化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onCreate");

		setContentView(R.layout.activity_home);
		getActionBar().hide();
		
		// インテントを取得する
		Intent intent = getIntent();
		if (intent != null) {
			// The extras are removed after reading, so later reads of this intent do not see them.
			isUpdateCcpa = intent.getBooleanExtra("IntentDataUpdateCCPA", false);
			intent.removeExtra("IntentDataUpdateCCPA");
			startFromModule = intent.getStringExtra("IntentDataStartFromModule");
			intent.removeExtra("IntentDataStartFromModule");
		}
		AppLog.info(logTag, logTag + ".onCreate\u3000mUpdateCcpa=" + isUpdateCcpa);

		/*------------------------------*/
		//ドロワーメニューの初期化
		/*------------------------------*/
		initDrawer();
		
		//設定画面アイコンと動作制御
		ImageView imageView_settings =(ImageView)findViewById(R.id.imageView_settings);
		imageView_settings.setOnClickListener(settingsClickListener);

		String debugMode = getResources().getString(R.string.th_dump_key);
		if (Boolean.valueOf(debugMode))
		{
			//ファイルリスト操作 隠しコマンドっぽくする
			imageView_settings.setOnLongClickListener(settingsLongClickListener);
		}

		//ヘルプ画面遷移
		ImageView imageView_help =(ImageView)findViewById(R.id.imageView_help);
		imageView_help.setOnClickListener(helpClickListener);
		
		/*------------------------------*/
		//デバイス未接続時処理
		/*------------------------------*/
		boolean isUninit = AppUtils.isFirstConnect(HomeActivity.this);
		Button button_deviceConnect = (Button)findViewById(R.id.button_deviceConnect);
		button_deviceConnect.setText(isUninit ? R.string.IDS_EASY_CONNECT_CAMERA : R.string.IDS_CONNECTION_GUIDE);
		button_deviceConnect.setOnClickListener(deviceConnectClickListener);
		
		// シークバーのリスナー
		SeekBar deviceUnConnectSeek = (SeekBar)findViewById(R.id.seekBar_deviceUnconnectBar);
		deviceUnConnectSeek.setOnSeekBarChangeListener(unconnectSeekListener);
		
		/*------------------------------*/
		//リモコン
		/*------------------------------*/
		findViewById(R.id.layout_remocon).setOnClickListener(remoconClickListener);
		
		/*------------------------------*/
		//画像転送
		/*------------------------------*/
		findViewById(R.id.layout_imgTrans).setOnClickListener(imgTransClickListener);
		
		/*------------------------------*/
		//撮り方ガイド
		/*------------------------------*/
		findViewById(R.id.layout_learnSupport).setOnClickListener(learnSupportClickListener);
		
		/*------------------------------*/
		//編集
		/*------------------------------*/
		findViewById(R.id.layout_imgEdit).setOnClickListener(imgEditClickListener);

		/*------------------------------*/
		//位置情報
		/*------------------------------*/
		findViewById(R.id.layout_addLocation).setOnClickListener(addLocationClickListener);

		// ログ記録のスイッチ
		logToggle = (AnimationToggleButton)findViewById(R.id.toggleButton_logging);
		logToggle.setOnCheckedChangeListener(logToggleListener);
		
		// The handler exists only from here on; later code relies on it.
		handler = new HomeHandler(HomeActivity.this);
		
		isWindowPositioned = false;
		isWifiStandard = true;
		isTransitioning = false;
		pendingKeyTrans = -1;
		qrCodeValue = null;
		bleAddress = null;
		pendingDialogMessage = -1;
		isRetRemoconPending = false;
		
		// Restores the QR value kept by onSaveInstanceState.
		if (null != savedInstanceState && null != (qrCodeValue = savedInstanceState.getString("state_qrCodeVal")))
		{
			AppLog.info(logTag, "saved qrCodeVal: " + qrCodeValue);
		}
		
		// ハンドル機能の設定
		noBleHandleLayout = (LinearLayout)findViewById(R.id.handle_device_no_ble);
		bleHandleLayout = (LinearLayout)findViewById(R.id.handle_device_ble);
		
		String bleName = getApp().getSettings().getString("str.bleName");
		if (AppUtils.isEmpty(bleName))
		{
			noBleHandleLayout.setVisibility(View.VISIBLE);
			bleHandleLayout.setVisibility(View.GONE);
		}
		else
		{
			noBleHandleLayout.setVisibility(View.GONE);
			bleHandleLayout.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * 接続クラスとハンドラーの開放
	 */
	@Override
	protected void onDestroy()
	{
		// Releases the connector without stopping it first and empties the handler.
		super.onDestroy();
		
		AppLog.info(logTag, "HomeActivity.onDestroy");
		
		if (null != cameraConnector)
		{
			cameraConnector.release();
			cameraConnector = null;
		}
		
		handler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * キーUPイベントの判定。
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onKeyUp keyCode: " + keyCode);
		
		// Back closes an open drawer. The first press shows a toast and arms isTransitioning,
		// cleared when the toast goes away; a press within that time finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			//ドロワーが開いていれば閉じる
			if (isDrawerOpen())
			{
				drawerLayout.closeDrawer(Gravity.START);
				return true;
			}
			else if (!isTransitioning)
			{
				isTransitioning = true;
				
				// もう一度押すと終了する旨を表示する
				final Toast toast = MessageToast.makeText(getApplicationContext(), getResources().getString(R.string.IDS_MSG_TAP_BACK_BUTTON), Toast.LENGTH_SHORT);

				// Below API 30 the toast's view is wrapped in a FrameLayout whose detach clears
				// the flag; the instance initializer does the work when the object is built. API
				// 30 and later use Toast.Callback.
				if(Build.VERSION_CODES.R > Build.VERSION.SDK_INT) {
					//バージョンが30未満の場合
					FrameLayout rootLayout = new FrameLayout(this) {
						{
							addView(toast.getView());
							toast.setView(this);
						}

						@Override
						public void onDetachedFromWindow() {
							super.onDetachedFromWindow();
							isTransitioning = false;
						}
					};
				}else{
					//バージョンが30以上の場合
					toast.addCallback(new Toast.Callback() {
						@Override
						public void onToastHidden() {
							super.onToastHidden();
							isTransitioning = false;
						}
					});
				}
				
				toast.show();
				
				return true;
			}
			else
			{
				isFinishByBack = true;
				finishToHome();
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	
	/**
	 * ホーム画面を離れる時の処理
	 */
	@TargetApi(20)
	@Override
	protected void onPause()
	{
		AppLog.info(logTag, "HomeActivity.onPause");
		
		// Read before super.onPause runs.
		boolean flgHome = getApp().isHomeKeyPressed();
		
		super.onPause();
		bleManager.stopDetect(bleDetectListener);
		
		// A normal leave, with no external pause and no queued tap, runs full cleanup and
		// disconnects if the home key was pressed; otherwise only isActive drops so the connection
		// attempt survives for onResume.
		if (!isExternalPause && transitionAfterConnect == 0)
		{
			getApp().getTransferSession().unregister();
			
			onPauseCleanup();

			if(flgHome){
				disconnectCleanup();
			}
			deleteShareFiles();
			return;
		}
		
		AppLog.info(logTag, "HomeActivity.onPause \u7a81\u7136onPause\u304c\u547c\u3070\u308c\u305f");
		isActive = false;
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Background location granted turns auto-transfer on, refused turns it off; the BLE start
		// then waits longer and the chain goes on to A-GPS.
		if (requestCode == PERMISSION_REQUEST_CODE)
		{
			currentDialog = null;
			if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				getApp().getSettings().setSettingFlag("settings.is.autoTrans", true);
			}
			else
			{
				getApp().getSettings().setSettingFlag("settings.is.autoTrans", false);
			}
			useLongBleDelay = true;
			showDialogMessage(DIALOG_AGPS_UPDATE);
		}
	}
	
	
	@SuppressLint("DefaultLocale")
	@Override
	protected void onResume()
	{
		AppLog.info(logTag, "HomeActivity.onResume");
		// Ends any Bluetooth-enable wait from showBtOnDialog.
		isBtCancelled = true;
		
		// Normal return path; the else part below handles a return while a connection or queued
		// tap was running.
		if (!isExternalPause && transitionAfterConnect == 0)
		{
			super.onResume();
			
			// A failed connection shows the camera-connect screen first.
			if (wasConnectFailed)
			{
				wasConnectFailed = false;
				showCameraConnect();
				return;
			}
			
			bleManager = getApp().getBleManager();
			SettingsStore settings = getApp().getSettings();
			((SlidingDrawer)findViewById(R.id.slidingDrawer_device)).close();
			
			// A pending CCPA update stops here; onWindowFocusChanged opens the privacy policy.
			if (isUpdateCcpa) return;
			
			isActive = true;
			isBleDetected = false;
			
			TransferSession transSession = getApp().getTransferSession();
			if (transSession.isLogging())
			{
				transSession.register();
				logToggle.setChecked(true);
			}
			else
			{
				logToggle.setChecked(false);
			}
			
			boolean flgHome = settings.getFlag("is.home");
			if (AppLog.isDebug()) AppLog.debug(logTag, "flgHome: " + flgHome);
			if (!flgHome)
			{
				settings.setFlag("is.home", true);
			}
			
			showRemoconMode();
			
			Resources res = getResources();
			String language = res.getConfiguration().getLocales().get(0).getLanguage();
			if (AppLog.isDebug()) AppLog.debug(logTag, "lang: " + language);
			boolean isTablet = res.getInteger(R.integer.home_tablet) == 1;
			if (AppLog.isDebug()) AppLog.debug(logTag, "flgTablet: " + isTablet);
			float fontSize;
			// Portuguese and Czech get a middle title size on phones.
			if (language != null && (language.toUpperCase().startsWith("PT") || language.toUpperCase().startsWith("CS")))
			{
				fontSize = res.getInteger(R.integer.home_addLocatin_title_middle_text_size);
			}
			else
			{
				fontSize = 0.0f;
			}
			if (!isTablet && 0 < fontSize)
			{
				TextView title = (TextView)findViewById(R.id.textView_addLocationTitle);
				title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			}
			if (language != null && language.toUpperCase().startsWith("RU"))
			{
				res.getInteger(R.integer.home_addLocatin_desc_small_text_size);
			}
			
			float deviceConnectTextSize = res.getInteger(R.integer.home_device_connect_normal_text_size);
			TextView textView_deviceConnect = (TextView)findViewById(R.id.textView_deviceConnect);
			textView_deviceConnect.setTextSize(TypedValue.COMPLEX_UNIT_DIP, deviceConnectTextSize);
			
			((ImageView)findViewById(R.id.imageView_info)).setVisibility(View.VISIBLE);
			
			running = false;
			pendingTransition = false;
			stopConnect();
			
			if (!isActive)
			{
				AppLog.info(logTag, "HomeActivity is gone");
				return;
			}
			
			// Without Wi-Fi and no pending key, InfoDialog's check runs first and the dispatch
			// follows in its callback.
			if (!getApp().getBrowseState().isWifiConnected() && pendingKeyTrans <= 0)
			{
				new InfoDialog(getApp()).check(this, new InfoDialog.Callback() {
					@Override
					public void onComplete()
					{
						onResumeDispatch();
					}
				});
			}
			else
			{
				onResumeDispatch();
			}
			return;
		}
		
		super.onResume();
		AppLog.info(logTag, "HomeActivity.onResume \u4e8b\u524d\u306b\u7a81\u7136onPause\u304c\u547c\u3070\u308c\u3066\u3044\u308b");
		AppLog.info(logTag, "HomeActivity.onResume mTransitionAfterConnect=" + transitionAfterConnect);
		
		// A connection still being checked shows the loading view and stops after 20 s.
		if (transitionAfterConnect > 0 && cameraConnector != null && cameraConnector.isCheckingConnection())
		{
			AppLog.info(logTag, "HomeActivity.onResume isCheckingConnection=" + cameraConnector.isCheckingConnection());
			setHomeLoadVisible(true);
			handler.sendEmptyMessageDelayed(MSG_STOP_CONNECT, 20000);
		}
		
		int transition = transitionAfterConnect;
		// Transitions 3 and 4 came through the Wi-Fi panel, so the link is polled; other values
		// honour a failed connection first.
		if (3 != transition && 4 != transition)
		{
			if (wasConnectFailed)
			{
				wasConnectFailed = false;
				showCameraConnect();
				return;
			}
		}
		else
		{
			setHomeLoadVisible(true);
			checkConnectWifi();
		}
		
		isActive = true;
		startBleDetect();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only the QR value survives recreation; onCreate reads it back.
		if (qrCodeValue != null)
		{
			outState.putString("state_qrCodeVal", qrCodeValue);
		}
	}
	
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		AppLog.info(logTag, "HomeActivity.onStop");
		
		// An external pause gets its cleanup and disconnect here, once.
		if (isExternalPause)
		{
			isExternalPause = false;
			onPauseCleanup();
			disconnectCleanup();
		}
		
		// Leaving while a connection is checked cleans up and releases the tap guards.
		if (cameraConnector != null && cameraConnector.isCheckingConnection())
		{
			onPauseCleanup();
			running = false;
			pendingTransition = false;
		}
	}
	

	/**
	 * ホーム画面から離れる時にQRコードの情報を破棄する
	 */
	@Override
	public void onUserLeaveHint()
	{
		if (AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onUserLeaveHint");
		
		boolean flgHome = getApp().isHomeKeyPressed();
		
		AppLog.info(logTag, logTag + ".onUserLeaveHint flgTrans=" + pendingTransition + " bHome=" + flgHome);

		// The QR value is kept only while waiting for Wi-Fi settings.
		if (!isWaitingWifiSettings)
		{
			qrCodeValue = null;
		}
		
		super.onUserLeaveHint();
	}
	

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(AppLog.isDebug()) AppLog.debug(logTag, "HomeActivity.onWindowFocusChanged flgRePosition: " + isWindowPositioned);

		// すでに動作済みは抜ける
		if (isWindowPositioned){
			// After the first focus only the disconnect bar is reset on regaining focus.
			if (hasFocus)
			{
				SeekBar seekBar_deviceUnconnectBar = (SeekBar)findViewById(R.id.seekBar_deviceUnconnectBar);
				seekBar_deviceUnconnectBar.setProgress(0);
				AppLog.info(logTag, "HomeActivity.onWindowFocusChanged deviceUnConnectSeek.setProgress(0)");
			}
			return;
		}
		
		updateTextSizes();

		// 処理を実行したのでフラグをTrueに変える
		isWindowPositioned = true;
		
		// The privacy policy opens here because the window is laid out; the flag clears so it
		// opens once.
		if (!isUpdateCcpa) return;
		
		// ここでプライバシーポリシー画面を表示
		showPrivacyPolicy();
		isUpdateCcpa = false;
	}
}
