/*
 * Shows the last image taken by a Wi-Fi connected camera full screen and lets the user save it,
 * share it, power the camera off or go back to the remote-control settings screen. Save and share
 * both run menu, then doSave, then getSave, which downloads the camera's latest JPEG into
 * saveFile; the download callback may shrink it, and saveBitmap writes the final file, copies Exif
 * data, then shows a toast or opens the share chooser. startSaveLoading and endSaveLoading bracket
 * that work by showing and hiding the loading overlay and by locking and releasing rotation, and
 * flgRemoconShown, set by the overlay, blocks taps, menu items and the back key meanwhile.
 * RemoconHandler delivers the delayed messages for reconnect polling, auto close and dialog font
 * sizing. The screen ends with result 1 and the caller's parameters when going back to the list,
 * and with result 2 otherwise.
 */
package com.caldaro.oishare.remocon;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.camera.CameraSettings;
import app.camera.SettingLists;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import app.photo.ImageFileUtils;
import app.util.AppLogger;
import app.util.AppSettings;
import app.util.MediaStoreFile;
import app.util.Utilities;

import com.caldaro.oishare.BaseFragmentActivity;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.ScaleImageView;
import com.caldaro.oishare.view.ToastHelper;

import org.apache.commons.imaging.formats.tiff.taginfos.TagInfo;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Result code 1 means go back to the settings list with the parameters handed back, and 2 means
 * this screen closed for any other reason, such as share, power-off, error, sleep or home.
 */
public class RemoconRecviewActivity extends BaseFragmentActivity{
	// ログ用タグ
	private static final String TAG = RemoconRecviewActivity.class.getSimpleName();

	// オブジェクト
	private RemoconHandler handler = null;
	/**
	 * Files to share; shareFile swaps in the single saved file, initFunc and a successful
	 * reconnect empty it, and onResume reconnects only when it is not empty.
	 */
	private List<MediaStoreFile> fileList = null;

	// フラグ
	private boolean flgLandscape = false;
	/**
	 * True while the loading overlay is visible; it blocks thumbnail taps, disables every menu
	 * item in onPrepareOptionsMenu and keeps onWindowFocusChanged from changing the orientation.
	 */
	private boolean flgRemoconShown = false;
	/**
	 * While the overlay is shown and this is false, the back key and menu selections are ignored;
	 * every startSaveLoading call in this class passes false.
	 */
	private boolean flgDialogCancelable = true;
	/**
	 * Number of 3 second reconnect polls made so far; reconnect resets it to 0 and checkReconnect
	 * gives up after 10.
	 */
	private int retryCnt = 0;
	/**
	 * Set on the first showRemoconParamList call so a second tap, key or timer cannot finish
	 * twice; onResume clears it.
	 */
	private boolean flgShowingParamList = false;
	/**
	 * Auto close delay in seconds, read from "settings.imgChk" in onCreate; a value below 9
	 * schedules the auto close and hides Save, and 9 or more disables both effects.
	 */
	private float imgCheckThreshold = 9.0F;
	/**
	 * Taken from INTENT_SHOW_SAVE in onResume; a negative extra hides the Save item, and a missing
	 * extra counts as 0 and shows it.
	 */
	private boolean flgShowSave = true;
	/**
	 * Taken from INTENT_ENA_ORI in onCreate; when false every rotation lock and release in this
	 * class is skipped.
	 */
	private boolean flgEnaOri = true;
	/**
	 * Marks an orientation lock applied at start-up that still has to be released, by the next
	 * configuration change or by a focus gain with a reverse-portrait id.
	 */
	private boolean flgOriPending = false;

	// ウィジェット
	private LinearLayout remoconLayout = null;

	// Activityと受け渡す
	private static final String INTENT_PARAM_LIST				= "remoconParamList";
	/**
	 * Intent keys shared with the caller; the parameter list, list of lists and thumbnail are
	 * handed back unchanged on return, the full image, show-save and enable-orientation extras are
	 * removed after the first read, and the orientation id stays.
	 */
	private static final String INTENT_PARAM_LIST_LIST			= "remoconParamListList";
	private static final String INTENT_THUMB_RECVIEW			= "remoconThumbRecview";
	private static final String INTENT_FULL_RECVIEW				= "remoconFullRecview";
	private static final String INTENT_SHOW_SAVE				= "remoconShowSave";
	private static final String INTENT_ENA_ORI					= "remoconEnableOri";
	private static final String INTENT_ORI_ID 					= "remoconOriId";

	// ダイアログ識別
	protected static final int DIALOG_SAVE = 11;
	/**
	 * Ids passed to showDialog and built in onCreateDialog; showMessageEmptyMemory picks one of
	 * the three storage ids from the storage check result.
	 */
	protected static final int DIALOG_FILE_OUT_ERR = 12;
	protected static final int DIALOG_FILE_NUM_ERR = 13;
	protected static final int DIALOG_HTTP_ERR = 14;
	protected static final int DIALOG_FINISH = 15;
	protected static final int DIALOG_LOAD_ERR = 16;
	protected static final int DIALOG_EMPTY_MEMORY_INTERNAL = 17;
	protected static final int DIALOG_EMPTY_MEMORY_EXTERNAL = 18;
	protected static final int DIALOG_EMPTY_MEMORY_USB = 19;

	// handler用
	private final static int WHAT_RECONNECT = 3;
	/**
	 * Message codes handled by RemoconHandler; auto close is cancelled with removeMessages before
	 * every finish in this class that does not go through showRemoconParamList.
	 */
	private final static int WHAT_AUTOCLOSE = 4;
	/**
	 * Carries the new dialog in Message.obj so its font can be set after showDialog has displayed
	 * it.
	 */
	private final static int WHAT_SETDIALOGFONTSIZE = 5;

	// メニュー用
	private final static int MENU_ID_SAVE = 2;
	/**
	 * Menu item ids; onPrepareOptionsMenu looks up MENU_ID_SAVE to decide whether it is visible.
	 */
	private final static int MENU_ID_SHARE = 3;
	private final static int MENU_ID_FINISH = 4;

	// カメラ側ファイル操作用
	private MediaStoreFile saveFile = null;


