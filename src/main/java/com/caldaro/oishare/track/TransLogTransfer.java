/*
 * Sends a GPS log file to a camera in chunks and optionally has the camera store each chunk,
 * driving a chain of asynchronous CameraConnectHelper callbacks. startTransLog counts DCF files
 * (summing both slots when the app does double-slot processing), asks the user to confirm when the
 * count reaches 150, checks free card space against the log size, fetches the split unit, then
 * splits the file on a background thread. Each slot gets a send pass over all chunks followed by a
 * store pass, with chunkIndex, currentChunk and storeMode shared across passes. Results reach the
 * caller through TransferListener, and progress dialog dismissal acts as cancellation for every
 * pending step.
 */
package com.caldaro.oishare.track;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import common.Analytics;
import app.util.AppLog;
import app.util.CompleteListener;
import app.util.Utilities;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * カメラへのログ転送
 */
public class TransLogTransfer {
	private final static String LOG_TAG = "b";

	private Activity activity = null;
	/**
	 * Application context, used for Analytics; dialogs are built on the activity instead.
	 */
	private Context context = null;
	private OIShareApplication app = null;

	private String filePath = null;
	private String storeKey = null;
	private boolean storeGpsEnabled = false;

	private CameraConnectHelper transport = null;
	/**
	 * Total DCF files, summed over slots 1 and 2 in double-slot mode, compared against 150 in
	 * checkFileCount.
	 */
	private int dcfFileCount = 0;

	/**
	 * Most recently built dialog; checkUnusedSize replacing it is how unusedSizeCallback detects a
	 * space shortage, and showAlertDialog checks it before building a new one.
	 */
	private AlertDialog alertDialog = null;
	private AlertDialog progressDialog;

	/**
	 * Number of two-line records per chunk, parsed from the camera's divunit reply before
	 * splitting.
	 */
	private int divUnit = 0;

	/**
	 * Filled by the split thread and then read by the send and store passes; cleared again in
	 * finishTransLog.
	 */
	private List logChunks = new ArrayList();
	/**
	 * Position in logChunks, reused by every send and store pass and reset to 0 before each one.
	 */
	private int chunkIndex = 0;
	/**
	 * Chunk text that the next sendLogData or storeGpsInfo request carries.
	 */
	private String currentChunk;

	/**
	 * Files counted from send replies; the slot 2 pass does not reset it, so both slots' counts
	 * add up.
	 */
	private int transLogFileCount = 0;
	/**
	 * Set when a store request fails with 4001; finishTransLog then reports 3 instead of
	 * finishing.
	 */
	private boolean cameraBusy = false;

	/**
	 * "new" for the first chunk of a store pass and "append" for every later one.
	 */
	private String storeMode;

	private TransferListener listener = null;

	/**
	 * コンストラクタ.
	 * @param app Applicationクラス拡張
	 * @param activity 何らかの画面
	 */
	public TransLogTransfer(OIShareApplication app, Activity activity) {
		this.app = app;

		this.activity = activity;
		this.context = app.getApplicationContext();
		this.transport = new CameraConnectHelper(this.app);
	}

	/**
	 * Codes seen in this class are -1 when the user cancels or the progress dialog is gone, -2 on
	 * request or parse failures, and 3 when the camera was busy.
	 */
	private void notifyResult(int errorCode) {
		if (listener != null) listener.onError(errorCode);
	}

	private void notifyFinished(int result, int transferedCount) {
		if (listener != null) listener.onFinished(result, transferedCount);
	}

