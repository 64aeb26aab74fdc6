/*
 * Handles each thumbnail reply for one list row and keeps the item's metadata, its row views and
 * the activity's shared queue in step. onReceive resets thumbRetryCount, reads the X- headers into
 * the item, measures the thumbnail size once, then resizes the body through thumbnailCache and
 * saves it. onError marks the item selectable and fills movie fields from the client's stored
 * headers. It then either advances the queue (status 404 or 500 and up, or when retries run out)
 * or retries through setThumbnail. Errors with status 0 stop without advancing, and movies leave
 * that step to ThumbnailDoneListener.
 */
package com.caldaro.oishare.trans;

import android.graphics.Bitmap;
import android.view.View;

import app.util.AppLog;
import com.caldaro.oishare.AppUtils;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.R;

import java.util.Locale;
import java.util.Map;

/**
 * Callback for one thumbnail request. It copies header metadata into the item, draws the thumbnail
 * and normally advances queueList by removing its head and sending MSG_NEXT_THUMBNAIL.
 */
class ThumbnailListener implements HttpClient.HttpClientListener {
	final ImageTransListActivity activity;
	final ImageTransListActivity.ImageItem item;
	final ImageTransListActivity.ImageItemHolder holder;
	/**
	 * Kept so that onError can read the response headers, which its parameters do not carry.
	 */
	final HttpClient client;

	ThumbnailListener(
		ImageTransListActivity activity,
		ImageTransListActivity.ImageItem item,
		ImageTransListActivity.ImageItemHolder holder,
		HttpClient client) {
		this.activity = activity;
		this.item = item;
		this.holder = holder;
		this.client = client;
	}

	@Override
	public String onReading(long total, long read) {
		if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ImageTransListActivity.setThumbnail#HttpClientListener.onReading");
		return null;
	}

