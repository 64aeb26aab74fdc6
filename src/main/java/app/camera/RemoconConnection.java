/*
 * Runs a TCP connection to the camera address on port 65000 in a worker thread that the
 * constructor starts, and retries a failed connect once. After connecting it registers a Wi-Fi
 * state receiver, then reads incoming chunks and posts each one to the activity through the
 * handler. When a chunk equals the activity's disconnect signal, killSocket unregisters the
 * receiver and closes the stream and socket. A connect failure, a read error or a Wi-Fi disconnect
 * each end in activity.onCommunicationError.
 */
package app.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import app.util.AppLogger;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.remocon.RemoconReleaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class RemoconConnection implements Runnable
{
	private static final String LOG_TAG = "d";
	private Socket socket = null;

	/** リモコンのURL **/
	private String host = HttpClient.cameraAddress();
	/** リモコンのポート番号 **/
	private int port = 65000;

	/** 接続タイムアウト(ミリ秒) **/
	private int connectTimeout = 5 * 1000;

	volatile Thread worker = null;

	/**
	 * Created with the constructing thread's Looper, so the callbacks that run posts execute on
	 * that thread rather than on the worker.
	 */
	private Handler handler = new Handler();


	private RemoconReleaseActivity activity;

	/**
	 * コンストラクタ
	 */
	public RemoconConnection(RemoconReleaseActivity _activity)
	{
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(LOG_TAG, "ReleasesPushNotice コンストラクタ");
		}

		activity = _activity;

		// スレッド生成
		if (worker == null)
		{
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, "スレッド生成");
			}
			// Instance field initializers, including host, handler and networkStateReceiver, have
			// already run, and activity was assigned above, so the worker finds them set when run
			// starts.
			worker = new Thread(this);

			// スレッド開始
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, "スレッド開始");
			}
			worker.start();
		}
	}

	/** WiFi切断時受信機 **/
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION))
			{
				android.net.NetworkInfo networkInfo = (android.net.NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
				// Only a DISCONNECTED state acts, and other states are ignored; the activity is
				// called directly because the two-argument registerReceiver delivers broadcasts on
				// the main thread.
				if (networkInfo.getState() == android.net.NetworkInfo.State.DISCONNECTED)
				{
					AppLogger.debugIfLoggable(LOG_TAG, "ImageTransListActivity mNetworkStateReciver 切断された");

					// Wi-Fi接続が切れたため、通信エラー終了をする
					activity.onCommunicationError();
				}
			}
		}
	};

	/** WiFi切断時受信機登録メソッド **/
	private void registerNetworkReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		activity.registerReceiver(networkStateReceiver, filter);
	}
	/** WiFi切断時受信機登録解除メソッド **/
	private void unregisterNetworkReceiver()
	{
		activity.unregisterReceiver(networkStateReceiver);
	}

	/**
	 * InputStream
	 */
	public InputStream in;

	/**
	 * 接続中止
	 */
	public void killSocket()
	{
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(LOG_TAG, "KillSocket");
		}
		// If in.close() throws, socket.close() is skipped and the exception is only logged.
		unregisterNetworkReceiver();

		try
		{
			in.close();
			socket.close();

			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, "接続切断");
			}
		}
		catch (IOException e)
		{
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, e.getLocalizedMessage());
			}
		}
	}

	public void run()
	{
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(LOG_TAG, "run");
		}

		// リモコン通信開始。
		// まず接続
		try
		{
			InetSocketAddress endpoint = new InetSocketAddress(host, port);
			socket = new Socket();

			// Waits up to connectTimeout, 5000 ms. On any exception, a new Socket is made for the
			// second attempt instead of reusing this one.
			socket.connect(endpoint, connectTimeout);

			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, "接続成功1回目");
			}
		}
		catch (Exception e)
		{
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, e.getLocalizedMessage());
				AppLogger.debug(LOG_TAG, "接続失敗1回目");
			}

			// 最初の接続失敗時はもう１回行う
			try
			{
				InetSocketAddress endpoint = new InetSocketAddress(host, port);
				socket = new Socket();

				socket.connect(endpoint, connectTimeout);

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(LOG_TAG, "接続成功2回目");
				}
			}
			catch (Exception f)
			{
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(LOG_TAG, f.getLocalizedMessage());
					AppLogger.debug(LOG_TAG, "接続失敗2回目");
				}

				// After the second failure the error is posted to the handler's thread, and run
				// returns before the receiver is registered or the stream is opened.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						activity.onCommunicationError();
					}
				});

				return;
			}
		}

		try
		{
			registerNetworkReceiver();

			in = socket.getInputStream();

			for (;;)
			{
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(LOG_TAG, "受信待ち");
				}

				// Blocks until a byte arrives; a return of -1 means end of stream and is turned
				// into an IOException so it takes the error path.
				int first = in.read();
				if (first < 0)
				{
					throw new IOException("end of stream");
				}

				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(LOG_TAG, "受信待ち終了");
					AppLogger.debug(LOG_TAG, "データ受信");
				}

				// A message is the first byte plus whatever is already buffered, with no length
				// framing. If available() reports 3, data has 4 slots and the read fills indexes 1
				// to 3.
				final byte[] data = new byte[in.available() + 1];
				data[0] = (byte) first;
				in.read(data, 1, data.length - 1);

				// 接続断信号
				String disConnect = new String(data);
				// Only a chunk whose whole text, decoded with the default charset, equals
				// disconnectSignal ends the loop.
				if (disConnect.equals(activity.disconnectSignal))
				{
					break;
				}

				// UIスレッドに書き換えメソッドを呼びだす
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// data is a new final array on each pass, so each callback keeps its own
						// bytes while the loop goes on reading.
						activity.onDataReceived(data);
					}
				});
			}

			killSocket();
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, LOG_TAG + ".run スレッド終了");
			}
		}
		catch (IOException e)
		{
			if (AppLogger.isDebugLoggable()) {
				AppLogger.debug(LOG_TAG, e.getLocalizedMessage());
				AppLogger.debug(LOG_TAG, "受信エラー");
			}

			// If killSocket has already closed the socket, the blocked read throws here; this
			// check keeps that shutdown from being reported as a communication error.
			if (!socket.isClosed())
			{
				unregisterNetworkReceiver();
				try
				{
					socket.close();
				}
				catch (IOException ce)
				{
					if (AppLogger.isDebugLoggable()) {
						AppLogger.debug(LOG_TAG, ce.getLocalizedMessage());
					}
				}

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						activity.onCommunicationError();
					}
				});
			}
		}
	}

}
