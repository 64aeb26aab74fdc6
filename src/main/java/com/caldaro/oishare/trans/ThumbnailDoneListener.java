package com.caldaro.oishare.trans;

import android.widget.Toast;

import com.caldaro.oishare.CompletionCallback;
import com.caldaro.oishare.R;
import com.caldaro.oishare.view.MessageToast;

/**
 * Runs after movie file info returns. It unselects a locked item, then advances the thumbnail
 * queue.
 */
class ThumbnailDoneListener implements CompletionCallback {
	final ThumbnailListener listener;
	ThumbnailDoneListener(ThumbnailListener listener) {
		this.listener = listener;
	}

	@Override
	public void onComplete(int statusCode, byte[] body) {
		// ファイルサイズが4GB以上の動画は選択を解除する。
		if (listener.item.isOver4Gb && listener.activity.transItems.size() > 0) {
			listener.activity.transItems.remove(listener.item);

			listener.item.checked = false;

			// ページビューを更新
			listener.activity.updatePageView();

			// The not-selected toast appears at most once (warnedNotSelected), and only while
			// loadingDir is null.
			if (listener.activity.hasPendingMovie) {
				if (listener.activity.warnedNotSelected == false) {
					if (listener.activity.loadingDir == null) {
						MessageToast.makeText(listener.activity.getApplicationContext(),
								listener.activity.getResources().getString(R.string.IDS_VIDEOS_CANNOT_BE_IMPORTED_NOT_SELECTED), Toast.LENGTH_SHORT).show();
						listener.activity.warnedNotSelected = true;
					}
				}
				if (listener.item.isOver4Gb) {
					listener.activity.hasOtherFormat = true;
				}
			}
			listener.holder.checkView.setImageResource(R.drawable.it_icn_check_off);
		}
		// チェック数を更新
		listener.activity.updateSelection(listener.item, listener.holder);

		// 次のサムネイルを読み込む
		if (listener.activity.queueList.size() > 0) {
			// Drops the queue head and clears isLoaded before MSG_NEXT_THUMBNAIL, so the next load can
			// start.
			listener.activity.queueList.remove(0);
			listener.activity.isLoaded = false;
			// メッセージを送って再度処理を呼び出す
			listener.activity.handler.sendEmptyMessage(ImageTransListActivity.MSG_NEXT_THUMBNAIL);
		}
	}

}