	@Override
	public void onError(int statusCode, Throwable throwable, int errorCode) {
		if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ImageTransListActivity.setThumbnail#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + errorCode + " item.index: " + item.index);

		// 終了している場合は何もしない
		if (statusCode == 0) {
			return;
		}

		/* ログを出力 */
		AppLog.info(ImageTransListActivity.TAG, "サムネイルの取得でエラーが起こりました。 statusCode: " + statusCode + " item.index: " + item.index + " thumbRetryCount: " + activity.thumbRetryCount);

		// With a null holder only item fields change; the header and queue logic below still runs.
		if (holder != null) {
			if (item.checked) {
				holder.checkView.setImageResource(R.drawable.it_icn_check_on);
			} else {
				holder.checkView.setImageResource(R.drawable.it_icn_check_off);
			}
			if (item.isImported) {
				holder.savedView.setVisibility(View.VISIBLE);
			} else {
				holder.savedView.setVisibility(View.INVISIBLE);
			}
			activity.setNoThumbnail(holder, item);
			activity.updateSelection(item, holder);
		}

		/* 選択可にする */
		item.selectable = true;

		/* 動画の場合 */
		if (item.isMovie) {
			// Reads whatever headers the client holds; if there are none, the movie metadata stays
			// unchanged.
			Map<String, String> headers = client.getHeaders();
			if (headers != null) {
				String movieSecVal = headers.get("X-Movie-Sec");
				String sizeVal = headers.get("X-Movie-Size");
				String exceedVal = headers.get("X-Exceed-4GB");
				boolean hasExceed = headers.containsKey("X-Exceed-4GB");

				if (movieSecVal != null && !movieSecVal.isEmpty()) {
					// A non-empty X-Movie-Sec must be a decimal integer; other text throws
					// NumberFormatException.
					item.movieSec = Integer.valueOf(movieSecVal);
				}

				/* サイズを設定 */
				if (sizeVal != null) {
					// A present but empty X-Movie-Size sets movieSize to 0 and movieSizeText to
					// the empty string; an absent one leaves both untouched.
					int size = 0;
					if ((sizeVal != null) && !sizeVal.isEmpty()) {
						size = AppUtils.parseSize(sizeVal);
					}
					item.movieSize = size;
					item.movieSizeText = sizeVal;
				}

				// Called whenever headers exist, even when no size header came.
				activity.bindResolutionIcon(holder, item);

				/* 制限を設定 */
				if(hasExceed == true) {
					// A present X-Exceed-4GB must parse as an integer, or NumberFormatException is
					// thrown; for example "1" sets isOver4Gb and "0" clears it.
					if (Integer.parseInt(exceedVal) == 1) {
						// 4GB 超は選択不可
						item.isOver4Gb = true;
					} else {
						//  4GB未満は選択可
						item.isOver4Gb = false;
					}
				} else {
					item.isOver4Gb = false;
				}

				// 4GB超のメッセージ表示
				if (holder != null) {
					// over4GbView follows isOver4Gb: VISIBLE when it is true, and GONE, taking no
					// space, otherwise.
					if (item.isOver4Gb) {
						holder.over4GbView.setVisibility(View.VISIBLE);
					} else {
						holder.over4GbView.setVisibility(View.GONE);
					}
				}
			}
		}

		/* HTTP 404 または 500 以上のエラーの場合は再試行しない */
		if (statusCode == 404 || 500 <= statusCode) {
			// 次のサムネイルを読み込む
			if (activity.queueList.size() > 0) {
				// Drops the queue head and clears isLoaded so the MSG_NEXT_THUMBNAIL handler can
				// start the next load.
				activity.queueList.remove(0);
				activity.isLoaded = false;
				// メッセージを送って再度処理を呼び出す
				activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
			}
			// Skips the retry block, so 404 and 5xx replies go straight on to the next item.
			return;
		}

		// サムネイル取得に失敗している場合は何度か試す。
		if (activity.thumbRetryCount < 10) {
			// Sleeps one second on the calling thread before each retry. thumbRetryCount is shared
			// by all items and reset in onReceive, so 10 is a limit on consecutive failures.
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
AppLog.error(ImageTransListActivity.TAG, "スリープでエラーが起こりました。", ex);
			}
			// Incremented before retrying. A count from 0 to 9 allows a retry; for example, 9
			// retries and becomes 10, and the next failure then gives up, because 10 is not below
			// 10.
			activity.thumbRetryCount++;
			/* サムネイルを設定 */
			if (holder != null) {
				// With no holder there is neither a retry request nor a queue advance on this
				// path.
				activity.setThumbnail(holder, item);
			}
		} else {
			// 次のサムネイルを読み込む
			if (activity.queueList.size() > 0) {
				// Once retries run out, the item keeps the placeholder set above and the queue
				// moves on.
				activity.queueList.remove(0);
				activity.isLoaded = false;
				// メッセージを送って再度処理を呼び出す
				activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
			}
		}
	}

	@Override
	public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
		if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ImageTransListActivity.setThumbnail#HttpClientListener.onReceive statusCode: " + statusCode);

		/* リトライ回数をリセット */
		activity.thumbRetryCount = 0;

		/* コンテンツの受信処理が成功している場合 */
		if (headers != null && body != null) {
			/* 追加情報を取得 */
			String gpsVal = headers.get("X-GPS-Tag");
			// A header that is absent comes back as null, and each later check guards against
			// that.
			String movieSecVal = headers.get("X-Movie-Sec");
			String rotateVal = headers.get("X-Rotation-Info");
			String streamVal = headers.get("X-Movie-Stream");
			String sizeVal = headers.get("X-Movie-Size");
			String exceedVal = headers.get("X-Exceed-4GB");
			// Presence is checked apart from the value: a present but empty X-Movie-Stream keeps
			// the previous canStream.
			boolean hasStream = headers.containsKey("X-Movie-Stream");
			boolean hasExceed = headers.containsKey("X-Exceed-4GB");

			if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ヘッダー情報。 gpsVal: " + gpsVal + " movieSecVal: " + movieSecVal + " rotateVal: " + rotateVal);

			/* GPS情報有りの場合 */
			if (gpsVal != null && gpsVal.equals("1")) {
				// hasGps is only ever set here, never cleared, so a later reply without "1" keeps
				// an earlier true.
				item.hasGps = true;
			}

			/* 動画の場合 */
			if (movieSecVal != null && !movieSecVal.equals("")) {
				// Stream, size and 4 GB fields change only when X-Movie-Sec is non-empty. Text
				// that is not a decimal integer throws NumberFormatException.
				item.movieSec = Integer.valueOf(movieSecVal);
				if (hasStream) {
					if (streamVal != null && !streamVal.isEmpty()) {
						// Locale.US keeps lowercasing independent of the device locale, so "OK" or
						// "Ok" both match "ok".
						String lowerStreamVal = streamVal.toLowerCase(Locale.US);
						item.canStream = lowerStreamVal.equals("ok");
					}
				} else {
					item.canStream = false;
				}

				/* サイズを設定 */
				int size = 0;
				if ((sizeVal != null) && !sizeVal.isEmpty()) {
					size = AppUtils.parseSize(sizeVal);
				}
				// Unlike onError, the size is overwritten even when X-Movie-Size is absent:
				// movieSize becomes 0 and movieSizeText null.
				item.movieSize = size;
				item.movieSizeText = sizeVal;

				/* 制限を設定 */
				if(hasExceed == true) {
					if (Integer.parseInt(exceedVal) == 1) {
						// 4GB 超は選択不可
						item.isOver4Gb = true;
					} else {
						//  4GB未満は選択可
						item.isOver4Gb = false;
					}
				} else {
					item.isOver4Gb = false;
				}
			}

			if (item.hasThumbInfo != true) {
				// Set for any reply with headers and body, before the size and resize checks that
				// may return early.
				item.hasThumbInfo = true;
			}

			/* 回転情報を設定 */
			if (rotateVal != null && !rotateVal.equals("")) {
				// 3:180度、6:90度、8:270度、それ以外は0度とする
				int rotInfo = Integer.valueOf(rotateVal);
				// For example, "6" gives 90 and "1" gives 0; a missing or empty header keeps the
				// earlier orientation.
				switch (rotInfo) {
					case 3:
						item.orientation = 180;
						break;
					case 6:
						item.orientation = 90;
						break;
					case 8:
						item.orientation = 270;
						break;
					default:
						item.orientation = 0;
						break;
				}
			}

			/* GPSアイコンの表示 */
			if (item.hasGps) {
				if (holder != null) {
					// The GPS icon is only made visible here, never hidden.
					holder.gpsView.setVisibility(View.VISIBLE);
				}
			}

			/* 受信後に項目情報を再バインドする */
			if (holder != null) {
				// Rebinds after the item fields above are updated so the row shows the new
				// metadata, then sets the check icon from item.checked.
				activity.bindItemInfo(holder, item);

				if (item.checked) {
					holder.checkView.setImageResource(R.drawable.it_icn_check_on);
				} else {
					holder.checkView.setImageResource(R.drawable.it_icn_check_off);
				}
			}

			/* サムネイルのサイズを設定 */
			if (activity.thumbWidth <= 0 || activity.thumbHeight <= 0) {
				if (holder != null) {
					// The first measured view size is kept (width in thumbWidth, height in
					// thumbHeight) and reused for later items.
					activity.thumbWidth = holder.thumbImage.getWidth();
					activity.thumbHeight = holder.thumbImage.getHeight();
				}

				// Still unmeasured, for example 0 by 0 before layout: no resize is tried, a
				// placeholder is shown and the queue advances, and the next reply measures again.
				if (activity.thumbWidth <= 0 || activity.thumbHeight <= 0) {
					/* サムネイルを設定 */
					if (holder != null) {
						activity.setNoThumbnail(holder, item);
					}
					// 次のサムネイルを読み込む
					if (activity.queueList.size() > 0) {
						activity.queueList.remove(0);
						activity.isLoaded = false;
						// メッセージを送って再度処理を呼び出す
						activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
					}
					return;
				}
			}

			/* リサイズ */
			boolean preferAspect = !activity.getSettingsStore().getPreferences().getBoolean("settings.is.thumbAspect");
			// preferAspect is the inverse of the settings.is.thumbAspect flag, and only thumbWidth
			// is passed, not thumbHeight.
			Bitmap resized = activity.thumbnailCache.createThumbnail(activity.getApplicationContext(), item.index, item.orientation, body, preferAspect, activity.thumbWidth);

			/* ホルダがNULLの場合 */
			if (holder == null) {
				/* デバッグ出力 */
				if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"viewHolderがnullなので処理を抜けます。 item.index: " + item.index);
				// With no holder the reply ends here, after the resize call, without advancing
				// queueList.
				return;
			}

			/* 画像リサイズに失敗している場合 */
			if(resized == null) {
				/* デバッグ出力 */
				if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"Jpeg取得に失敗しました。 item.index: " + item.index);
				/* サムネイルを設定 */
				activity.setNoThumbnail(holder, item);

				// 次のサムネイルを読み込む
				if (activity.queueList.size() > 0) {
					activity.queueList.remove(0);
					activity.isLoaded = false;
					// メッセージを送って再度処理を呼び出す
					activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
				}
				return;
			}

			/* サムネイル画像を設定 */
			if (activity.queueList.contains(holder)) {
				// Draws only if this holder is still queued; otherwise drawing is skipped, but the
				// save and queue steps below still run.
				holder.thumbImage.setImageBitmap(resized);
				holder.thumbImage.setBackgroundDrawable(null);
				holder.dateView.setVisibility(View.GONE);
			} else {
				if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"queueListにないのでスキップします。 index: " + item.index);
			}

			if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"サムネイル設定しました。 item.index: " + item.index);
			activity.saveResizedJpeg(item, body);

			// 動画の場合はファイル情報を取得してから次を読み込む
			if (item.isMovie) {
				// Movies leave the queue head in place; ThumbnailDoneListener advances it once the
				// file info returns, so the next thumbnail waits for that request.
				activity.requestMovieFileInfo(item, new ThumbnailDoneListener(this));
			} else {
				// Stills advance at once.
				if (activity.queueList.size() > 0) {
					activity.queueList.remove(0);
					activity.isLoaded = false;
					// メッセージを送って再度処理を呼び出す
					activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
				}
			}

			// savedView uses INVISIBLE, which keeps its space, unlike over4GbView's GONE.
			if (item.isImported) {
				holder.savedView.setVisibility(View.VISIBLE);
			} else {
				holder.savedView.setVisibility(View.INVISIBLE);
			}
			activity.updateSelection(item, holder);
		} else {
			/* デバッグ出力 */
			if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"コンテンツがnullでした。 item.index: " + item.index);
			// A missing header map or body is handled like a no-retry error: the placeholder is
			// shown and the queue advances, with thumbRetryCount already reset.
			if (holder != null) {
				if (item.checked) {
					holder.checkView.setImageResource(R.drawable.it_icn_check_on);
				} else {
					holder.checkView.setImageResource(R.drawable.it_icn_check_off);
				}
				activity.setNoThumbnail(holder, item);
				activity.updateSelection(item, holder);
			}

			// 次のサムネイルを読み込む
			if (activity.queueList.size() > 0) {
				activity.queueList.remove(0);
				activity.isLoaded = false;
				// メッセージを送って再度処理を呼び出す
				activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
			}
		}
	}
}
