/*
 * Handles the HTTP reply for one full-size image. A received body is decoded and resized for the
 * item's orientation, then saved to the /TransPager cache, and it is shown only when the save
 * reports back through CacheSaveCallback. A null body or a failed decode resets the transfer UI
 * and turns keep-screen-on off. A 520 error with vendor code 2004 can send the request again
 * through setFullImage with skipResize set.
 */
package com.caldaro.oishare.trans;

import android.graphics.Bitmap;

import app.util.AppLog;
import com.caldaro.oishare.HttpClient;

import java.util.Map;

class FullImageListener implements HttpClient.HttpClientListener {
	final ImageTransListActivity activity;
	final ImageTransListActivity.ImageItem item;
	final int index;
	final Bitmap bitmap;

	FullImageListener(
		ImageTransListActivity activity,
		ImageTransListActivity.ImageItem item,
		int index,
		Bitmap bitmap
	) {
		this.activity = activity;
		this.item = item;
		this.index = index;
		this.bitmap = bitmap;
	}

	@Override
	public String onReading(long total, long read) {
		return null;
	}

	@Override
	public void onReceive(int statusCode, Map<String, String> headers, byte[] body) {
		if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ImageTransListActivity.setFullImage#HttpClientListener.onReceive statusCode: " + statusCode);

		// Runs on every reply, before the null-body check, so both branches mark a pending
		// refresh.
		activity.setPendingRefresh();

		if(body == null) {

			activity.resetTransferUi();

			activity.hideFullThumbnail();

			// キープ常時点灯をオフにする
			activity.setKeepScreenOn(false);

			activity.resetDownloadState();

			return;
		}

		System.gc();

		AppLog.info(ImageTransListActivity.TAG, "ガベージコレクションを行いました。");

		// Uses item.orientation, which ThumbnailListener fills from X-Rotation-Info.
		Bitmap imgBitmap = activity.decodeResizedBitmap(body, item.orientation);

		if(imgBitmap == null) {
			activity.resetTransferUi();
			activity.setKeepScreenOn(false);
			activity.showFailedToLoadDialog();
			return;
		}

		// 取得した画像をキャッシュに保存し、保存後に表示する
		TransCacheManager.save(
			activity.getApplicationContext(),
			"/TransPager",
			item.path,
			imgBitmap,
			body,
			new CacheSaveCallback(this, imgBitmap));

		// The movie info request starts right after the save is called, not after the save
		// finishes.
		if (item.isMovie) {
			activity.requestMovieInfo(item);
		}
	}

	@Override
	public void onError(int statusCode, Throwable throwable, int errorCode) {
		if (AppLog.isEnabled()) AppLog.debug(ImageTransListActivity.TAG,"ImageTransListActivity.setFullImage#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + errorCode);

		// All three conditions must hold; setFullImage issues a new request, and this call's
		// handling stops here.
		if (activity.canFallbackResize && statusCode == 520 && errorCode == 2004) {
			// リサイズできない場合はリサイズせずに転送し直す
			AppLog.warn(ImageTransListActivity.TAG, ImageTransListActivity.TAG + ".setFullMovieAfter.onError リサイズ出来ないのでリサイズしないで転送");
			activity.skipResize = true;
			activity.setFullImage(item);
			return;
		}

		activity.setPendingRefresh();

		activity.resetTransferUi();

		// キープ常時点灯をオフにする
		activity.setKeepScreenOn(false);

		// Status 0 only resets the UI. Stills that are not raw hide the thumbnail, while movies
		// and raw files fall through and show the earlier bitmap.
		if (statusCode == 0) {
			return;
		} else if (!item.isMovie && !item.isRaw) {
			AppLog.info(ImageTransListActivity.TAG, "イメージ取得でエラーが起こりました。 statusCode: " + statusCode);
			activity.hideFullThumbnail();

			activity.resetDownloadState();

			return;
		}

		activity.showFullThumbnail(item, index, bitmap);
		activity.finishFullImage(item, index);
	}
}
