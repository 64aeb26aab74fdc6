/*
 * Starts, binds and stops BleService, and drives its two jobs through a bitmask: 1 is
 * auto-transfer, 2 is the location log, and 3 is both. When the service is not yet running,
 * startBleService starts it in the foreground, binds to it and parks the mask in pendingProcess.
 * The connection callback then launches those jobs once the binder arrives. When the service is
 * already running, the jobs are started directly. stopBleService stops the requested jobs and
 * unbinds, and it stops the service only if no job is left. "Running" is judged from the system's
 * running-service list; "connected" is judged from the bleService field.
 */
package com.caldaro.oishare.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.util.AppLogger;

import java.io.File;
import java.util.List;

public class DeviceLogServiceConnector implements TransferSession {
	private final static String TAG = "a";

	private Context  context				= null;	/* コンテキスト */
	private Intent   serviceIntent		= null;	/* 通信サービスの開始・停止に使用するサービスインテント */
	private final Object lock				= new Object();  /* 排他制御用 */

	/**
	 * Set in onServiceConnected and cleared on disconnect or service stop. While it is null, the
	 * getters return their stopped values: -2, 0, null or false.
	 */
	private BleService   bleService   = null;	/* BleService */
	/**
	 * Holds only the result of bindService; it gates unbindService so an unbind is not attempted
	 * without a successful bind.
	 */
	private boolean  bound			= false; /* BleService ローカルバインダーの保持状態 */
	/**
	 * Bitmask waiting for the binder; onServiceConnected consumes it and then resets it to 0.
	 */
	private int	     pendingProcess	= 0; /* 接続後に起動する保留プロセス (1:自動転送, 2:位置情報取得) */

	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	public DeviceLogServiceConnector(Context context) {
		this.context = context;
	}