	/**
	 * スロット1のDCFファイルの総ファイル数を取得する
	 */
	private final CompleteListener dcfCountCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {

			// The status of the slot switch is not checked; the count request for slot 1 always
			// follows it.
			transport.getDcfFileCount(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					if(! transport.isValidStatusCode(statusCode)){
						// The progress dialog is not shown yet at this stage, so a failure reports -2.
						notifyResult(-2);
						return;
					}

					int fileCount = parseDcfCount(response);
					if(fileCount < 0) return;

					dcfFileCount = Math.max(0, fileCount);

					// Selecting slot 2 continues the chain in dcfSumCallback.
					transport.setTargetSlot(2, dcfSumCallback);
				}
			});
		}
	};

	/**
	 * スロット2のDCFファイル数を加算する
	 */
	private final CompleteListener dcfSumCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {

			transport.getDcfFileCount(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					if(! transport.isValidStatusCode(statusCode)){
						notifyResult(-2);
						return;
					}

					int fileCount = parseDcfCount(response);
					if(fileCount < 0) return;

					// For example, 100 files in slot 1 plus 60 in slot 2 give 160, which makes
					// checkFileCount ask for confirmation.
					dcfFileCount += Math.max(0, fileCount);

					checkFileCount();
				}
			});
		}
	};

	/**
	 * スロット1のカードの空き容量を取得する
	 */
	private final CompleteListener unusedSizeCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {

			transport.getUnusedSize(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					// A closed progress dialog means the user cancelled; isProgressShowing has
					// already reported -1.
					if(!isProgressShowing()) return;

					if(! transport.isValidStatusCode(statusCode) || response == null){
						notifyResult(-2);
						return;
					}

					// A shortage in slot 1 shows its dialog and also reports -2; other failures are
					// already reported by checkUnusedSize.
					AlertDialog dialogBefore = alertDialog;
					if(! checkUnusedSize(response)){
						if(alertDialog != dialogBefore) notifyResult(-2);
						return;
					}

					transport.setTargetSlot(2, transLogSendCallback);
				}
			});
		}
	};

	/**
	 * スロット2のカードの空き容量を取得し、分割単位の取得へ進む。
	 */
	private final CompleteListener transLogSendCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {

			transport.getUnusedSize(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					if(!isProgressShowing()) return;

					if(! transport.isValidStatusCode(statusCode) || response == null) {
						notifyResult(-2);
						return;
					}

					// A shortage in this path leaves only the shortage dialog; the listener gets
					// no further call.
					if(! checkUnusedSize(response)) return;

					requestDivUnit();
				}
			});
		}
	};

	/**
	 * スロット1へすべてのログチャンクを転送して保存する
	 */
	private final CompleteListener transLogListCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {
			// Send pass for slot 1 starts from the first chunk with a fresh file count.
			chunkIndex = 0;
			transLogFileCount = 0;
			currentChunk = (String) logChunks.get(chunkIndex);

			transportChunk(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					// 失敗時は中断
					if(-1 == statusCode){
						return;
					}

					// Store pass restarts at the first chunk and in "new" mode.
					chunkIndex = 0;
					storeMode = "new";
					currentChunk = (String) logChunks.get(chunkIndex);
					storeGpsInfo(new CompleteListener() {
						@Override
						public void onComplete(int statusCode, byte[] response) {
							// 失敗時は中断
							if(-1 == statusCode){
								return;
							}

							// After slot 1 is stored, slot 2 receives the same chunks.
							transport.setTargetSlot(2, transLogFinishCallback);
						}
					});
				}
			});
		}
	};

	/**
	 * スロット2へすべてのログチャンクを転送して保存する
	 */
	private final CompleteListener transLogFinishCallback = new CompleteListener() {
		@Override
		public void onComplete(int statusCode, byte[] response) {
			// transLogFileCount is kept, so slot 2 replies add to the slot 1 count.
			chunkIndex = 0;
			currentChunk = (String) logChunks.get(chunkIndex);

			transportChunk(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					// 失敗時は中断
					if(-1 == statusCode){
						return;
					}

					chunkIndex = 0;
					storeMode = "new";
					currentChunk = (String) logChunks.get(chunkIndex);
					storeGpsInfo(new CompleteListener() {
						@Override
						public void onComplete(int statusCode, byte[] response) {
							// 失敗時は中断
							if(-1 == statusCode){
								return;
							}

							finishTransLog();
						}
					});
				}
			});
		}
	};

	/**
	 * DCFファイル数をチェックする.
	 */
	private void checkFileCount(){
		// For example, 149 files go straight to the space check, while 150 or more show the
		// confirmation dialog first.
		if(dcfFileCount < 150){
			showProgressDialog(true);
			requestUnusedSize();
			return;
		}

		showProgressDialog(false);

		/* ファイルが一定以上の場合、続行するか確認する */
		Resources res = app.getResources();
		String msg = res.getString(R.string.log_transfer_confirm_file_over_alert_msg);
		String yes = res.getString(R.string.alert_yes);
		String no = res.getString(android.R.string.cancel);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface di, int id) {
				showProgressDialog(true);
				requestUnusedSize();
			}
		});
		builder.setNegativeButton(no, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface di, int id) {
				// Declining ends the run with -1, and no progress dialog is shown.
				notifyResult(-1);
			}
		});

		alertDialog = builder.create();
		alertDialog.show();
		Utilities.setDefaultDialogFontSize(alertDialog);
	}

	/**
	 * カード空き容量チェック.
	 */
	private boolean checkUnusedSize(byte[] response) {
		// When the progress dialog is gone, -1 has already been reported and false is returned.
		if(!isProgressShowing()) return false;

		if(response == null){
			notifyResult(-2);
			return false;
		}
		String xmlInfo = new String(response);

		// 開始タグと終了タグ
		String tagUnusedStart = "<unused>";
		String tagUnusedEnd = "</unused>";

		int unusedStartIndex = xmlInfo.indexOf(tagUnusedStart);
		int unusedEndIndex = xmlInfo.indexOf(tagUnusedEnd);

		if (unusedStartIndex < 0 || unusedEndIndex < 0) {
			notifyResult(-2);
			return false;
		}

		// カード空き容量とログファイルサイズ
		String size = xmlInfo.substring(unusedStartIndex + tagUnusedStart.length(), unusedEndIndex);
		// The text between the unused tags must be a decimal number, or Long.parseLong throws.
		long unuseSize = Long.parseLong(size);
		long logSize = getLogFileSize();

		if (AppLog.isDebugLoggable()) {
			AppLog.debug(LOG_TAG, "unuseSize:" + unuseSize + " logSize:" + logSize);
		}

		// ログファイルの容量チェック
		if (unuseSize <= logSize) {
			showProgressDialog(false);

			Resources res = app.getResources();
			String msg = res.getString(R.string.log_transfer_confirm_unuse_size_msg);
			String yes = res.getString(2131820820);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setMessage(msg);
			builder.setCancelable(false);
			// A null listener lets the button just dismiss the dialog; the transfer stops here.
			builder.setPositiveButton(yes, null);

			alertDialog = builder.create();
			alertDialog.show();
			Utilities.setDefaultDialogFontSize(alertDialog);

			return false;
		}

		return true;
	}

	/**
	 * 転送結果のファイルリストからファイル数をカウントする。
	 * @param xmlInfo
	 */
	private void countTransLogFiles(String xmlInfo) {
		// Reply format: a first line that is skipped, then comma lines counted when their third
		// field is neither empty nor "0". For example, "h\r\na,b,1\nc,d,0" counts 1.
		String temp = xmlInfo.replaceAll("\r", "");

		// \nでファイルのカンマリストを分割する。
		String[] tempList = temp.split("\n");
		if (tempList == null || tempList.length <= 1) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debug(LOG_TAG, "ファイルリストが0件でした。");
			}
			return;
		}

		if (AppLog.isDebugLoggable()) {
			AppLog.debug(LOG_TAG, "ファイルリスト件数を判断するのに使った文字列:" + xmlInfo);
			AppLog.debug(LOG_TAG, "ファイルリスト件数: " + (tempList.length - 1));
		}

		// ファイルリスト
		int fileCount = 0;
		for (int i = 0; i < tempList.length; i++) {
			// インデックスが0の行は除外
			if (i <= 0) continue;

			// 行の内容を「,」で分割してアイテムの配列にする
			String[] itemArray = tempList[i].split(",");

			// Every counted line must split into at least three fields.
			if(itemArray[2] == null || itemArray[2].equals("") || itemArray[2].equals("0")){
				continue;
			}

			fileCount += 1;
		}

		transLogFileCount += fileCount;
	}

	/**
	 * xml文字列をDcfCountに変換する.
	 * @param response byte[] xml response
	 */
	private int parseDcfCount(byte[] response) {
		if(response == null) {
			showProgressDialog(false);
			notifyResult(-2);

			// -1 means the error is already reported and the dialog hidden; callers stop on it.
			return -1;
		}

		String xmlInfo = new String(response);

		// 開始タグと終了タグ
		String tagDcfFileStart = "<dcffile>";
		String tagDcfFileEnd = "</dcffile>";

		int dcfStartIndex = xmlInfo.indexOf(tagDcfFileStart);
		int dcfEndIndex = xmlInfo.indexOf(tagDcfFileEnd);

		if (dcfStartIndex < 0 || dcfEndIndex < 0) {
			showProgressDialog(false);
			notifyResult(-2);

			return -1;
		}

		String count = xmlInfo.substring(dcfStartIndex + tagDcfFileStart.length(), dcfEndIndex);
		int itemCount = Integer.parseInt(count);

		if (AppLog.isDebugLoggable()) {
			AppLog.debug(LOG_TAG, "DCF File Count:" + itemCount);
		}

		return itemCount;
	}

	/**
	 * ログ転送処理開始
	 */
	private void requestDcfCount() {
		// Reset for each run, so counts and busy state from an earlier transfer do not carry over.
		dcfFileCount = 0;
		cameraBusy = false;

		// 2スロット処理の場合はスロット1から数える
		if(app.isDoubleSlotProc()) {
			transport.setTargetSlot(1, dcfCountCallback);
		}else{
			transport.getDcfFileCount(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					if(! transport.isValidStatusCode(statusCode)){
						// The progress dialog is not shown yet at this stage, so a failure reports -2.
						notifyResult(-2);
						return;
					}

					int fileCount = parseDcfCount(response);
					if(fileCount < 0) return;

					dcfFileCount = Math.max(0, fileCount);

					checkFileCount();
				}
			});
		}
	}

	/**
	 * ログの分割単位を取得する
	 */
	private void requestDivUnit() {
		transport.getGpsDivUnit(new CompleteListener() {
			@Override
			public void onComplete(int statusCode, byte[] response) {
				if(!isProgressShowing()) return;

				// Any bad status, null reply or missing divunit tag falls through to -2.
				if(transport.isValidStatusCode(statusCode) && response != null) {
					String xmlInfo = new String(response);

					// 開始タグと終了タグ
					String tagDivUnitStart = "<divunit>";
					String tagDivUnitEnd = "</divunit>";

					int divUnitStartIndex = xmlInfo.indexOf(tagDivUnitStart);
					int divUnitEndIndex = xmlInfo.indexOf(tagDivUnitEnd);

					if (divUnitStartIndex >= 0 && divUnitEndIndex >= 0) {
						String unit = xmlInfo.substring(divUnitStartIndex + tagDivUnitStart.length(),
								divUnitEndIndex);
						divUnit = Integer.parseInt(unit);

						if (AppLog.isDebugLoggable()) {
							AppLog.debug(LOG_TAG, "divUnit: " + divUnit);
						}

						startSplitThread();
						return;
					}
				}

				/* ログ転送を中止 */
				notifyResult(-2);
			}
		});
	}

	/**
	 * カードの空き容量を取得する
	 */
	private void requestUnusedSize() {
		// Double-slot mode checks slot 1 in unusedSizeCallback, then slot 2 in
		// transLogSendCallback, before requestDivUnit.
		if(app.isDoubleSlotProc()) {
			transport.setTargetSlot(1, unusedSizeCallback);
		}else{
			transport.getUnusedSize(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					if(!isProgressShowing()) return;

					if(! transport.isValidStatusCode(statusCode) || response == null) {
						notifyResult(-2);
						return;
					}

					if(! checkUnusedSize(response)) return;

					requestDivUnit();
				}
			});
		}
	}

	private void startSplitThread() {
		AppLog.debug(LOG_TAG, LOG_TAG + ".transLog divUnit: " + divUnit);

		// Reading and splitting the file run off the calling thread, and the first transport
		// request is also issued from that thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				prepareTransLogList();
			}
		}).start();
	}

	/**
	 * ログファイル容量
	 */
	private long getLogFileSize() {
		// File.length returns 0 for a missing file, so the space check then passes for any
		// positive free size.
		File file = new File(filePath);
		return file.length();
	}

	/**
	 * ログの先頭にヘッダ行があるか判定する
	 */
	private boolean hasHeader(String log) {
		// Besides the two fixed prefixes, a multi-line log whose first line starts with "@" and
		// has at least three "/"-separated parts counts as having a header, e.g. "@a/b/c\r\n...".
		boolean isHeader = log.startsWith("@Olympus") || log.startsWith("@OM Digital Solutions");

		if (!isHeader) {
			String[] lines = log.split("\r\n");
			if (1 < lines.length) {
				String[] items = lines[0].split("/");
				if (3 <= items.length && items[0].startsWith("@")) {
					return true;
				}
			}
		}

		return isHeader;
	}

	/**
	 * Has a side effect: each call that finds no visible progress dialog reports -1, so callers
	 * just return.
	 */
	private boolean isProgressShowing() {
		boolean showing = progressDialog != null && progressDialog.isShowing();
		if (!showing) {
			notifyResult(-1);
		}
		return showing;
	}

	private void showProgressDialog(boolean show) {
		if (show) {
			// Showing is idempotent, so the slot 1 and slot 2 paths can both ask for it.
			if (progressDialog != null && progressDialog.isShowing()) {
				return;
			}

			LayoutInflater inflater = LayoutInflater.from(app);
			View view = inflater.inflate(R.layout.progress_layout, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setView(view);
			builder.setCancelable(false);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					// Cancelling the HTTP client and dismissing the dialog makes every pending
					// callback stop through isProgressShowing.
					app.getHttpClient().cancel();
					AppLog.info(LOG_TAG, "ログ転送をキャンセルしました。");

					showProgressDialog(false);
				}
			});

			progressDialog = builder.create();
			if (progressDialog != null) {
				progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						Utilities.setDefaultDialogFontSize(progressDialog);
					}
				});
			}
			progressDialog.show();
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	/**
	 * ログファイルを分割単位ごとのチャンクに分けて転送する。
	 */
	private void prepareTransLogList() {
		AppLog.verbose(LOG_TAG, LOG_TAG + ".prepareTransLogList");

		// Reset before splitting so a repeated run starts with an empty list.
		logChunks.clear();
		chunkIndex = 0;
		transLogFileCount = 0;

		// Stays a single empty line when the file cannot be read, which produces no chunks and a
		// -2 report.
		String[] lines = {""};
		FileInputStream is = null;
		try {
			is = new FileInputStream(filePath);
			// The whole file is read at once, using available() as its size.
			byte[] data = new byte[is.available()];
			is.read(data);

			// 改行コードを\r\nに揃える
			String log = new String(data).replace("\r\n", "\n").replace("\n", "\r\n");

			// ヘッダ行を除外
			if (hasHeader(log)) {
				int index = log.indexOf("\r\n");
				// The header is dropped through its line break unless it is the only content, in
				// which case the log is kept unchanged.
				if (index > 0) {
					index += 2;
					if (index < log.length()) {
						log = log.substring(index);
					}
				}
			}

			lines = log.split("\r\n");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// 2行を1件として分割単位ごとにまとめる
		int chunkCount = lines.length / 2 / divUnit + 1;
		for (int i = 0; i < chunkCount; i++) {
			int lineCount = Math.min(divUnit, lines.length / 2 - i * divUnit) * 2;
			int offset = divUnit * i * 2;

			String chunk = "";
			for (int n = 0; n < lineCount; n++) {
				chunk = chunk + lines[n + offset] + "\r\n";
				// The cancel check runs per appended line, so a cancelled dialog stops the split
				// mid-chunk.
				if (!isProgressShowing()) {
					return;
				}
			}

			if (!chunk.isEmpty()) {
				AppLog.verbose(LOG_TAG, LOG_TAG + ".prepareTransLogList logString=\n" + chunk);
				logChunks.add(chunk);
			}
		}

		if (logChunks.isEmpty()) {
			// This runs on the split thread, so the failure is reported on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyResult(-2);
				}
			});
			return;
		}

		// Double-slot mode hands the chunks to transLogListCallback after selecting slot 1.
		if (app.isDoubleSlotProc()) {
			transport.setTargetSlot(1, transLogListCallback);
		} else {
			currentChunk = (String) logChunks.get(chunkIndex);

			// カメラへファイルを転送
			transportChunk(new CompleteListener() {
				@Override
				public void onComplete(int statusCode, byte[] response) {
					// This path moves on to storing only on status 200.
					if (200 == statusCode) {
						chunkIndex = 0;
						storeMode = "new";
						currentChunk = (String) logChunks.get(chunkIndex);
						storeGpsInfo(new CompleteListener() {
							@Override
							public void onComplete(int statusCode, byte[] response) {
								// 失敗時は中断
								if (-1 == statusCode) {
									return;
								}

								finishTransLog();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * 転送したログチャンクをカメラに保存します<br>
	 *
	 */
	private void storeGpsInfo(final CompleteListener listener) {
		AppLog.verbose(LOG_TAG, LOG_TAG + ".reqStoreGpsInfo");

		// When storing is off, the listener gets 200 at once, so callers go straight to their next
		// step.
		if (!storeGpsEnabled) {
			if (listener != null) listener.onComplete(200, null);
			return;
		}

		transport.storeGpsInfo(storeMode, storeKey, currentChunk, new CompleteListener() {

			@Override
			public void onComplete(int statusCode, byte[] response) {
				if (!transport.isValidStatusCode(statusCode)) {
					if (!isProgressShowing()) return;

					// 4001 はカメラ側がビジー
					cameraBusy = (statusCode == 4001);
					if (!cameraBusy) {
						notifyResult(-2);
						return;
					}

					// The busy status, not -1, is passed on, so callers continue and
					// finishTransLog reports 3.
					if (listener != null) listener.onComplete(statusCode, null);
					return;
				}

				// The index advances only after a successful store; each later chunk is then sent
				// in "append" mode.
				chunkIndex++;

				if (!isProgressShowing()) return;

				storeMode = "append";
				if (chunkIndex < logChunks.size()) {
					currentChunk = (String) logChunks.get(chunkIndex);
					storeGpsInfo(listener);
				} else {
					if (listener != null) listener.onComplete(statusCode, response);
				}
			}
		});
	}

	private void finishTransLog() {
		AppLog.verbose(LOG_TAG, LOG_TAG + ".transLogFinish");

		showProgressDialog(false);
		logChunks.clear();

		// A busy flag set on slot 1 remains even if slot 2 stores successfully, because only a
		// failed store rewrites it.
		if (cameraBusy) {
			notifyResult(3);
			cameraBusy = false;
			return;
		}

		// Recorded only when the whole chain completes without a busy camera.
		Analytics.getInstance(context).record(15);
		notifyFinished(0, transLogFileCount);
	}

	/**
	 * ログチャンクを順にカメラへ転送する
	 */
	private void transportChunk(final CompleteListener listener) {
		AppLog.verbose(LOG_TAG, LOG_TAG + ".transportToCamera");

		// Sends one chunk and recurses from its callback, so chunks go strictly one after another.
		transport.sendLogData(currentChunk, new CompleteListener() {
			@Override
			public void onComplete(int statusCode, byte[] response) {
				if (!isProgressShowing()) return;

				if (transport.isValidStatusCode(statusCode) && response != null) {
					AppLog.verbose(LOG_TAG,
							LOG_TAG + ".transportToCamera 転送処理のポスト処理成功。 statusCode: " + statusCode);

					countTransLogFiles(new String(response));

					// Each successful reply's file list is counted before the next chunk is sent.
					chunkIndex++;
					if (chunkIndex < logChunks.size()) {
						currentChunk = (String) logChunks.get(chunkIndex);
						transportChunk(listener);
					} else {
						if (listener != null) listener.onComplete(statusCode, response);
					}
					return;
				}

				// Callers stop on -1, and the failure itself is reported here as -2.
				if (listener != null) listener.onComplete(-1, null);
				notifyResult(-2);
			}
		});
	}

	/**
	 * ログ転送を開始する
	 */
	public void startTransLog(String filePath, String storeKey, boolean storeGpsEnabled, TransferListener listener) {
		// These must be set before requestDcfCount, because the later callbacks read them.
		this.filePath = filePath;
		this.storeKey = storeKey;
		this.storeGpsEnabled = storeGpsEnabled;
		this.listener = listener;

		requestDcfCount();
	}

	public void showAlertDialog() {
		// A dialog still showing in alertDialog is left as is; otherwise a new error dialog is
		// built.
		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		alertDialog = null;
		if (alertDialog == null) {
			Resources res = app.getResources();
			String msg = res.getString(2131820968);
			String yes = res.getString(2131820820);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(null);
			builder.setMessage(msg);
			builder.setCancelable(false);
			builder.setPositiveButton(yes, null);

			alertDialog = builder.create();
		}

		alertDialog.show();
		Utilities.setDefaultDialogFontSize(alertDialog);
	}

	public void showNoticeDialog() {
		Resources res = app.getResources();
		String msg = res.getString(2131821833);
		String yes = res.getString(2131822367);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, null);

		// Replaces the alertDialog reference, so showAlertDialog will not open a second dialog
		// while this one is showing.
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		Utilities.setDefaultDialogFontSize(alertDialog);
	}

	public void showConfirmDialog(int transferredCount, DialogInterface.OnClickListener listener) {
		Resources res = app.getResources();
		// The count of tagged pictures is formatted into the message, and the positive button runs
		// the caller's listener.
		String msg = res.getString(2131821579, Integer.valueOf(transferredCount));
		String yes = res.getString(2131822167);
		String no = res.getString(2131820820);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, listener);
		builder.setNegativeButton(no, null);

		// Tapping the positive button runs the caller's listener; tapping the negative button only
		// closes the dialog.
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
		Utilities.setDefaultDialogFontSize(alertDialog);
	}

	/** The connect screen's name for startTransLog: log file path, store key, whether to store GPS info. */
	public void startTransfer(String filePath, String storeKey, boolean storeGpsEnabled, TransferListener listener) {
		startTransLog(filePath, storeKey, storeGpsEnabled, listener);
	}

	/** Shown after a failed (busy) transfer: the last error dialog, see showAlertDialog. */
	public void showErrorDialog() {
		showAlertDialog();
	}

	/** Shown after a transfer that finished with no error. */
	public void showAlert() {
		showNoticeDialog();
	}

	public interface TransferListener extends EventListener {
		/**
		 * Called with result 0 and the number of files counted from the send replies.
		 */
		void onFinished(int result, int transferedCount);

		/**
		 * Receives -1, -2 or 3, as listed at notifyResult.
		 */
		void onError(int errorCode);
	}
}
