package com.caldaro.oishare.remocon;

import android.os.Handler;
import android.os.Message;

import app.util.AppLogger;

import java.lang.ref.WeakReference;

import jp.garvefen.olypare.OlyLiveviewCallbacks;
import jp.garvefen.olypare.OlyLiveviewCtrl;
import jp.garvefen.olypare.rtp.LiveviewData;

/**
 * Liveview control class for Remote Control.<br>
 *     リモコン用ライブビュー制御クラス。
 * 
 */
public class RemoconLiveviewCtrl extends OlyLiveviewCtrl {
	private static final String TAG = RemoconLiveviewCtrl.class.getSimpleName();

	/**
	 * The handler for liveview.<br>
	 *     ライブビュー用ハンドラー。
	 * 
	 */
	static class LiveviewHandler extends Handler {
		/**
		 * Weak so that a pending message does not keep the callbacks alive.
		 */
		WeakReference mRef;
		
		/**
		 * Constructor.<br>
		 *     コンストラクタ。
		 * 
		 * @param cbs The Callbacks.<br> コールバックオブジェクト
		 */
		LiveviewHandler(RemoconLiveviewCallbacks cbs) {
			if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl#LiveviewHander");
			mRef = new WeakReference<RemoconLiveviewCallbacks>(cbs);
		}
		
		/**
		 * Response immediately after receiving the message.<br>
		 *     メッセージ受信直後に応答する。
		 */
		@Override
		public void handleMessage(Message msg) {
			if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl#LiveviewHander.handleMessage msg.what: " + msg.what);
			
			if(mRef == null) {
				AppLogger.info(TAG, "mRef is null");
				return;
			}
			
			// A null result means the callbacks were already collected, and the timeout is
			// skipped.
			RemoconLiveviewCallbacks callbacks = (RemoconLiveviewCallbacks)mRef.get();
			if(callbacks == null) {
				AppLogger.info(TAG, "callbacks is null");
				return;
			}
			
			if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "onReceivedErrorです。 callbacks.flgTimeout: " + callbacks.timeoutEnabled);
			// A message already queued is ignored once the timeout has been disabled.
			if(!callbacks.timeoutEnabled) {
				AppLogger.info(TAG, "flgTimeout is false");
				return;
			}

			callbacks.onTimeout();
		}
	}

	/**
	 * Liveview callackback class for remocon.<br>
	 *     リモコン用ライブビュー用コールバッククラス。
	 * 
	 */
	public static abstract class RemoconLiveviewCallbacks implements OlyLiveviewCallbacks {
		/**
		 * Created in the constructor on that thread's looper, so onTimeout runs on the thread that
		 * built the callbacks.
		 */
		LiveviewHandler handler = null;
		/**
		 * Message 100 acts as a watchdog: it fires onTimeout 3000 ms after the last frame or
		 * re-arm, but only while this flag is true.
		 */
		boolean timeoutEnabled = false; // Processing for the timeout is enabled<br> タイムアウトの処理を有り効するか
		
		/**
		 * Constructor.<br>
		 *     コンストラクタ。
		 * 
		 */
		public RemoconLiveviewCallbacks() {
			handler = new LiveviewHandler(this);
			timeoutEnabled = true;
		}

		public abstract void onTimeout();

		@Override
		public void onStartedLiveview(int result) {
			// nop
		}

		@Override
		public void onStoppedLiveview(int result) {
			// Stopping disables the watchdog without removing an armed message. handleMessage
			// skips that message through this flag.
			timeoutEnabled = false;
		}
		
		/**
		 * Processing when receiving liveview image data.<br>
		 *     ライブビュー画像データ受信時の処理。
		 */
		@Override
		public void onReceivedLiveviewData(LiveviewData data) {
			// Each frame pushes the deadline back. With frames every 100 ms, 3000 ms never pass
			// and onTimeout never runs.
			if(handler.hasMessages(100)) {
				handler.removeMessages(100);
			}
			if(timeoutEnabled){
				handler.sendEmptyMessageDelayed(100, 3000);
			}
		}
	};

	private RemoconLiveviewCallbacks callbacks = null;

	/**
	 * Constructor.<br>
	 *     コンストラクタ。
	 * 
	 * @param cbs The Callbacks.<br> コールバックオブジェクト
	 */
	public RemoconLiveviewCtrl(RemoconLiveviewCallbacks cbs) {
		super(cbs);
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl");
		callbacks = cbs;
	}

	/**
	 * Acquires whether to enable the timeout process.<br>
	 *     タイムアウトの処理を有効状態か取得する。
	 * 
	 * @return true: yes(false) no<br>
	 *     true：有効 false：無効
	 */
	protected boolean isEnableTimeout() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl.isEnableTimeout");
		
		if(callbacks == null) {
			return false;
		}
		return callbacks.timeoutEnabled;
	}

	/**
	 * Set whether to enable the timeout process.<br>
	 *     タイムアウトの処理を有効・無効にする。
	 * 
	 * @param timeoutEnabled true: yes(false) no<br>
	 *     true：有効 false：無効
	 */
	protected void setEnableTimeout(boolean timeoutEnabled) {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl.setEnableTimeout flgTimeout: " + timeoutEnabled);
		
		if(callbacks == null) {
			return;
		}

		// Enabling starts a fresh 3000 ms wait, not the remainder of the old one. Disabling
		// removes any armed message.
		callbacks.timeoutEnabled = timeoutEnabled;

		if(callbacks.handler == null) {
			return;
		}

		if(callbacks.handler.hasMessages(100)) {
			callbacks.handler.removeMessages(100);
		}
		
		if(callbacks.timeoutEnabled) {
			callbacks.handler.sendEmptyMessageDelayed(100, 3000);
		}
	}

	@Override
	public void enableImageCheck(boolean enable) {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl.enableImageCheck isCheck: " + enable);
		super.enableImageCheck(enable);
	}

	/**
	 * To pause liveview.<br>
	 *     ライブビューのポーズ。
	 * 
	 * @param flg
	 */
	public void pauseLiveview(boolean flg) {
		super.pauseLiveview(flg);
	}

	/**
	 * To stop liveview.<br>
	 *     ライブビューのストップ。
	 * 
	 */
	public void stopLiveview() {
		if(AppLogger.isDebugLoggable()) AppLogger.debug(TAG, "RemoconLiveviewCtrl.stopLiveview");
		super.stopLiveview();
		
		if(callbacks != null && callbacks.handler.hasMessages(100)) {
			callbacks.handler.removeMessages(100);
		}
		
		if(callbacks == null) {
			return;
		}
		
		// Clears all pending messages and breaks the handler's reference, so no onTimeout follows
		// stopLiveview. Afterwards isEnableTimeout returns false and setEnableTimeout does
		// nothing.
		if(callbacks.handler != null) {
			callbacks.handler.removeCallbacksAndMessages(null);
			callbacks.handler.mRef = null;
			callbacks.timeoutEnabled = false;
			callbacks.handler = null;
		}
		callbacks = null;
	}
}
