/*
 * Runs as a foreground service for image transfer. A start request posts a low-importance
 * notification that cannot be swiped away, on its own channel, and promotes the service to the
 * foreground. Binding hands clients in the same process the service instance through LocalBinder.
 * Tapping the notification opens SplashActivity as the launcher entry.
 */
package com.caldaro.oishare.trans;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.caldaro.oishare.R;
import com.caldaro.oishare.splash.SplashActivity;

/**
 * Image Transfer Foreground Service
 */
public class TransService extends Service
{
	private static final String TAG = TransService.class.getSimpleName();

	private Context applicationContext = null;

	final IBinder binder = new LocalBinder();

	/**
	 * コンストラクタ
	 */
	public TransService()
	{
		Log.d(TAG, TAG + ".LocationService");
	}

	/**
	 * onBind
	 * @param intent Intent
	 * @return Return Binder object
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d(TAG, TAG + ".onBind");
		return binder;
	}

	/**
	 * onCreate
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(TAG, TAG + ".onCreate");

		applicationContext = getApplicationContext();

	}

	/**
	 * onDestroy
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.d(TAG, TAG + ".onDestroy");
	}

	/**
	 * onRebind
	 * @param intent Intent
	 */
	@Override
	public void onRebind(Intent intent)
	{
		Log.d(TAG, TAG + ".onRebind");
		super.onRebind(intent);
	}

	/**
	 * onStartCommand
	 * @param intent Intent
	 * @param flags int
	 * @param startId int
	 * @return Return int
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d(TAG, TAG + ".onStartCommand");

		String title = getResources().getString(R.string.foreground_service);
		String message = getResources().getString(R.string.foreground_service_notification_desc);

		//通知作成

		// Notification 生成用クラス
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				getApplicationContext(), "Channel_ImageTrans");

		// Instantiate the Channel class
		String channelId    = "Channel_ImageTrans";
		int importance = NotificationManager.IMPORTANCE_LOW;
		// Creating a channel whose id already exists does not add a duplicate, so repeating this
		// on every start request does no harm. NotificationChannel needs API level 26 or later.
		NotificationChannel channel = new NotificationChannel(channelId, title, importance);

		// チャンネルに対しての各種設定はココ!!
		channel.enableVibration(false);
		// 通知
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// We'll use the NotificationManager class to create the channel, passing in the Channel object
		notificationManager.createNotificationChannel(channel);

		// The builder and the channel must share the id "Channel_ImageTrans", or the notification
		// is not tied to the channel created above.
		builder.setChannelId(channelId);

		// PendingIntent の作成
		Intent resultIntent = new Intent(getApplicationContext(), SplashActivity.class);

		resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		resultIntent.setAction(Intent.ACTION_MAIN);
		// The MAIN action, the LAUNCHER category and these flags make a tap behave like opening
		// the app from the home screen.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		// Request code 0 with an equal intent gives back the same PendingIntent on later calls.
		// FLAG_IMMUTABLE stops the receiver from altering the intent.
		PendingIntent pendingIntent =
				PendingIntent.getActivity(
						getApplicationContext(), 0, resultIntent,PendingIntent.FLAG_IMMUTABLE);


		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();

		style.setBigContentTitle(title);

		style.bigText(message);

		// 通知のスタイルを設定
		// ContentTitle
		builder.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(message)
				.setColor(Color.rgb(0x55, 0xB4, 0xFF))	// ColorInt
				.setAutoCancel(true)	// 通知をタップしたら消す
				.setGroup("Group_ImageTrans")
				.setContentIntent(pendingIntent)	// 通知タップ時 action実行
				.setStyle(style);

		// 通知の作成
		Notification notification = builder.build();
		// 通知を消さないようにする
		notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

		// The ongoing and no-clear flags are set after build, before posting, so the user cannot
		// dismiss the notification while the service runs.
		startForeground(2147483644, notification);
		// START_NOT_STICKY: if the system kills the service, it is not restarted until a new start
		// request arrives.
		return START_NOT_STICKY;
	}

	/**
	 * onUnbind
	 * @param intent Intent
	 * @return Return boolean
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		Log.d(TAG, TAG + ".onUnbind");
		return super.onUnbind(intent);
	}

	public class LocalBinder extends Binder
	{
		/**
		 * A client in the same process casts the IBinder from onBind to LocalBinder and calls this
		 * to reach the running service directly.
		 */
		public TransService getService()
		{
			return TransService.this;
		}
	}
}
