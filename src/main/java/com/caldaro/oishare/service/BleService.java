/*
 * Runs as a started and bound service that owns two background jobs: an auto-transfer manager and
 * a GPS track recorder. Each job is created on its first start call, held in a field and dropped
 * again on stop. Clients get this instance through BleBinder and call its start, stop and status
 * methods directly. Two int fields record each job's state: autoTransferStatus is -2 when stopped,
 * -1 just after start, and afterwards the manager's scan retry count; locationStatus is 0 when
 * stopped and 1 while acquiring. onStartCommand puts the service in the foreground, and onDestroy
 * stops both jobs.
 */
package com.caldaro.oishare.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.gpslog2.AutoTransferManager;
import app.gpslog2.GpsTrackRecorder;
import app.util.AppLogger;
import app.util.StoreReviewManager;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.R;

import java.io.File;

public class BleService extends Service {

	private static final String TAG = BleService.class.getSimpleName();

	/**
	 * ローカルバインダー
	 */
	public class BleBinder extends Binder {
		/**
		 * Hands out the service object itself, so callers work on the same fields as the service.
		 */
		public BleService getService() {
			return BleService.this;
		}
	}

	/**
	 * -2 marks "stopped"; getAutoTransferStatus and the connector's start and stop checks compare
	 * against this exact value.
	 */
	private  int				autoTransferStatus	= -2;  /* AutoTransferTaskの状態 (-2:停止) */
	/**
	 * 0 marks "stopped" and 1 marks "acquiring"; callers treat any value above 0 as running.
	 */
	private  int				locationStatus		= 0;  /* LocationTaskの状態 (0:停止) */

	private AutoTransferManager autoTransferTask	= null;  /* AutoTransferTask */
	private GpsTrackRecorder locationTask	= null;  /* LocationTask */

	private final IBinder binder					= new BleBinder();	/* ローカルバインダー */

	/**
	 * OIShareApplication
	 */
	private OIShareApplication getOIShareApplication() {
		return (OIShareApplication) this.getApplication();
	}

	/**
	 * 位置情報ログタスクの開放
	 */
	public void releaseLocationTask() {
	    if (null != this.locationTask) {
		    //Preferenceの取得
		    if(getOIShareApplication().getPreferences().getBoolean("is.CameraSupportBleLocation")) {
		        this.locationTask.stopSendLocation();
            }
	        // Unlike stopGetLocation, this path calls reset rather than stopLocation and has no
	        // result to return.
	        this.locationTask.reset();
	        this.locationTask = null;
	    }
	    this.locationStatus = 0;
	}

	/**
	 * 自動転送タスク状態を返します
	 * 
	 * @return AutoTransferTaskの状態
	 */
	public int getAutoTransferStatus() {
		// After a start, the value is re-read from the manager on every call. For example, it
		// reads -1 right after start and later reads whatever getScanRetries reports. If the
		// manager is gone, the status falls back to -2.
		if (-2 != this.autoTransferStatus) {
			if (null != this.autoTransferTask) {
				this.autoTransferStatus = this.autoTransferTask.getScanRetries();
			} else {
				this.autoTransferStatus = -2;
			}
		}
		AppLogger.debugIfLoggable(TAG, TAG + ".getAutoTransferStatus status=" + this.autoTransferStatus);
		return this.autoTransferStatus;
	}

	/**
	 * 位置情報ログファイルを返します
	 * 
	 * @return 位置情報ログファイル
	 */
	public File getLocationLogFile() {
		// Returns null when no recorder exists, which is the case after a stop or release.
		if(null == this.locationTask) {
			return null;
		}
		return this.locationTask.getTempLogFile();
	}

	/**
	 * 位置情報ログタスク状態を返します
	 * 
	 * @return LocationTaskの状態
	 */
	public int getLocationStatus() {
		AppLogger.debugIfLoggable(TAG, TAG + ".getLocationStatus status=" + this.locationStatus);
		return this.locationStatus;
	}

	public File getLocationDataFile() {
		if(null == this.locationTask) {
			return null;
		}
		return this.locationTask.getSnsTempFile();
	}
	
	/**
	 * 自動転送タスク開始
	 */
	public void startAutoTransfer() {
		AppLogger.debugIfLoggable(TAG, TAG + ".startAutoTransfer");

		// A repeated start while a manager exists does nothing, so the retry-based status is not
		// reset to -1.
		if (null == this.autoTransferTask) {
			this.autoTransferTask = new AutoTransferManager(getOIShareApplication());
			this.autoTransferTask.startAutoTransfer();
			this.autoTransferStatus = -1;  /* 開始 */
		}
	}