	/**
	 * BleServiceをローカルバインド
	 */
	private void bindDeviceLogService() {
		AppLogger.debug(TAG, TAG + ".bindDeviceLogService");
		// Reset first, so that an exception from bindService leaves the flag false.
		this.bound = false;
		try {
			// With BIND_AUTO_CREATE the binding itself can create the service. The binder arrives
			// later through the connection callback, not from this call.
			this.bound = this.context.bindService(new Intent(this.context, BleService.class), this.connection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * DeviceLogServiceから起動中のプロセスを取得する
	 * 
	 * @return 起動中プロセス
	 */
	private int getRunningProcess() {
		AppLogger.debug(TAG, TAG + ".getRunningProcess");

		// Builds a mask from both statuses. For example, auto-transfer at -1 and location at 1
		// give 1 + 2 = 3. An unbound connector reports 0.
		int process = 0;

		if (null == this.bleService) {
			return 0;
		}

		// 自動転送
		if (-2 != this.bleService.getAutoTransferStatus()) {
			process += 1;
			AppLogger.debug(TAG, TAG + ".自動転送動作中");
		}
		// 位置情報ログ取得
		if (0 != this.bleService.getLocationStatus()) {
			process += 2;
			AppLogger.debug(TAG, TAG + ".Location動作中");
		}

		AppLogger.debug(TAG, TAG + ".getRunningProcess process=" + process);
		return process;
	}

	/**
	 * 指定したプロセスを起動する
	 * @param process プロセス
	 */
	private void startProcess(int process) {
		AppLogger.debug(TAG, TAG + ".startProcess process=" + process);
		if(null == this.bleService) {
			return;
		}

		// An auto-transfer that is already running is not restarted; only the stopped value -2
		// leads to a start.
		if ((process & 1) != 0) {
			int autoTransferStatus = this.getBleServiceStatus();
			AppLogger.debug(TAG, TAG + ".startProcess 自動転送=" + autoTransferStatus);
			if (-2 == autoTransferStatus) {
				AppLogger.debug(TAG, TAG + ".startProcess 自動転送開始");
				this.bleService.startAutoTransfer();
			}
		}
		if ((process & 2) != 0) {
			// Location is only started from status 0, so a running recorder is left as it is.
			int locationStatus = this.getLocationStatus();
			AppLogger.debug(TAG, TAG + ".startProcess 位置情報取得=" + locationStatus);
			if (0 == locationStatus) {
				AppLogger.debug(TAG, TAG + ".startProcess 位置情報取得開始");
				this.bleService.startGetLocation();
			}
		}
	}

	/**
	 * 実行中の指定したプロセスを終了する
	 * @param process プロセス
	 */
	private int stopProcess(int process) {
		AppLogger.debug(TAG, TAG + ".stopProcess process=" + process);
		// Only the location stop yields a result; a mask of 1 alone returns -1.
		int result = -1;
		if(null == this.bleService) {
			return result;
		}

		if ((process & 1) != 0) {
			AppLogger.debug(TAG, TAG + ".stopProcess 自動転送停止");
			this.bleService.stopAutoTransfer();
		}
		if ((process & 2) != 0) {
			AppLogger.debug(TAG, TAG + ".stopProcess 位置情報取得停止");
			result = this.bleService.stopGetLocation();
		}
		return result;
	}

	/**
	 * BleServiceのローカルバインドを解除
	 */
	private void unbindDeviceLogService() {
		AppLogger.debug(TAG, TAG + ".unbindDeviceLogService");
		try {
			if (true == this.bound) {
				this.context.unbindService(this.connection);
				this.bound = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private ServiceConnection connection = new ServiceConnection() {
		/**
		 * サービス接続時
		 * BleBinderからBleServiceのインスタンスを取得し、保留プロセスを起動します。
		 */
		@Override 
		public void onServiceConnected(ComponentName className, IBinder iBinder) {
			AppLogger.debug(TAG, TAG + ".ServiceConnection.onServiceConnected");
			BleService.BleBinder binder = (BleService.BleBinder) iBinder;
			// The cast holds because BleService.onBind returns its BleBinder within the same
			// process.
			DeviceLogServiceConnector.this.bleService = binder.getService();

			//保留プロセスを起動する
			DeviceLogServiceConnector.this.startProcess(DeviceLogServiceConnector.this.pendingProcess);
			// Cleared after use so that a later connection does not start the same jobs again.
			DeviceLogServiceConnector.this.pendingProcess = 0;
		}

		/** 
		 * サービスが切断された場合に呼び出されるコールバック。プロセスが予期せず終了し
		 * 接続が失われた場合にのみ呼び出されます。
		 */
		@Override 
		public void onServiceDisconnected(ComponentName className) {
			AppLogger.debug(TAG, TAG + ".ServiceConnection.onServiceDisconnected");
			// pendingProcess is left unchanged here.
			DeviceLogServiceConnector.this.bleService = null;
		}
	};


	/**
	 * Serviceをローカルバインド
	 */
	public void bindService() {
		AppLogger.debug(TAG, TAG + ".bindService");
		
		//起動確認
		if(this.isRunningDeviceLogService()) {
			// Binding only happens for a service that is already started, so this call never
			// creates the service through BIND_AUTO_CREATE.
			this.bindDeviceLogService();
		}
	}
	
	/**
	 * BLEの位置情報を開放する
	 */
	public void releaseBleLocation() {
		if (null == this.bleService) {
			return;
		}
		this.bleService.releaseLocationTask();
	}
	
	/**
	 * BleService自動転送タスク状態を返します
	 * 
	 * @return AutoTransferTaskの状態
	 */
	public int getBleServiceStatus() {
		AppLogger.debug(TAG, TAG + ".getBleServiceStatus");

		if (null == this.bleService) {
			return -2;
		}

		int status = this.bleService.getAutoTransferStatus();

		AppLogger.debug(TAG, TAG + ".getBleServiceStatus status=" + status);

		return status;
	}

	/**
	 * BleService位置情報ログファイルを返します
	 *
	 * @return 位置情報ログファイル
	 */
	public File getBleLocationLogFile() {
		if (null == this.bleService) {
			return null;
		}
		return this.bleService.getLocationLogFile();
	}

	/**
	 * 位置情報ログタスク状態を返します
	 * 
	 * @return 位置情報ログタスク状態
	 */
	public int getLocationStatus() {
		AppLogger.debug(TAG, TAG + ".getLocationStatus");

		if (null == this.bleService) {
			return 0;
		}

		int status = this.bleService.getLocationStatus();

		AppLogger.debug(TAG, TAG + ".getLocationStatus status=" + status);

		return status;
	}

	public File getLocationDataFile() {
		if(null == this.bleService) {
			return null;
		}
		return this.bleService.getLocationDataFile();
	}

	/** True while bound to the running BleService. */
	public boolean isConnected() {
		return null != this.bleService;
	}

	public boolean isRunning() {
		return isRunningDeviceLogService();
	}

	/** The service's cached GPS log (the location task's temporary log file). */
	public File getGpsCacheFile() {
		return getBleLocationLogFile();
	}

	/** The service's cached sensor data file that goes with the GPS log. */
	public File getVideoCacheFile() {
		return getLocationDataFile();
	}

	/**
	 * 位置情報ログサービスが起動しているかを返します
	 * 
	 * @return true:起動中
	 */
	public boolean isRunningDeviceLogService() {
		AppLogger.debug(TAG, TAG + ".isRunningDeviceLogService");

		ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		// A service counts only if its class matches BleService and it was started. A service that
		// is merely bound reads as not running.
		List<ActivityManager.RunningServiceInfo> androidRunningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (ActivityManager.RunningServiceInfo runningServiceInfo : androidRunningServices) {
			AppLogger.debug(TAG, TAG + ".isRunningDeviceLogService service: " + runningServiceInfo.service.getClassName() + " : " + runningServiceInfo.started);
			if(BleService.class.getName().equals(runningServiceInfo.service.getClassName()) && runningServiceInfo.started) {
				AppLogger.debug(TAG, TAG + ".isRunningDeviceLogService サービス動作中");
				return true;
			}
		}

		// サービスが停止していたら
		AppLogger.debug(TAG, TAG + ".isRunningDeviceLogService サービス停止中");
		return false;
	}

	/**
	 * 位置情報ログタスクが動作中かを返します
	 * 
	 * @return true:動作中 false:未起動
	 */
	public boolean isRunningLocation() {
		AppLogger.debug(TAG, TAG + ".isRunningLocation");
		if (null == this.bleService) {
			// サービスが起動していない場合は処理終了
			AppLogger.debug(TAG, TAG + ".isRunningLocation サービス未起動");
			return false;
		}

		int status = this.bleService.getLocationStatus();
		AppLogger.debug(TAG, TAG + ".isRunningLocation status=" + status);
		// Any status above 0, such as 1 for acquiring, counts as running.
		boolean result = ( 0 < status ) ? true : false;
		AppLogger.debug(TAG, TAG + ".isRunningLocation=" + result);
		return result;
	}

	/**
	 * サービスが起動中でバインド済みなら位置情報ログタスクを開始します
	 */
	public void resumeLocationProcess() {
		// Does nothing unless the service is both started and bound, so a caller cannot start
		// location through an unbound connector.
		if (this.isRunningDeviceLogService() && (null != this.bleService)) {
			AppLogger.debug(TAG, TAG + ".startProcess 位置情報取得開始");
			this.bleService.startGetLocation();
			this.pendingProcess = 0;
		}
	}

	/**
	 * BleServiceを開始する
	 * @param process 開始するプロセス
	 */
	public void startBleService(int process) {
		AppLogger.debug(TAG, TAG + ".startBleService");
		try {
			// サービスの起動状態の確認
			if (false == this.isRunningDeviceLogService()) {
				AppLogger.debug(TAG, TAG + ".startBleService サービス停止中");
				// Saved before starting, so onServiceConnected can launch the jobs once binding
				// completes.
				pendingProcess = process;

				// serviceIntentが未設定の場合
				if (null == this.serviceIntent) {
					// BleServiceのインテントを生成
					this.serviceIntent = new Intent(this.context, BleService.class);
				}

				// サービスの停止処理とバインド処理は、段違いにならないように排他制御をかける
				synchronized(lock) {
					// サービスの開始
					AppLogger.debug(TAG, TAG + ".startBleService サービス開始");
					// startForegroundService requires the service to enter the foreground shortly
					// after; BleService does that in onStartCommand.
					this.context.startForegroundService(this.serviceIntent);
					
					// Start and bind share the lock with stopBleService's check-and-stop, so a
					// stop cannot slip in between the two calls.
					this.bindDeviceLogService();
				}
			} else {
				// 既にサービスが開始されている場合
				AppLogger.debug(TAG, TAG + ".startBleService 既にサービスが開始されている");
				// If the service runs but is not bound, startProcess returns early and this mask
				// is not kept.
				this.startProcess(process);
                pendingProcess = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * BleServiceを停止する
	 * @param process 停止するプロセス
	 * @return 位置情報ログタスク停止の結果 (停止しなかった場合は-1)
	 */
	public int stopBleService(int process) {
		AppLogger.debug(TAG, TAG + ".stopBleService");

		int result = -1;

		if (false == this.isRunningDeviceLogService()) {
			// サービス未起動
			AppLogger.debug(TAG, TAG + ".stopBleService サービス停止中なので何もしない");
			return result;
		}

		try {
			// 指定したプロセスを停止
			result = this.stopProcess(process);

			// サービスのアンバインド
			this.unbindDeviceLogService();

			// サービスの停止処理とバインド処理は、段違いにならないように排他制御をかける
			synchronized(lock) {

				// Unbinding does not clear bleService, so the remaining jobs are still read from
				// the service. For example, stopping mask 2 while auto-transfer runs gives 1, and
				// the service stays up.
				int remainingProcess = this.getRunningProcess();
				AppLogger.debug(TAG, TAG + ".stopBleService process=" + remainingProcess);

				// 他に動作中のプロセスがない場合
				if(0 == remainingProcess) {
					// serviceIntentが未設定の場合
					if (null == this.serviceIntent) {
						// BleServiceのインテントを生成
						this.serviceIntent = new Intent(this.context, BleService.class);
					}
					if(null != this.serviceIntent) {
						// サービス停止
						AppLogger.debug(TAG, TAG + ".stopBleService サービス停止");
						// bleService is cleared after stopping, so later getters report stopped
						// values.
						this.context.stopService(this.serviceIntent);
						this.bleService = null;
					}
				}
			}
		} catch (NullPointerException e) {
			// Only a NullPointerException is caught here; other exceptions reach the caller.
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Serviceのローカルバインドを解除
	 */
	public void unbindIfRunning() {
		AppLogger.debug(TAG, TAG + ".unbindService");
		//起動確認
		if(this.isRunningDeviceLogService()) {
			//アンバインド
			this.unbindDeviceLogService();
		}
	}

	/** Same as {@link #isRunningLocation()}: the location log task runs. */
	public boolean isDeviceLogActive() {
		return isRunningLocation();
	}

}