	/**
	 * デバイスの電源オフ
	 */
	private void shutdownDevice() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.deviceShutdown");
		}

		// The overlay goes up without text so nothing else can be started while the camera handles
		// the power-off request.
		final OIShareApplication app = getOiShareApplication();
		startSaveLoading(false, false);
		app.requestPowerOff(new OIShareApplication.ShutdownListener() {
			@Override
			public void onComplete(int statusCode) {
				// Only a 2xx status counts as success; anything else marks Wi-Fi disconnected and
				// finishes at once without waiting.
				if(200 <= statusCode && 300 > statusCode) {
					// After 1 s the pending auto close is dropped and Wi-Fi is marked
					// disconnected, then after another 500 ms the overlay is removed and the
					// screen finishes with result 2.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// Dropping the auto close keeps a late WHAT_AUTOCLOSE from finishing
							// with result 1 and the list parameters in place of this result 2.
							if(handler.hasMessages(WHAT_AUTOCLOSE)) {
								handler.removeMessages(WHAT_AUTOCLOSE);
							}
							// The first delay can outlive the activity, so nothing more is done
							// once it is finishing.
							if(!isFinishing()) {
								app.getWifiSwitcher().setConnected(false);
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										// ロード画面終了
										endSaveLoading();

										// 自身を終了
										setResult(2);
										finish();
									}
								}, 500);
							}
						}
					}, 1000);
				} else {
					// Failure path ends the screen the same way as success but skips the delays
					// and leaves the overlay to go away with the activity.
					AppLogger.info(TAG, "デバイス電源オフでエラーが起こりました。 statusCode: " + statusCode);
					app.getWifiSwitcher().setConnected(false);
					if(handler.hasMessages(WHAT_AUTOCLOSE)) {
						handler.removeMessages(WHAT_AUTOCLOSE);
					}

					// 自身を終了
					setResult(2);
					finish();
				}
			}
		});
	}

	/**
	 * 保存
	 * @param flgSave
	 */
	private void doSave(boolean flgSave) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.doSave" +
					" flgSave: " + flgSave);
		}

		// カメラWIＦＩ接続中確認
		OIShareApplication app = getOiShareApplication();
		// Without the camera link no download can work, so the HTTP error dialog is shown, and its
		// OK button closes this screen.
		if(!(app.getWifiSwitcher().isConnected())) {
			showMessageHttpErr();
			return;
		}
		// ＪＰＥＧの取得
		if(flgSave) {
			// Save asks for confirmation through DIALOG_SAVE, whose OK button calls getSave(true);
			// share goes straight to getSave(false) below.
			if(isFinishing()) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
				}
				return;
			}
			showDialog(DIALOG_SAVE);
		} else {
			getSave(flgSave);
		}
	}

	/**
	 * 共有
	 */
	private void doShare() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.doShare");
		}
		if(isFinishing()) {
			return;
		}

		// The Wi-Fi switcher is told a share is about to start before the chooser takes the user
		// out of this app.
		getOiShareApplication().getWifiSwitcher().prepareShare();

		// 共有の設定
		Resources resources = getResources();
		String title = resources.getString(2131822026);
		Intent intent = null;
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (MediaStoreFile file : fileList) {
			uris.add(Utilities.getUri(file));
		}
		int movCount = 0;
		for (MediaStoreFile file : fileList) {
			if (file.getFile().getName().toUpperCase().endsWith(".MOV")) {
				movCount++;
			}
		}
		String mimeType;
		if (0 < movCount) {
			if (fileList.size() == movCount) {
				mimeType = "video/quicktime";
			} else {
				mimeType = "image/* video/quicktime";
			}
		} else {
			mimeType = "image/*";
		}
		// One file goes as ACTION_SEND with a single stream and more go as ACTION_SEND_MULTIPLE
		// with a list; shareFile always leaves exactly one entry, so the single form is the one
		// used from this screen.
		if (fileList.size() == 1) {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		} else {
			intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setType(mimeType);
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		// 共有
		try {
			// Launched through resultLauncher, so whatever the chooser returns makes
			// onLaunchResult finish this screen with result 2; a launch failure is only logged.
			getLauncher(0).launch(Intent.createChooser(intent, title));
		} catch (Exception e) {
			AppLogger.errorWithCause(TAG, "イメージ共有でエラーが起こりました。", e);
		}
	}

	private void shareFile(File file){
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.doShare" +
					" filePath: " + file);
		}

		// The list is reset so the share carries only the file just saved, not anything from an
		// earlier attempt.
		fileList.clear();
		fileList.add(new MediaStoreFile(getApplicationContext(), file.getAbsolutePath()));
		doShare();
	}

	/**
	 * remoconLayoutを非表示にする
	 */
	private void hideRemoconLayout(){
		remoconLayout.setVisibility(View.GONE);
		flgRemoconShown = false;
		flgDialogCancelable = true;
		// Menu is rebuilt so onPrepareOptionsMenu enables the items again now that the overlay is
		// gone.
		invalidateOptionsMenu();
	}

	/**
	 * ロード画面の終了
	 */
	private final void endSaveLoading() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.endSaveLoading");
		}

		// Rotation is handed back to the sensor only when orientation handling is enabled;
		// otherwise the orientation requested earlier stays in force.
		if(flgEnaOri) {
			int oriUnspeciId = getOrientationUnspecified();
			setRequestedOrientation(oriUnspeciId);
			if(AppLogger.isInfoLoggable()) {
				AppLogger.info(TAG, "回転抑制を解除しました。" +
						" oriUnspeciId: " + oriUnspeciId);
			}
		} else {
			if(AppLogger.isInfoLoggable()) {
				AppLogger.info(TAG, "AFロック中なので回転抑制を解除しません。");
			}
		}

		showSaveLoading(false, false, false);
	}

	/**
	 * 画面回転の設定。現在の向きで固定
	 * @return oriId
	 */
	private int getOrientation(){
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.getOrientation");
		}

		// Picks a fixed orientation from the stored landscape flag and the display rotation: in
		// portrait, rotation 180 or 90 gives reverse portrait, in landscape rotation 270 gives
		// reverse landscape, and every other case keeps plain portrait or landscape; flgLandscape
		// false with ROTATION_90, for example, yields SCREEN_ORIENTATION_REVERSE_PORTRAIT.
		int oriId = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if(flgLandscape) {
			oriId = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		if(!(flgLandscape) && rotation == Surface.ROTATION_180 ||
				!(flgLandscape) && rotation == Surface.ROTATION_90) {
			// Portrait元 逆向き
			oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
		} else if(flgLandscape && rotation == Surface.ROTATION_270) {
			// Landscape元 逆向き
			oriId = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "傾きの取得" +
					" rotation: " + rotation +
					" oriId: " + oriId);
		}
		return oriId;
	}

	private int getOrientationUnspecified(){
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.getOrientationUnspecified");
		}

		int oriId = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
		return oriId;
	}


	/**
	 * ＪＰＥＧの取得
	 * @param flgSave
	 */
	private void getSave(boolean flgSave) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.getSave" +
					" flgSave: " + flgSave);
		}

		OIShareApplication app = getOiShareApplication();
		HttpClient client = app.getHttpClient();

		// ファイル数チェック
		int num = Utilities.getFileCount(getApplicationContext());
		// 999999 or more files already counted stops the save before any network work and shows
		// the file count dialog.
		if(num >= 999999){
			AppLogger.info(TAG, "ファイル数が上限に達しました。" +
					" fileCount: " + num);
			endSaveLoading();
			showMessageFileNum();
			return;
		}

		// 空き容量チェック
		long size = 5 * 1024 * 1024;
		// At least 5 MiB (5 * 1024 * 1024 = 5,242,880 bytes) must be free on the storage chosen by
		// "settings.imgTransUseSd"; a non-zero result from checkStorageSpace is mapped to a dialog
		// by showMessageEmptyMemory.
		AppSettings pref = app.getPreferences();
		boolean flgUseSd = pref.getBoolean("settings.imgTransUseSd");
		int res = Utilities.checkStorageSpace(size, getApplicationContext(), flgUseSd);
		if(res != 0) {
			AppLogger.debugIfLoggable(TAG, String.format("空き容量がありません。res : %d", res));
			endSaveLoading();
			showMessageEmptyMemory(res);
			return;
		}

		// ファイル名の設定
		String fileName = Utilities.makeFileName(getApplicationContext(), true, "jpg");
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "ファイル名取得。" +
					" fileName: " + fileName);
		}

		// ファイルの重複確認
		MediaStoreFile duplicated = new MediaStoreFile(getApplicationContext(), fileName.replace("_", ""));
		// The generated name is probed with its underscores removed; when finish() on that probe
		// returns false, a new number is taken from getNextFileNumber(count + 1) and the name
		// becomes a prefix plus nextNum + 1 padded to six digits, so 41 gives 000042, and 999999
		// or more aborts with the save error dialog.
		if (!duplicated.finish()) {
			int fileCount = Utilities.getFileCount(getApplicationContext());
			int nextNum = Utilities.getNextFileNumber(getApplicationContext(), fileCount + 1);
			if (999999 <= nextNum) {
				AppLogger.info(TAG, "file count is " + nextNum);
				showMessageOutErr();
				return;
			}
			fileName = String.format("_%s%06d.jpg", "OI", nextNum + 1);
		}
		// saveFile is the download target; saveBitmap later reads it as src, writes the final copy
		// under the name without leading underscores, and then deletes src in most paths.
		saveFile = new MediaStoreFile(getApplicationContext(), fileName);

		// UIの設定
		startSaveLoading(true, false);
		// The overlay text differs between save and share so the user sees which operation is
		// running.
		String txt = getResources().getString(2131821518);
		if(!(flgSave)) {
			txt = getResources().getString(2131822370);
		}
		TextView textView = (TextView)findViewById(R.id.remoconLoadingTxt);
		textView.setText(txt);

		// スリープ抑制
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The screen is kept on during the download; the callbacks and saveBitmap clear this flag
		// again when they finish or fail.
		AppLogger.info(TAG, "スリープモードにさせないように変更しました。");

		// 画像の取得
		final boolean flgSaveFinal = flgSave;
		// Asks the camera for its last JPEG; the download runs with a 15 second timeout.
		final String url = HttpClient.cameraUrl() + "/exec_takemisc.cgi?com=getlastjpg";
		HttpClient.ResponseCallback listener = new HttpClient.ResponseCallback() {
			@Override
			public String getSavePath(long total, long read) {
				// The client writes the body straight to saveFile's path, which is why onReceive
				// reads the image back from that file and never uses body.
				return saveFile.getFile().getAbsolutePath();
			}

			@Override
			public void onError(int statusCode, Throwable throwable, int vendorCode) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "RemoconRecviewActivity.getSave#HttpClientListener.onError" +
							" statusCode: " + statusCode +
							" venderCode: " + vendorCode);
				}
				AppLogger.info(TAG, "最新画像イメージの取得でエラーが起こりました。" +
						" statusCode: " + statusCode);
				// ロード画面終了
				endSaveLoading();

				// スリープ抑制の解除
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

				// メッセージ表示
				showMessageOutErr();
			}

			@Override
			public void onReceive(int statusCode, Map headers, byte[] body) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "RemoconRecviewActivity.getSave#HttpClientListener.onReceive" +
							" statusCode: " + statusCode);
				}
				AppSettings pref = app.getPreferences();

				// A Content-Length of 0 or less means nothing usable arrived, so the partly
				// written file is removed and the HTTP error dialog is shown.
				long contentLength = Long.parseLong((String) headers.get("Content-Length"));
				Bitmap orgBitmap = null, resizeBitmap = null;
				if(0 >= contentLength) {
					// データ量が不正なのでファイル生成を取り消し
					if(saveFile != null && saveFile.exists2()) {
						saveFile.deleteFile(false);
					}

					// ロード画面終了
					endSaveLoading();

					// スリープ抑制の解除
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

					// メッセージ表示
					showMessageHttpErr();
					return;
				}

				// ガベージコレクションを促す
				System.gc();
				// GC is requested before decoding because a full camera JPEG can need a large
				// bitmap.
				AppLogger.info(TAG, "ガベージコレクションを行いました。");

				// リサイズされた場合の画像の読み込み
				double resizeAspect = 1.0D;
				double resizeWidth = 0.0;
				double resizeHeight = 0.0;
				BitmapFactory.Options options = null;
				// "settings.imgTransSize" is read as "WIDTHxHEIGHT"; a value without "x" leaves
				// resizeAspect at 1.0, meaning keep the original. With "1920x1080" and a 4608x3456
				// file, the long sides give 1920 / 4608 ≈ 0.4167.
				String[] resizeValueString = pref.getSettingString("settings.imgTransSize").split("x");
				if(resizeValueString.length > 1) {
					// リサイズされた
					resizeWidth = Integer.parseInt(resizeValueString[0]);
					resizeHeight = Integer.parseInt(resizeValueString[1]);

					// JPEGのサイズだけを読み込む
					options = new BitmapFactory.Options();
					// With inJustDecodeBounds only outWidth and outHeight are filled in, so the
					// size check costs no pixel memory.
					options.inJustDecodeBounds = true;
					InputStream boundsIn = saveFile.openInputStream();
					BitmapFactory.decodeStream(boundsIn, null, options);
					if(boundsIn != null) {
						try {
							boundsIn.close();
						} catch (Exception e) {
							AppLogger.errorWithCause(TAG, "ファイル読み込みでエラーが起こりました。", e);
						}
					}
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "options.outWidth = " + String.valueOf(options.outWidth));
					}
					int orgImgMax = Math.max(options.outWidth, options.outHeight);
					int resizeImgMax = Math.max((int) resizeWidth, (int) resizeHeight);
					// Ratio of the long sides, so landscape and portrait images are scaled alike;
					// 1.0 or more means the file is already small enough and is copied without
					// decoding.
					resizeAspect = (double) resizeImgMax / (double) orgImgMax;
				}
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "出力スケール比率。" +
							" resizeAspect " + resizeAspect);
				}

				// リサイズが設定されている場合
				if(resizeAspect < 1.0D) {
					// リサイズされた
					resizeWidth = options.outWidth
							* resizeAspect;
					resizeHeight = options.outHeight
							* resizeAspect;

					// 取得
					options.inJustDecodeBounds = false;
					// inSampleSize is the whole part of 1 / aspect, so 1 / 0.4167 ≈ 2.4 gives 2
					// and the decoder returns about 2304x1728; the target stays 4608 * 0.4167 ≈
					// 1920 by 3456 * 0.4167 ≈ 1440 and is reached by the thumbnail step below.
					options.inSampleSize = (int) (1.0D / resizeAspect);

					if (AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "Jpeg取得を開始します。" +
								" options.inSampleSize " + options.inSampleSize +
								" options.outWidth " + options.outWidth +
								" options.outHeight " + options.outHeight +
								" resizeWidth " + resizeWidth +
								" resizeHeight " + resizeHeight);
					}
					InputStream in = null;
					try {
						in = new BufferedInputStream(saveFile.openInputStream());
					} catch (Exception e) {
						AppLogger.errorWithCause(TAG, "ファイル読み込みでエラーが起こりました。", e);
					}
					// A stream that failed to open stays null, and decodeStream then yields null,
					// which is reported as a load error just below.
					orgBitmap = BitmapFactory.decodeStream(in, null, options);
					if(AppLogger.isDebugLoggable() && orgBitmap != null) {
						AppLogger.debug(TAG, "orgBitmap Width = " + String.valueOf(orgBitmap.getWidth()));
					}

					if(in != null) {
						try {
							in.close();
						} catch (Exception e) {
							AppLogger.errorWithCause(TAG, "ファイル読み込みでエラーが起こりました。", e);
						}
					}

					if(orgBitmap == null) {
						if(AppLogger.isDebugLoggable()) {
							AppLogger.debug(TAG, "Jpeg取得に失敗しました。");
						}

						// ロード画面終了
						endSaveLoading();

						// スリープ抑制の解除
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

						// メッセージ表示
						showMessageLoadErr();
						return;
					}

					// When the sampled decode already has the exact target size, the extra scaling
					// pass and its memory are skipped.
					if(orgBitmap.getWidth() == resizeWidth && orgBitmap.getHeight() == resizeHeight) {
						// リサイズ不要
						if(AppLogger.isDebugLoggable()) {
							AppLogger.debug(TAG, "orgBitmap is no resize");
						}
					} else {
						// ガベージコレクションを促す
						System.gc();
						AppLogger.info(TAG, "ガベージコレクションを行いました。");
						try {
							// リサイズ
							resizeBitmap = ThumbnailUtils.extractThumbnail(orgBitmap, (int) resizeWidth, (int) resizeHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
							orgBitmap.recycle();
							orgBitmap = resizeBitmap;
						} catch(OutOfMemoryError e) {
							// リサイズ前に失敗した場合はnull
							orgBitmap = resizeBitmap;
							AppLogger.errorWithCause(TAG, "OutOfMemoryErrorが発生しました。", e);

							// ガベージコレクションを促す
							System.gc();
							AppLogger.info(TAG, "ガベージコレクションを行いました。");
						}
					}
					if(orgBitmap == null) {
						if(AppLogger.isDebugLoggable()) {
							AppLogger.debug(TAG, "リサイズに失敗しました。");
						}

						// ロード画面終了
						endSaveLoading();

						// スリープ抑制の解除
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

						// メッセージ表示
						showMessageLoadErr();
						return;
					}
				}

				// 保存
				saveBitmap(saveFile, orgBitmap, "jpg", flgSaveFinal);
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "最新画像イメージ更新しました。");
				}

				// bitmapの開放
				if(orgBitmap != null) {
					// When no resize was needed this bitmap is null and saveBitmap has copied the
					// downloaded file instead of re-encoding it.
					orgBitmap.recycle();
				}
			}
		};
		// 15 * 1000 ms timeout for the whole download; a timeout arrives as onError and shows the
		// save error dialog.
		client.download(url, listener, 15 * 1000);
	}

	/**
	 * 初期化処理
	 */
	private void initFunc() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.initFunc");
		}

		// オブジェクトの初期化
		fileList.clear();

		// カメラWIＦＩ接続中確認
		OIShareApplication app = getOiShareApplication();
		// Only a missing connection needs handling here; the message is left to isDeviceConnected.
		if(!(app.getWifiSwitcher().isConnected())) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "カメラと接続されていません。");
			}

			// メッセージ出力
			isDeviceConnected();
		}
	}

	/**
	 * 起動先から結果が返ったときに、自身を終了させます。
	 * @param result
	 */
	private void onLaunchResult(ActivityResult result) {
		// Any return from the share chooser, whatever its result, ends this screen with result 2
		// after dropping the pending auto close.
		if(handler.hasMessages(WHAT_AUTOCLOSE )) {
			handler.removeMessages(WHAT_AUTOCLOSE);
		}
		setResult(2);

		//自身を終了
		finish();
	}

	/**
	 * 終了前の処理
	 */
	private void prepareRelease() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.prepareRelease");
		}
	}

	/**
	 * 再接続
	 */
	private void reconnect() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.reconnect");
		}

		// 非同期処理で実行
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// The Wi-Fi reconnect runs on a one-thread executor because it blocks, and its outcome is
		// handed back to the UI thread.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// WIFIの再接続
				OIShareApplication app = getOiShareApplication();
				int res = app.getWifiSwitcher().reconnect();
				// UIスレッドで処理
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A negative result means the reconnect could not even start, so the
						// overlay is removed and the HTTP error dialog ends the screen.
						if(res < 0) {
							AppLogger.info(TAG, "Wifi再接続に失敗しました。");

							// ロード画面終了
							endSaveLoading();

							// メッセージ表示
							showMessageHttpErr();
							return;
						}

						// 再接続確認タイマー
						retryCnt = 0;
						OIShareApplication app = getOiShareApplication();
						app.setWifiAnim(true);
						// Polling starts from retry 0, with the Wi-Fi animation on, until the link
						// is up or the retries run out.
						checkReconnect();
					}
				});
			}
		});

		// shutdown lets the one queued task finish and then frees the thread.
		executor.shutdown();

		// The overlay goes up right away, while the reconnect is still running in the background.
		startSaveLoading(false, false);
	}

	/**
	 * 全画面のリフレッシュ
	 */
	private void refreshFullThumbnail(){
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.refreshFullThumnail");
		}

		// ビューセット
		ScaleImageView imgView = (ScaleImageView)findViewById(R.id.recviewFullImage);
		// リセット
		imgView.resetLayoutAsync();
	}

	/**
	 * 再接続確認ハンドラー
	 */
	private void checkReconnect() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.checkReconnect" +
					" retryCnt: " + retryCnt);
		}

		// カメラWIＦＩ接続中確認
		OIShareApplication app = getOiShareApplication();
		// Once connected the overlay is removed and the remembered files are dropped, so a later
		// onResume does not reconnect again.
		if(app.getWifiSwitcher().isConnected()) {
			// ロード画面終了
			endSaveLoading();
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "Wifi再接続の確認がとれました。");
			}

			// ファイルの初期化
			fileList.clear();
			return;
		}

		// リトライ回数の確認
		if(retryCnt >= 10) {
			// ロード画面終了
			endSaveLoading();

			// メッセージ表示
			showMessageHttpErr();
			return;
		}

		// タイマーセット
		retryCnt++;
		// Each retry comes back here through WHAT_RECONNECT after 3 s, so 10 retries give up after
		// about 30 s with the HTTP error dialog.
		handler.sendEmptyMessageDelayed(WHAT_RECONNECT, 3 * 1000);	// 3秒
	}

	/**
	 * ダイアログフォントセット
	 * @param dialog この画面のダイアログ
	 */
	private void setDialogFontSize(Dialog dialog) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.setDialogFontSize");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			return;
		}

		Utilities.setDefaultDialogFontSize(dialog);
	}

	/**
	 * 画面回転のセット
	 * @param newOrientation
	 */
	private void setOrientation(int newOrientation) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.setOrientation" +
					" newOrientation: " + newOrientation);
		}

		// Every orientation other than ORIENTATION_LANDSCAPE, including undefined, counts as
		// portrait for getOrientation.
		if(newOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			flgLandscape = true;
		} else {
			flgLandscape = false;
		}
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "flgLandscape: " + flgLandscape);
		}
	}

	/**
	 * 最新画像イメージの保存
	 * @param src
	 * @param bitmap
	 * @param imageType
	 * @param flgSave
	 */
	private void saveBitmap(MediaStoreFile src, Bitmap bitmap, String imageType, boolean flgSave) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.setSave");
		}

		// ファイル名
		OIShareApplication app = getOiShareApplication();
		String fileName = src.getName2();
		// Leading underscores are stripped, keeping at least one character: "__A.jpg" becomes
		// "A.jpg", while "_" stays as it is.
		while (fileName.startsWith("_")) {
			if (1 >= fileName.length()) {
				break;
			}
			fileName = fileName.substring(1);
		}
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "ファイル名取得。" +
					" fileName: " + fileName);
		}

		// 保存
		File tmpFile = new File(getCacheDir(), fileName);
		// With a bitmap, it is compressed as JPEG at quality 90 into a cache file and then copied
		// to dst in 1 MiB chunks; without one, src is copied to dst unchanged.
		MediaStoreFile dst = new MediaStoreFile(getApplicationContext(), fileName);
		OutputStream out = null;
		InputStream in = null;
		boolean flgSaveSuccess = false;
		try {
			// リサイズ用ファイルの生成
			if (null != bitmap) {
				tmpFile.createNewFile();
				// The temp file is opened in append mode right after createNewFile.
				out = new FileOutputStream(tmpFile, true);
				flgSaveSuccess = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.close();

				if (flgSaveSuccess) {
					in = new FileInputStream(tmpFile);
					byte[] buf = new byte[1024 * 1024];
					int len;
					while (-1 != (len = in.read(buf))) {
						dst.write(buf, 0, len);
					}
					in.close();
					dst.flush();
					dst.closeStream();
					tmpFile.delete();
				}
			} else {
				src.copyTo(dst);
			}
		} catch (Exception e) {
			// Any I/O failure closes both streams, removes the overlay and the screen-on flag,
			// shows the save error dialog and deletes both the downloaded and the partial file.
			AppLogger.errorWithCause(TAG, "イメージ保存でエラーが起こりました。" +
					" filePath: " + dst, e);
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
					AppLogger.errorWithCause(TAG, "イメージ保存でエラーが起こりました。", ex);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					AppLogger.errorWithCause(TAG, "イメージ保存でエラーが起こりました。", ex);
				}
			}

			// ロード画面終了
			endSaveLoading();

			// スリープ抑制の解除
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

			// メッセージ表示
			showMessageOutErr();

			// ファイルの削除
			src.deleteFile(true);
			dst.deleteFile(true);
			return;
		}

		// リサイズされた場合
		if (null != bitmap) {
			// Exif情報の保存
			boolean flgSaveExifToolSucc;
			// Share rewrites Exif through applyExifChanges with the new size, while save copies
			// Exif from src and sets only the Exif image width and length tags to the bitmap's
			// size.
			if (!(flgSave)) {
				flgSaveExifToolSucc = ImageFileUtils.applyExifChanges(
						getApplicationContext(), src, dst, -1, false, bitmap.getWidth(), bitmap.getHeight());
			} else {
				List<String> exifTagStr = new ArrayList<String>();
				exifTagStr.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH.name);
				exifTagStr.add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH.name);
				Map<TagInfo, Integer> exifTagMap = new HashMap<TagInfo, Integer>();
				exifTagMap.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, bitmap.getWidth());
				exifTagMap.put(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, bitmap.getHeight());
				flgSaveExifToolSucc =
						Utilities.copyExifFile(
								getApplicationContext(), src, dst, exifTagStr,
								exifTagMap, false, false);
			}
			// A failed Exif step removes the downloaded src and reports a save error.
			if (!(flgSaveExifToolSucc)) {
				// Exif情報の保存失敗
				AppLogger.info(TAG, "Exif情報の保存に失敗しました。" +
						" filePath: " + dst);

				// 保存ファイルの削除
				src.deleteFile(true);

				// ロード画面終了
				endSaveLoading();

				// スリープ抑制の解除
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

				// メッセージ表示
				showMessageOutErr();
				return;
			}
			// tmpファイル削除
			src.deleteFile(true);

		} else {
			// 保存ファイル削除
			if (flgSave) {
				// With no bitmap, a save has its own copy in dst, so the download is removed; a
				// share keeps src.
				src.deleteFile(true);
			}
		}

		// ロード画面終了
		endSaveLoading();

		// スリープ抑制の解除
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		AppLogger.info(TAG, "スリープモードにさせないのを解除しました。");

		// Share hands dst to the chooser, while save only shows a confirmation toast.
		if(!(flgSave)) {
			// 共有
			shareFile(dst.getFile());
		} else {
			// 保存
			showMessageFinish();
		}
	}

	/**
	 * メモリ不足メッセージ表示
	 */
	private void showMessageEmptyMemory(int res) {
		AppLogger.debugIfLoggable(TAG, "showMessageEmptyMemory");

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			AppLogger.debugIfLoggable(TAG, "showMessageEmptyMemory finishしているのでshowDialogはスキップします。");
			return;
		}

		int dstId;
		// Storage check result 2 maps to the USB dialog, 3 to the external one, and any other
		// non-zero value to the internal one.
		if(res == 2){
			dstId = DIALOG_EMPTY_MEMORY_USB;
		}else if(res == 3){
			dstId = DIALOG_EMPTY_MEMORY_EXTERNAL;
		}else{
			dstId = DIALOG_EMPTY_MEMORY_INTERNAL;
		}
		showDialog(dstId);
	}


	/**
	 * ファイル数上限メッセージの表示
	 */
	private void showMessageFileNum() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showMessageFileNum");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(DIALOG_FILE_NUM_ERR);
	}

	/**
	 * 基本フローの終了メッセージ表示
	 */
	private void showMessageFinish() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showMessageFinish");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
			}
			return;
		}

		Resources res = getResources();
		String str = res.getString(2131821707);
		// Success is shown as a short toast, not a dialog, so it never blocks the screen.
		ToastHelper.makeToastWithText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * HTTPエラーメッセージ表示
	 */
	private void showMessageHttpErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showMessageHttpErr");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(DIALOG_HTTP_ERR);
	}

	/**
	 * 画像取得エラーメッセージ表示
	 */
	private void showMessageLoadErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showMessageLoadErr");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(DIALOG_LOAD_ERR);
	}

	/**
	 * 保存失敗メッセージ表示
	 */
	private void showMessageOutErr() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showMessageOutErr");
		}

		// dialogの作成が終わっているか確認
		if(isFinishing()) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "finishしているのでshowDialogはスキップします。");
			}
			return;
		}
		showDialog(DIALOG_FILE_OUT_ERR);
	}

	/**
	 * remoconLayoutを表示にする
	 */
	private void showRemoconLayout(boolean isShowBack, boolean isCancelable){
		// Showing the overlay also records whether back may cancel it and rebuilds the menu so
		// every item gets disabled.
		remoconLayout.setVisibility(View.VISIBLE);
		flgRemoconShown = true;
		flgDialogCancelable = isCancelable;
		invalidateOptionsMenu();
	}

	/**
	 * 遠隔の選択リストに戻る時に使う
	 */
	private void showRemoconParamList() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showRemoconParamList");
		}

		// 二重遷移防止
		if(flgShowingParamList) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "画面遷移中なのでshowRemoconParamListを抜けます。");
			}
			return;
		}
		flgShowingParamList = true;

		// The auto close timer is dropped so it cannot come back here after the user has already
		// left.
		if(handler.hasMessages(WHAT_AUTOCLOSE )) {
			handler.removeMessages(WHAT_AUTOCLOSE );
		}

		// リスト前画面のデータ取得
		Intent intent = getIntent();
		// The caller's settings, option lists and thumbnail are read from the starting intent and
		// returned as they are, so the list screen can rebuild itself.
		CameraSettings paramList = (CameraSettings)intent.getSerializableExtra(INTENT_PARAM_LIST);
		SettingLists paramListList = (SettingLists) intent.getSerializableExtra(INTENT_PARAM_LIST_LIST);
		Bitmap thumbRecview = (Bitmap)intent.getParcelableExtra(INTENT_THUMB_RECVIEW);

		// intentにセットしてアクティビティ遷移
		intent = new Intent();
		intent.putExtra(INTENT_PARAM_LIST, paramList);
		intent.putExtra(INTENT_PARAM_LIST_LIST, paramListList);
		intent.putExtra(INTENT_THUMB_RECVIEW, thumbRecview);
		// Result 1 tells the caller to show the parameter list again.
		setResult(1, intent);

		// activity終了
		finish();
	}

	/**
	 * ロード画面の開始
	 */
	private final void startSaveLoading(boolean isShowText, boolean isCancelable) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.startSaveLoading");
		}

		// The orientation is frozen to the current one from getOrientation while the overlay is
		// up; endSaveLoading releases it.
		if(flgEnaOri) {
			int oriId = getOrientation();
			setRequestedOrientation(oriId);
			if(AppLogger.isInfoLoggable()) {
				AppLogger.info(TAG, "回転抑制を開始しました。" +
						" oriId: " + oriId);
			}
		} else {
			if(AppLogger.isInfoLoggable()) {
				AppLogger.info(TAG, "AFロック中なので回転抑制を解除しません。");
			}
		}

		// UIの設定
		showSaveLoading(true, isShowText, isCancelable);
	}

	/**
	 * ロード画面の表示設定
	 * @param isShow
	 * @param isShowText
	 * @param isCancelable
	 */
	private void showSaveLoading(boolean isShow, boolean isShowText, boolean isCancelable) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.showSaveLoading" +
					" isShow: " + isShow +
					" flgTxt: " + isShowText);
		}

		// パラメータ
		int txtVisibility = View.GONE;
		// The loading text shows only when requested, so power-off and reconnect show the overlay
		// without text.
		if(isShowText) {
			txtVisibility = View.VISIBLE;
		}

		// レイアウト設定
		if(isShow) {
			showRemoconLayout(false, isCancelable);
		} else {
			hideRemoconLayout();
		}

		// テキストの表示設定
		TextView saveLoadingTxt = (TextView)findViewById(R.id.remoconLoadingTxt);
		saveLoadingTxt.setVisibility(txtVisibility);
	}

	/**
	 * 向き設定
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int newOrientation = newConfig.orientation;
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onConfigurationChanged" +
					" newOrientation: " + newOrientation);
		}

		// 画面回転の設定確認
		OIShareApplication app = getOiShareApplication();
		boolean isAutoRotationOn = Utilities.isAutoRotationOn(app);
		// With system auto-rotate off, the screen is forced to portrait and none of the
		// pending-lock handling below runs.
		if(!(isAutoRotationOn)) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "画面回転モードでないなので固定とします。");
			}
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onConfigurationChanged(newConfig);
			return;
		}

		// 画面回転のセット
		setOrientation(newOrientation);

		// リロード
		super.onConfigurationChanged(newConfig);

		// リロード後の回転のセット
		if(flgOriPending && flgEnaOri) {
			// The first configuration change after a start-up lock releases that lock, but only
			// while orientation handling is enabled.
			int oriUnspeciId = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			setRequestedOrientation(oriUnspeciId);
			if(AppLogger.isInfoLoggable()) {
				AppLogger.info(TAG, "回転抑制を解除しました。" +
						" oriUnspeciId: " + oriUnspeciId);
			}
			flgOriPending = false;
		}

		// 全画面画像の更新
		refreshFullThumbnail();
	}

	/**
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onCreate");
		}
		// The layout is set before any findViewById so the overlay and image views exist.
		setContentView(2131492951);

		// ウィジェットの設定
		remoconLayout = (LinearLayout)findViewById(R.id.remoconLayoutRecview);

		// アクションバーの設定
		final ActionBar actionbar = getActionBar();
		actionbar.setTitle(2131821952);
		actionbar.setDisplayHomeAsUpEnabled(true);

		// オブジェクトの初期化
		handler = new RemoconHandler(this);
		fileList = new ArrayList<MediaStoreFile>();

		// 向きの初期化
		Resources rs = getResources();
		Configuration conf = rs.getConfiguration();
		// Starting orientation is taken from the current configuration so getOrientation can lock
		// correctly before any rotation event.
		if(conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			flgLandscape = true;
		}
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "flgLandscape: " + flgLandscape);
		}

		// タッチリスナーセット
		ImageView thumbView = (ImageView)findViewById(2131296923);
		// Tapping the image returns to the settings list, except while the overlay is shown.
		thumbView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "RemoconRecviewActivity.onCreate#OnClickListener.onClick remoconRecviewAreaConf");
				}
				if(flgRemoconShown) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "dialog表示中なので抜けます。");
					}
					return;
				}

				showRemoconParamList();
			}
		});
		setOrientation(rs.getConfiguration().orientation);

		// 設定
		OIShareApplication app = getOiShareApplication();
		// "settings.imgChk" is parsed as a float count of seconds; see imgCheckThreshold for how
		// it is used.
		AppSettings pref = app.getPreferences();

		// 画像枚チェック時間
		imgCheckThreshold = Float.valueOf(pref.getSettingString("settings.imgChk"));
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "imgChk: " + imgCheckThreshold);
		}

		// 前画面からのパラメータ
		Intent intent = getIntent();
		// A negative extra turns orientation handling off; a missing extra reads as 0 and leaves
		// it on.
		int showSave = intent.getIntExtra(INTENT_ENA_ORI, 0);
		intent.removeExtra(INTENT_ENA_ORI);
		if(showSave >= 0) {
			flgEnaOri = true;
		} else {
			flgEnaOri = false;
		}

		// アクションバーの高さを取得してからの処理にする
		final ViewTreeObserver observer = getWindow().getDecorView().getViewTreeObserver();
		// The orientation from the caller is applied once the action bar has a real height; the
		// listener then removes itself so this runs only once.
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				int actionbarHeight = actionbar.getHeight();
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "RemoconRecviewActivity.onCreate#OnGlobalLayoutListener.onGlobalLayout" +
							" actionbarHeight: " + actionbarHeight);
				}
				// While the action bar height is still 0 the listener stays registered and waits
				// for the next layout pass.
				if(actionbarHeight <= 0) {
					return;
				}

				// 画面回転
				Intent intent = getIntent();
				int oriId = intent.getIntExtra(INTENT_ORI_ID, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				// An id of 1 releases rotation, or holds portrait when auto-rotate is off, and any
				// other id, including the UNSPECIFIED default, is requested as is and marked
				// pending.
				if(oriId == 1) {
					// 抑制
					if(flgEnaOri) {
						int oriUnspeciId = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

						boolean isAutoRotationOn = Utilities.isAutoRotationOn(app);
						if(!(isAutoRotationOn)) {
							if(AppLogger.isDebugLoggable()) {
								AppLogger.debug(TAG, "画面回転モードでないなので固定とします。");
							}
							oriUnspeciId = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}
						setRequestedOrientation(oriUnspeciId);
						if(AppLogger.isInfoLoggable()) {
							AppLogger.info(TAG, "回転抑制を解除しました。" +
									" oriUnspeciId: " + oriUnspeciId);
						}
					} else {
						if(AppLogger.isInfoLoggable()) {
							AppLogger.info(TAG, "AFロック中なので回転抑制を解除しません。");
						}
						// 処理保留
						flgOriPending = true;
					}
				} else {
					setRequestedOrientation(oriId);
					if(AppLogger.isInfoLoggable()) {
						AppLogger.info(TAG, "回転抑制を開始しました。" +
								" oriId: " + oriId);
					}
					// 処理保留
					flgOriPending = true;
				}

				// 削除
				getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});
	}

	/**
	 * ダイアログの作成
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateDialog" +
					" id" + id);
		}
		AlertDialog alertDialog = null;
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		Resources res = getResources();
		switch(id) {
		// OK starts the download and save through getSave(true); Cancel only closes the dialog.
		case DIALOG_SAVE:
			String alertMessage11 = res.getString(2131821531);
			String approveMessage11 = res.getString(2131821517);
			String cancelMessage11 = res.getString(android.R.string.cancel);
			ad.setTitle(null);
			ad.setMessage(alertMessage11);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage11, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_SAVE");
					}
					// JPEGの取得とSDカードへの保存
					getSave(true);
				}
			});
			ad.setNegativeButton(cancelMessage11, null);
			alertDialog = ad.create();
			break;
		case DIALOG_FILE_OUT_ERR:
			String alertMessage12 = res.getString(2131821708);
			String approveMessage12 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage12);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage12, null);
			alertDialog = ad.create();
			break;
		case DIALOG_FILE_NUM_ERR:
			String alertMessage13 = res.getString(2131820967);
			String approveMessage13 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage13);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage13, null);
			alertDialog = ad.create();
			break;
		case DIALOG_HTTP_ERR:
			String alertMessage14 = res.getString(2131820777);
			String approveMessage14 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage14);
			ad.setCancelable(false);
			// OK on the connection error closes this screen with result 2 after dropping the auto
			// close.
			ad.setPositiveButton(approveMessage14, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_HTTP_ERR");
					}

					// 自身を終了
					if(handler.hasMessages(WHAT_AUTOCLOSE)) {
						handler.removeMessages(WHAT_AUTOCLOSE);
					}
					setResult(2);
					finish();
				}
			});
			alertDialog = ad.create();
			break;
		case DIALOG_FINISH:
			String alertMessage15 = res.getString(2131821009);
			String approveMessage15 = res.getString(2131822171);
			String cancelMessage15 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage15);
			ad.setCancelable(false);
			// OK asks the camera to power off; Cancel only closes the dialog.
			ad.setPositiveButton(approveMessage15, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateDialog#OnClickListener.onClick#ok DIALOG_FINISH");
					}

					// シャットダウン処理
					shutdownDevice();
				}
			});
			ad.setNegativeButton(cancelMessage15, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateDialog#OnClickListener.onClick#cancel DIALOG_FINISH");
					}
				}
			});
			alertDialog = ad.create();
			break;
		case DIALOG_LOAD_ERR:
			String alertMessage16 = res.getString(2131822350);
			String approveMessage16 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage16);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage16, null);
			alertDialog = ad.create();
			break;
		// The three storage dialogs share the save error text and add a line for the storage that
		// is full.
		case DIALOG_EMPTY_MEMORY_INTERNAL:
			String alertMessage17 = res.getString(2131821708)
					+ "\n" + res.getString(2131821737);
			String approveMessage17 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage17);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage17, null);
			alertDialog = ad.create();
			break;
		case DIALOG_EMPTY_MEMORY_EXTERNAL:
			String alertMessage18 = res.getString(2131821708)
					+ "\n" + res.getString(2131821736);
			String approveMessage18 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage18);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage18, null);
			alertDialog = ad.create();
			break;
		case DIALOG_EMPTY_MEMORY_USB:
			String alertMessage19 = res.getString(2131821708)
					+ "\n" + res.getString(2131821993);
			String approveMessage19 = res.getString(2131820820);
			ad.setTitle(null);
			ad.setMessage(alertMessage19);
			ad.setCancelable(false);
			ad.setPositiveButton(approveMessage19, null);
			alertDialog = ad.create();
			break;
		default:
			break;
		}

		// ダイアログのフォントサイズセット
		Message msg = new Message();
		// The font is set 1 ms later through the handler so it applies after showDialog has shown
		// the dialog; ids without a case leave the dialog null.
		msg.what = WHAT_SETDIALOGFONTSIZE;
		msg.obj = alertDialog;
		handler.sendMessageDelayed(msg, 1);

		return alertDialog;
	}

	/**
	 * onCreateOptionMenu
	 * @param menu
	 * @return
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onCreateOptionsMenu");
		}
		MenuItem item = null;
		// Save is added but hidden; onPrepareOptionsMenu decides its visibility each time the menu
		// is prepared.
		item = menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, 2131821517).setIcon(2131231460);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		item = menu.findItem(MENU_ID_SAVE);
		item.setVisible(false);
		menu.add(Menu.NONE, MENU_ID_SHARE, Menu.NONE, R.string.share_title);
		menu.add(Menu.NONE, MENU_ID_FINISH, Menu.NONE, R.string.recview_finish);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * onKeyUp
	 * @param keyCode
	 * @param event
	 * @return
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onKeyUp" +
					" keyCode: " + keyCode);
		}

		// Back returns to the list unless an overlay is up that may not be cancelled; both paths
		// return false.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(flgRemoconShown) {
				if(!(flgDialogCancelable)) {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "dialog表示中なので抜けます。");
					}
					return false;
				}
			}
			showRemoconParamList();
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * オプションメニュー選択時のリスナ
	 * @param item
	 * @return
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onOptionsItemSelected" +
					" itemId: " + itemId);
		}
		AppLogger.info(TAG, "disp: " + flgRemoconShown + " ,cancel: " + flgDialogCancelable
				+ " ,itemid: " + itemId);

		//一部動作NGです。
		if(flgRemoconShown) {
			if(!(flgDialogCancelable)) {
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "dialog表示中なので抜けます。");
				}
				return false;
			}
			if(itemId != android.R.id.home){
				if(AppLogger.isDebugLoggable()) {
					AppLogger.debug(TAG, "dialog表示中なので抜けます。");
				}
				return false;

			}
		}

		switch (itemId) {
			case MENU_ID_SAVE:
			{
				// 保存
				doSave(true);
				break;
			}
			case MENU_ID_SHARE:
				// Share first downloads and saves the image like Save, but without the
				// confirmation dialog, then opens the chooser.
				doSave(false);
				break;
			case MENU_ID_FINISH:
				showDialog(DIALOG_FINISH);
				break;
			case android.R.id.home:
			{
				// Home behaves like the back key and goes back to the list with result 1.
				showRemoconParamList();
				return false;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
		return false;
	}

	/**
	 * onPause
	 */
	@Override
	protected void onPause() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onPause");
		}
		super.onPause();
		// When autoReleaseSkip is set, pausing does nothing, and onStop finishes the screen
		// instead.
		if (autoReleaseSkip) {
			return;
		}

		// 終了前の処理
		prepareRelease();

		// スリープ移行の場合は処理終了
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// When the screen has turned off, the activity finishes with result 2 after 500 ms.
		boolean flgScreenOn = powerManager.isScreenOn();
		if(!(flgScreenOn)) {
			// スリープ移行
			Handler handler = new Handler(Looper.myLooper());
			handler.postDelayed(new Runnable() {
				// 実行する処理
				public void run() {

					// 自身を終了
					setResult(2);
					finish();
				}
				// 遅延時間
			}, 500);
		}
	}

	/**
	 * オプションメニューの準備
	 * @param menu
	 * @return オプションメニューの表示結果
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onPrepareOptionsMenu");
		}

		MenuItem menuItem = menu.findItem(MENU_ID_SAVE);
		// Save is shown only when auto close is off (threshold 9 or more) and the caller allowed
		// it: "settings.imgChk" 3.0 hides it, and 9.0 shows it.
		menuItem.setVisible(!(imgCheckThreshold < 9.0F) && flgShowSave);

		if(flgRemoconShown) {
			for(int i = 0; menu.size() > i; i++) {
				MenuItem menuItem1 = menu.getItem(i);
				menuItem1.setEnabled(false);
			}
		} else {
			for(int i = 0; menu.size() > i; i++) {
				MenuItem menuItem1 = menu.getItem(i);
				menuItem1.setEnabled(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		// With autoReleaseSkip set, the connection check and view setup are skipped, and onStop
		// finishes the screen.
		if (autoReleaseSkip) {
			super.onResume();
			return;
		}
		// super
		super.onResume();

		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onResume");
		}

		// APP
		OIShareApplication app = getOiShareApplication();

		// カメラWIＦＩ接続中確認
		if(!(app.getWifiSwitcher().isConnected())) {
			// 再接続
			if(!(fileList.isEmpty())) {
				reconnect();
			} else {
				showMessageHttpErr();
			}
			return;
		}

		// 前画面からのパラメータ
		Intent intent = getIntent();
		// The full-size image comes from the intent only once, since the extra is then removed;
		// later resumes fall back to RemoconActivity.mainBitmap.
		Bitmap fullThumb = (Bitmap)intent.getParcelableExtra(INTENT_FULL_RECVIEW);
		intent.removeExtra(INTENT_FULL_RECVIEW);
		if(fullThumb == null) {
			fullThumb = RemoconActivity.mainBitmap;
		}
		if(fullThumb != null) {
			ScaleImageView imgView = (ScaleImageView)findViewById(R.id.recviewFullImage);
			imgView.setImageBitmap(fullThumb);

		}

		// Read on each resume; once the extra has been removed it reads as 0, so Save stays
		// allowed.
		int showSave = intent.getIntExtra(INTENT_SHOW_SAVE, 0);
		intent.removeExtra(INTENT_SHOW_SAVE);
		if(showSave >= 0) {
			flgShowSave = true;
		} else {
			flgShowSave = false;
		}
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "前画面からのパラメータ。" +
					" flgShowSave: " + flgShowSave +
					" flgEnaOri: " + flgEnaOri);
		}

		// 画面初期化
		flgShowingParamList = false;
		// Hiding the overlay also resets flgRemoconShown and flgDialogCancelable, so the screen
		// starts each resume unblocked.
		hideRemoconLayout();

		// 初期化処理
		initFunc();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// autoReleaseSkip is cleared here and the screen finishes with result 2 once it is no
		// longer visible.
		if (autoReleaseSkip) {
			autoReleaseSkip = false;
			// 自身を終了
			setResult(2);
			finish();
		}
	}

	/**
	 * 機器のホームボタンを押下されたときに自身を強制終了させます。
	 */
	@Override
	protected void onUserLeaveHint() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onUserLeaveHint");
		}
		// The auto close is dropped whenever the user leaves, and the screen finishes only if the
		// application reports the home button.
		if(handler.hasMessages(WHAT_AUTOCLOSE )) {
			handler.removeMessages(WHAT_AUTOCLOSE );
		}

		OIShareApplication app = getOiShareApplication();
		// ホームボタンが押された場合
		if(app.isHomePushed()) {
			// 自身を終了
			setResult(2);
			finish();
		}
	}

	/**
	 * 画面回転のセット
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.onWindowFocusChanged" +
					" hasFocus: " + hasFocus);
		}
		if(!(hasFocus)) {
			return;
		}

		// APP
		OIShareApplication app = getOiShareApplication();

		// 処理保留のときはそのまま
		if(flgOriPending) {
			// A pending lock is released on focus gain only when orientation handling is on and
			// the caller asked for SCREEN_ORIENTATION_REVERSE_PORTRAIT.
			if(flgEnaOri) {
				Intent intent = getIntent();
				int oriId = intent.getIntExtra(INTENT_ORI_ID, ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				if(oriId == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
					// 抑制
					int oriUnspeciId = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
					setRequestedOrientation(oriUnspeciId);
					if(AppLogger.isInfoLoggable()) {
						AppLogger.info(TAG, "回転抑制を解除しました。" +
								" oriUnspeciId: " + oriUnspeciId);
					}
					flgOriPending = false;
				}
			}
		}
		// With nothing pending, auto-rotate gives sensor rotation unless the overlay is up; with
		// auto-rotate off, portrait is forced and flgLandscape is reset.
		if(!(flgOriPending)) {
			boolean isAutoRotationOn = Utilities.isAutoRotationOn(app);
			if(isAutoRotationOn) {
				if(!flgRemoconShown) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				} else {
					if(AppLogger.isDebugLoggable()) {
						AppLogger.debug(TAG, "Load画面表示中なので向き設定はスキップします。");
					}
				}
			} else {
				setOrientation(Configuration.ORIENTATION_PORTRAIT);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "画面回転の設定はまだ行いません。");
			}
		}

		// 自動終了時間チェック
		if(imgCheckThreshold < 9.0F) {
			// Auto close fires after threshold * 1000 ms, so 3.0 gives 3000 ms; each focus gain
			// queues one more message, and removeMessages clears them all.
			handler.sendEmptyMessageDelayed(
					WHAT_AUTOCLOSE, (int)(imgCheckThreshold * 1000));	// input * 1000ms
		}
	}

	/***************************************************************************
	 * ここから子クラス
	 **************************************************************************/
	/***************************************************************************
	 * ハンドラ
	 **************************************************************************/
	static class RemoconHandler extends Handler {
		// オブジェクト
		WeakReference activityRef;

		/**
		 * The handler holds the activity only through a WeakReference so queued messages do not
		 * keep a closed screen alive.
		 */
		RemoconHandler(RemoconRecviewActivity act) {
			if(AppLogger.isDebugLoggable()) {
				AppLogger.debug(TAG, "RemoconRecviewActivity#RemoconHander");
			}
			activityRef = new WeakReference(act);
		}

		@Override
		public void handleMessage(Message message) {
			RemoconRecviewActivity act = (RemoconRecviewActivity)activityRef.get();
			if(act == null){
				AppLogger.info(TAG, "activity is null");
				return;
			}
			// WHAT_RECONNECT and any unlisted code fall through to checkReconnect; a message that
			// arrives after the activity is gone is logged and dropped.
			switch(message.what) {
			// 再接続
			case WHAT_RECONNECT:
			default:
				// 再接続確認
				act.checkReconnect();
				break;

			// 自動終了
			case WHAT_AUTOCLOSE:
				// 自動画像確認
				act.doAutoClose();
				break;

			// ダイアログフォント
			case WHAT_SETDIALOGFONTSIZE:
				// The dialog comes from Message.obj as placed by onCreateDialog.
				Dialog dialog = (Dialog)message.obj;
				act.setDialogFontSize(dialog);
				break;
			}
		}
	}

	/**
	 * 自動画像確認
	 */
	private void doAutoClose() {
		if(AppLogger.isDebugLoggable()) {
			AppLogger.debug(TAG, "RemoconRecviewActivity.doAutoClose");
		}

		// Auto close ends the screen exactly like the back key, with result 1 and the list
		// parameters.
		showRemoconParamList();
	}

	/**
	 * この画面のActivityResultLauncherを返す
	 * @return ActivityResultLauncher
	 */
	@Override
	protected ActivityResultLauncher getLauncher(int req){
		// The request code is ignored; every launch shares this one launcher, and its callback
		// finishes the screen.
		return resultLauncher;
	}

	/**
	 * Registered as a field initializer so it exists before the activity starts, as
	 * registerForActivityResult requires.
	 */
	private final ActivityResultLauncher resultLauncher = registerForActivityResult(
			new StartActivityForResult(),
			(result) -> onLaunchResult(result));
}