	/**
	 * 位置情報ログタスク開始
	 */
	public void startGetLocation() {
		AppLogger.debugIfLoggable(TAG, TAG + ".startGetLocation");
		
		// Set before the branch, so the status reads 1 on both the first call and later calls.
		this.locationStatus = 1;  /* 取得中 */

		// Only the first call builds and starts the recorder. Later calls, while it exists, only
		// call restartSendLocation, and that call is not gated by the preference.
		if (null == this.locationTask) {
			this.locationTask = new GpsTrackRecorder(getOIShareApplication());
			this.locationTask.startLocation();
            //Preferenceの取得
            if(getOIShareApplication().getPreferences().getBoolean("is.CameraSupportBleLocation")) {
                this.locationTask.startSendLocation();
            }
            
            // The review counter grows once per newly created recorder, not on restarts.
            StoreReviewManager manager = new StoreReviewManager(getOIShareApplication());
            manager.addLocationCount();
		} else {
			this.locationTask.restartSendLocation();
		}
	}

	/**
	 * 自動転送タスク停止
	 */
	public void stopAutoTransfer() {
		AppLogger.debugIfLoggable(TAG, TAG + ".stopAutoTransfer");

		if (null != this.autoTransferTask) {
			this.autoTransferTask.stopAutoTransfer();
			this.autoTransferTask = null;
		}
		// Forced to -2 even when no manager existed, so the status always reads stopped
		// afterwards.
		this.autoTransferStatus = -2;
	}

	/**
	 * 位置情報ログタスク停止
	 * 
	 * @return 位置情報ログタスク停止の結果 (タスク未開始時は-1)
	 */
	public int stopGetLocation() {
		AppLogger.debugIfLoggable(TAG, TAG + ".stopGetLocation");

		// Stays -1 when no recorder was running; otherwise it takes the value from stopLocation.
		int result = -1;
		if(null != this.locationTask) {
		    if(getOIShareApplication().getPreferences().getBoolean("is.CameraSupportBleLocation")) {
		        this.locationTask.stopSendLocation();
            }
			result = this.locationTask.stopLocation();
			this.locationTask = null;
		}

		this.locationStatus = 0;
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		AppLogger.debugIfLoggable(TAG, TAG + ".onBind");
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.debugIfLoggable(TAG, TAG + ".onCreate");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.debugIfLoggable(TAG, TAG + ".onTaskRemoved");
        // Both jobs are stopped here so that neither outlives the service.
        this.stopAutoTransfer();
        this.stopGetLocation();
	}

	@Override
	public void onRebind(Intent intent) {
		AppLogger.debugIfLoggable(TAG, TAG + ".onRebind");
		super.onRebind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onStartCommand");

		String titleText = getResources().getString(R.string.notification_service_title);
		String contentText = getResources().getString(R.string.log_service_stop_toast);
		String channelId = "Channel_BleService";

		// サービス開始要求のNotification (Foreground Service要求) 設定
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), channelId);

        // Low importance keeps the persistent notification quiet, and vibration is turned off as
        // well.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, titleText, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableVibration(false);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.createNotificationChannel(notificationChannel);
		notificationBuilder.setChannelId(channelId);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(titleText);
		bigTextStyle.bigText(contentText);

		notificationBuilder
				.setSmallIcon(R.drawable.ic_notification)              // ステータスバーのアイコンをセット
				.setContentTitle(titleText) // Notification Drawerが見えたときの1行目タイトル
				.setContentText(contentText) // Notification Drawerが見えたときの2行目タイトル
				.setColor(Color.rgb(0x55, 0xB4, 0xFF)) // 通知領域に表示される時のアイコンカラー
				.setAutoCancel(false)
				.setOngoing(true)
				.setGroup("Group_BleService")
				.setStyle(bigTextStyle)
			;
		Notification notification = notificationBuilder.build();
		// These flags keep the foreground notification from being cleared by the user while the
		// service runs.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // 通知IDとしてInteger.MAX_VALUEを渡す
        this.startForeground(Integer.MAX_VALUE, notification);

		// サービスが強制終了されても再作成しない
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		AppLogger.debugIfLoggable(TAG, TAG + ".onTaskRemoved");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppLogger.debugIfLoggable(TAG, TAG + ".onUnbind");
		return super.onUnbind(intent);
	}
}
