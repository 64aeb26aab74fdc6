/*
 * Connects the phone to a camera's Wi-Fi access point and, once the link is up, runs a chain of
 * HTTP requests to the camera. A main-looper handler runs the timed scans, connect timeouts and
 * connection checks. A scan-results receiver starts a connect when the target SSID appears, and
 * checkConnect compares the current link with the last one it saw. When that comparison finds a
 * new link, it starts the chain: connect mode, camera info, command list, firmware versions,
 * play-mode reset, an optional camera-log download and clear, play mode, time activation, then
 * connectedCamera and endCheckConnect. With a null callback, each step calls the next one through
 * the private ...Default helpers; with a callback, the step hands its result to the caller and
 * stops. connectState, retryCount and the app's service flag are shared by every step, and each
 * listener event is posted to the main thread.
 */
package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;

import app.util.AppLogger;
import app.util.CameraInfo;
import app.util.CgiResponseParser;
import app.util.CompleteListener;
import app.util.MultipartParser;
import app.util.SettingsStore;
import app.util.Utilities;

import app.wifi2.FirmwareManager;

import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.HttpClient.HttpClientListener;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser.QrInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

import jp.co.sellerex.olytools.CameraLog;

/**
 * Subclasses supply the abstract connect and state hooks and drive this base through the protected
 * ...Inner methods. Every camera request goes through the app's shared HTTP client, with the base
 * address taken from HttpClient.cameraUrl().
 */
public abstract class WifiConnect
{
	private static final String logTag = "a";

	/**
	 * Posts scans, connect timeouts and checks onto the main looper. It becomes null in
	 * releaseInner, and from then on each method that guards on it stops scheduling work.
	 */
	private ConnectHandler handler = null;

	/**
	 * Camera-AP link state seen by the previous checkConnect. A difference from it is what
	 * triggers either the loss cleanup or the start of the request chain.
	 */
	private boolean wasConnected = false;
	/**
	 * Set by connectedCamera at the end of the chain. Cleared on link loss, failure or disconnect.
	 * endCheckConnect uses it to choose between stopping detection and restarting it.
	 */
	protected boolean connectedToCamera;

	//チェック連続発生回数, 最大10(保存は3)
	protected int retryCount = 10;

	/**
	 * Target network: an SSID, a saved network id, or both. A null SSID with a negative networkId
	 * counts as no target. connectOishare replaces it with an id-only object when a camera answers
	 * on a network joined by hand.
	 */
	protected QrInfo qrInfo = null;

	/**
	 * Gate for access-point detection. startApDetect and wifiScan do nothing while it is false,
	 * and setScanEnabledInner is the only place that changes it after construction.
	 */
	private boolean scanEnabled = false;
	/**
	 * True from a successful connect request until the link is confirmed, the connect times out,
	 * or a scan comes back without the target. While it is true, wifiScan skips startScan and
	 * ScanReceiver does not start another connect.
	 */
	private boolean connectTrying = false;
	private ScanReceiverBase wifiReceiver;

	/**
	 * Which check or chain step is running; off means idle. checkConnect and ScanReceiver only
	 * start new work from off, so a step left in another state blocks them until endCheckConnect
	 * resets it.
	 */
	private ConnectState connectState;
	/**
	 * Set by the connect-timeout message and consumed by checkConnectTimeout, which reports the
	 * timeout once and then clears the flag.
	 */
	private boolean connectTimedOut;
	/**
	 * Delay armed by startConnectTimeout. The constructor replaces non-positive values with 60000
	 * ms.
	 */
	private long connectTimeoutMs = 60000L;

	private ScanReceiver scanReceiver;
	protected Context context;
	protected OIShareApplication app;
	/**
	 * When true, a refused startScan in wifiScan goes straight to connectInner instead of waiting
	 * for scan results, and the flag is then cleared.
	 */
	private boolean scanRetryPending = false;

	/**
	 * Keeps connectManualWifi from starting a second get_caminfo probe while one is running. It is
	 * cleared when the probe ends without finding a camera, and by stopConnectInner.
	 */
	private boolean manualConnecting = false;
	/**
	 * Receiver of state events. It is never null, because setListener and releaseInner fall back
	 * to defaultListener.
	 */
	private WifiConnectManager.WifiStateListener listener;

	/**
	 * Shared no-op listener, so events can be delivered without null checks when no real listener
	 * is set.
	 */
	private static WifiConnectManager.WifiStateListener defaultListener =
			new WifiConnectManager.WifiStateListener()
			{
				@Override
				public void onConnectionFailed(int code) {}

				@Override
				public void onConnectTimeout() {}

				@Override
				public void onConnected() {}

				@Override
				public void onConnectError(String ssid, int code) {}

				@Override
				public void onWifiChanged(boolean connected) {}
			};

	/**
	 * Starts idle, with detection off and no target. timeoutMs only sets connectTimeoutMs; for
	 * example, 0 or -5 gives 60000 ms. The handler is bound to the main looper, so every scheduled
	 * scan, check and timeout runs on the main thread.
	 */
	public WifiConnect(Context context, OIShareApplication app, long timeoutMs)
	{
		AppLogger.debugIfLoggable(logTag, "WifiConnect created.");

		this.listener = defaultListener;

		this.context = context;
		this.app = app;

		this.handler = new ConnectHandler(this, Looper.getMainLooper());

		this.scanEnabled = false;

		this.qrInfo = null;
		this.wasConnected = false;
		this.connectState = ConnectState.off;

		this.connectedToCamera = false;
		this.connectTimedOut = false;
		this.connectTrying = false;

		if (0 < timeoutMs)
		{
			this.connectTimeoutMs = timeoutMs;
		}
		else
		{
			this.connectTimeoutMs = 60000L; // 60 sec.
		}
	}

	public abstract int connectCamera(QrInfo qrInfo, boolean force);

	public abstract int prepareConnect(QrInfo qrInfo);

	public abstract void onTargetSet(QrInfo qrInfo);

	public abstract void onTargetReset(QrInfo qrInfo);

	public abstract void onConnectModeChanged(boolean connected);

	public abstract boolean isWifiConnected();

	public abstract boolean isConnecting();

	public abstract void onWifiFound();

	public abstract void onWifiLost();

	public abstract void onCameraReady();

	/**
	 * Begins watching for the target AP. It needs detection enabled and a target with an SSID or a
	 * non-negative id. It then asks WifiSwitcher for a Wi-Fi state callback; when that callback
	 * fires, it registers the scan receiver and schedules the first scan 3 seconds later.
	 */
	private void startApDetect()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".startAPdetect");

		if (!scanEnabled)
		{
			AppLogger.debugIfLoggable(logTag, "startAPdetect: skipped (disable)");
			return;
		}

		if (qrInfo == null || (qrInfo.ssid == null && qrInfo.networkId < 0))
		{
			AppLogger.debugIfLoggable(logTag, "startAPdetect: skipped (qrinfo not set)");
			return;
		}

		AppLogger.debugIfLoggable(logTag, "startAPdetect");

		WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		wifiSwitcher.setWifiStateCallback(true,
				new WifiSwitcher.WifiCallback() {

					@Override
					public void onFinished() {

						// handler is null after releaseInner, so a callback arriving after release
						// does not restart detection.
						if (handler != null) {
							registerScanReceiver();
							scheduleWifiScan(3000L);
						}

						app.getWifiSwitcher().setDoneListener(null);
					}
				});
	}

	/**
	 * Stopping detection cancels the pending scan message and unregisters the scan receiver. The
	 * target, connectState and connectTrying are left unchanged.
	 */
	private void stopApDetect() {

		AppLogger.debugIfLoggable(logTag, "stopAPdetect");

		unregisterScanReceiver();
	}

	/**
	 * Passing null restores the no-op listener, so later events are still safe to deliver.
	 */
	public void setListener(WifiConnectManager.WifiStateListener listener)
	{
		this.listener = (listener == null) ? defaultListener : listener;
	}

	/**
	 * Compares the camera-AP link with the last one seen and acts on the difference. It runs only
	 * from off and marks itself checkConnect. If it starts the setConnectMode chain, that chain
	 * replaces connectState, so the final check skips endCheckConnect and the chain calls it at
	 * its end instead. Examples: link newly up → retryCount 0, then setConnectMode; link down but
	 * some Wi-Fi up → connectManualWifi probe; nothing up → endCheckConnect restarts detection.
	 */
	private void checkConnect()
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, logTag + ".checkConnect  connectState: " + connectState);
		}

		// Reentry guard: while a check or chain step is in progress, this call does nothing.
		if (connectState != ConnectState.off)
		{
			AppLogger.debugIfLoggable(logTag, "checkConnect skipped: state= " + connectState);
			return;
		}

		// currState is kept so the later comparisons can tell whether a nested call has moved
		// connectState on.
		final ConnectState currState = ConnectState.checkConnect;
		connectState = currState;

		boolean flgWifi;
		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
		flgWifi = wifiSwitcher.isConnectedToCameraAp();

		// Wifi接続状態が以前の状態から変化した場合
		if(wasConnected != flgWifi)
		{
			AppLogger.debug(logTag, "Wifi接続状態が変化しました.  flgWifi: " + flgWifi + " preFlgWifi: " + wasConnected);
			// Losing the link resets what the chain learned: the switcher's camera-AP result, the
			// connected flag, and the cached supported-version and AF-lock values.
			if(!flgWifi)
			{
				// Wifi接続が切断された場合
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "Wifi接続が切断されました。 flgWifi: " + flgWifi + " preFlgWifi: " + wasConnected);
				}

				wifiSwitcher.onCameraApResult(false);
				connectedToCamera = false;

				app.setCameraSupportVersion(null);
				app.setCameraSupportAFLock(false);
			}
			else
			{
				// Wifi接続された場合
				wifiSwitcher.cancelRestore();

				// Starting from 0 gives setConnectMode its retries, which run only while
				// retryCount is below 10 (up to 10 retries, one second apart).
				retryCount = 0;
				setConnectModeDefault();
			}

			// Stored so the next check reacts only to a further change. Listeners learn of it
			// through a main-thread post.
			wasConnected = flgWifi;
			notifyWifiState(flgWifi);
		}

		if (flgWifi)
		{
			if (AppLogger.isDebugLoggable())
			{
				AppLogger.debug(logTag, "Wifi接続済  flgWifi: " + flgWifi);
			}

			// 手動Wifi接続設定ONの場合は確認する.
			if (app.getPreferences().getBoolean("is.wifiManualConnect") && connectState == currState)
			{
				// With manual connection on, an already-linked camera is queried again on every
				// check. This happens only if the transition branch above has not already started
				// the chain on this pass, which shows as connectState still being checkConnect.
				wifiSwitcher.cancelRestore();
				retryCount = 0;
				setConnectModeDefault();
			}
		}
		else
		{
			// Not on the camera AP but on some Wi-Fi: the camera may have been joined by hand, so
			// connectManualWifi probes it over HTTP.
			boolean connectedAny = wifiSwitcher.isWifiConnectedAny();

			AppLogger.debugIfLoggable(logTag, "Wifi非接続  flgWifi: " + flgWifi + " connectedAny: " + connectedAny);

			if (connectedAny)
			{
				connectManualWifi();
			}
		}

		// The check finishes here only if nothing above started an asynchronous step. Otherwise
		// that step's callback calls endCheckConnect.
		if (connectState == currState)
		{
			endCheckConnect();
		}
	}

	/**
	 * Finishes a check or the chain. A pending timeout is reported first; a confirmed camera link
	 * stops detection; otherwise detection restarts on a background thread. connectState always
	 * ends off, so the next checkConnect can run.
	 */
	private void endCheckConnect() {
		AppLogger.debugIfLoggable(logTag, logTag + ".endCheckConnect  connectState: " + connectState + " connectedCameraAP: " + connectedToCamera);

		boolean isConnected = false;
		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		// checkConnectTimeout has already reported and cleared the pending timeout, so nothing
		// else is done in that case.
		if (checkConnectTimeout()) {
		}
		else if (connectedToCamera) {
			isConnected = true;
			wasConnected = isConnected;
			stopApDetect();
		}
		else {

			// With no SSID and no id left to look for, a timeout is reported instead of starting
			// detection. connectState is set to off first, so connectTimeout reports at once
			// through checkConnectTimeout.
			if (qrInfo.networkId < 0 && Utilities.isEmpty(qrInfo.ssid)) {
				connectState = ConnectState.off;
				connectTimeout();
			}
			else {
				// Runs off the calling thread because it polls isApChangerBusy once a second until
				// the switcher is free, and only then calls startApDetect.
				new Thread() {

					@Override
					public void run() {
						while (wifiSwitcher.isApChangerBusy()) {
							AppLogger.debugIfLoggable(logTag, "wait for WifiChanging");
							SystemClock.sleep(1000);
						}
						startApDetect();
					}

				}.start();
			}
		}

		connectState = ConnectState.off;
	}

	/**
	 * Posts onWifiChanged to the main thread, so listeners run there whichever thread the HTTP
	 * callback or check came from.
	 */
	protected void notifyWifiState(final boolean connected) {

		new Handler(Looper.getMainLooper())
				.post(new Runnable() {

					@Override
					public void run() {

						if (WifiConnect.this.listener != null) {
							WifiConnect.this.listener.onWifiChanged(connected);
						}
					}
				});
	}

	/**
	 * Sends the phone's current UTC time and UTC offset to the camera and marks the camera as
	 * activated in preferences. With no callback, it then ends the chain with connectedCamera and
	 * endCheckConnect. In onetime mode no request is sent and the chain ends at once.
	 */
	protected void setWifiActivate(final CompleteListener callback)
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, logTag + ".setWifiActivate");
		}

		final String wifiMode = app.getWifiSwitcher().getCurrentMode();
		if (null != wifiMode && wifiMode.equals("onetime"))
		{
			if (null != callback) {	callback.onComplete(0, null); }
			// Wifi接続済みのフラグを立て、接続済みの処理をする.
			connectedCamera();
			endCheckConnect();
			return;
		}

		connectState = ConnectState.setWifiActivate;

		// utctime is the current instant in UTC as eight date digits, a T and six time digits.
		// diff is the default zone's offset from the Z pattern, such as +0900 or -0500.
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		sdf.setTimeZone(calendar.getTimeZone());
		String formatted = sdf.format(calendar.getTime());

		SimpleDateFormat sdz = new SimpleDateFormat("Z", Locale.getDefault());
		String serviceUrl = null;
		String utcTimediff = sdz.format(new Date());

		String encodeUtcTime = "";
		String encodeUtcDiff = "";

		// With URL encoding on, the plus sign of the offset becomes %2B, so +0900 is sent as
		// %2B0900; without encoding it goes into the query as written. If encoding throws,
		// serviceUrl stays null.
		if(app.isURLEncode()) {

			try {

				encodeUtcTime = URLEncoder.encode(formatted, "UTF-8");
				encodeUtcDiff = URLEncoder.encode(utcTimediff, "UTF-8");

				serviceUrl = HttpClient.cameraUrl() + "/set_utctimediff.cgi?utctime=" + encodeUtcTime + "&diff=" + encodeUtcDiff;

			} catch (Exception e) {
				AppLogger.errorWithCause(logTag, "URLエンコードでエラーが起こりました。", e);
			}

		}else{

			serviceUrl = HttpClient.cameraUrl() + "/set_utctimediff.cgi?utctime=" + formatted + "&diff=" + utcTimediff;
		}
		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setWifiActivate" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setWifiActivate" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				// Any HTTP reply counts as activated, whatever its status code.
				app.getPreferences().putBoolean("is.wifiActivate", true);
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "アクティベートキーをtrueにしました。");
				}

				// With a callback, the caller takes over and the chain is not finished here.
				if (null != callback) { callback.onComplete(statusCode, body); return; }

				// Wifi接続済みのフラグを立て、接続済みの処理をする.
				connectedCamera();
				endCheckConnect();
			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setWifiActivate" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode);
				}

				AppLogger.error(logTag, "アクティベート設定でエラーが起こりました。 statusCode: " + statusCode);
				if(4002 == detailCode)
				{
					// アクティベートエラーの場合にはtrueにする
					app.getPreferences().putBoolean("is.wifiActivate", true);
				}
				// Without a callback, an error still ends the chain as connected. Only detail code
				// 4002 also marks activation as done.
				if (null != callback) {	callback.onComplete(statusCode, null); return; }

				// Wifi接続済みのフラグを立て、接続済みの処理をする.
				connectedCamera();
				endCheckConnect();
			}
		};

		// 3-second timeout, shorter than the 10 seconds used by most camera requests.
		app.getHttpClient().request(serviceUrl, listener, 3000);
	}

	/**
	 * Removes any pending scan message before posting, so at most one scan is scheduled at a time.
	 */
	private void scheduleWifiScan(long delayTime) {
		AppLogger.debugIfLoggable(logTag, logTag + ".startWifiScan delaytime=" + delayTime);

		if (handler != null) {
			handler.removeMessages(ConnectHandler.WHAT_UPDATE_WIFI_SCAN);
			handler.sendEmptyMessageDelayed(ConnectHandler.WHAT_UPDATE_WIFI_SCAN, delayTime);
		}
	}

	/**
	 * Periodic scan step. It stops when detection is off. Otherwise it starts a scan when Wi-Fi is
	 * on and no connect is pending, then reschedules itself: after 21 s when it asked for a scan,
	 * and after 3 s when Wi-Fi was off or a connect was in progress.
	 */
	private void wifiScan()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".wifiScan");

		if (!scanEnabled)
		{
			AppLogger.debugIfLoggable(logTag, "wifiScan stopped");
			stopWifiScan();
			return;
		}

		AppLogger.debugIfLoggable(logTag, "start wifi scan");
		long delay = 3000L;

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager.isWifiEnabled() && !connectTrying)
		{
			boolean scanStarted = wifiManager.startScan();
			AppLogger.debugIfLoggable(logTag, logTag + ".wifiScan startScan=" + scanStarted);
			// A refused scan with a retry pending skips waiting for results and tries to connect
			// directly, once.
			if (scanRetryPending && scanStarted == false)
			{
				connectInner();
				scanRetryPending = false;
			}

			delay = 21000L;
		}

		scheduleWifiScan(delay);
	}

	/**
	 * Asks WifiSwitcher to join the target and returns the network id, or a negative code; -1
	 * means no target was set. On success it marks connectTrying, records the AP through
	 * updateCameraAP and arms a fixed 60-second connect timeout. connectState is connectInner only
	 * for the length of this call.
	 */
	private int connectInner()
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, logTag + ".connectInner");
		}

		connectState = ConnectState.connectInner;
		int result = -1;

		if(qrInfo == null || (null == qrInfo.ssid && qrInfo.networkId < 0))
		{
			if (AppLogger.isDebugLoggable())
			{
				AppLogger.debug(logTag, "qrInfoがnullです。");
			}
		}
		else
		{
			WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
			result = wifiSwitcher.connectToCameraAp(qrInfo);
			if (result < 0) {
				AppLogger.error(logTag, "Wifi接続に失敗しました。");

				// Codes -10 and -11 are reported to the listener with the target SSID and also
				// stop detection. Other negative results leave detection running for the next
				// scan.
				if(-10 == result || -11 == result) {
					final int errorCode = result;
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {

								@Override
								public void run() {

									listener.onConnectError(qrInfo.ssid, errorCode);
								}
							});
					stopApDetect();
				}
			}
			else
			{
				connectTrying = true;
				updateCameraAP(app.getPreferences(), result);
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "Wifi接続要求しました。 wifiNetworkId: " + result);
				}

				connectTimedOut = false;
				if (null != handler)
				{
					// This timeout is fixed at 60000 ms rather than connectTimeoutMs.
					// connectedCommon removes the message once the link is confirmed or fails.
					handler.sendEmptyMessageDelayed(ConnectHandler.WHAT_CONNECTING_TIMEOUT, 60000L);
				}
			}
		}

		connectState = ConnectState.off;
		return result;
	}

	/**
	 * Starts at most one probe of a network joined by hand. retryCount 11 is already above
	 * connectOishare's retry limit of 3, so this probe is sent once, with no retries.
	 */
	private final void connectManualWifi()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".connectManualWifi");

		if (!manualConnecting)
		{
			manualConnecting = true;
			retryCount = 11;
			connectOishareDefault();
		}
	}

	private void connectOishareDefault() {

		retryCount = 11;
		connectOishare(null);
	}

	/**
	 * Handles the connect-timeout message. It flags the timeout and reports it now if idle; if a
	 * check or chain step is running, endCheckConnect reports it when that step finishes. Clearing
	 * connectTrying lets scans and ScanReceiver start a new connect.
	 */
	private void connectTimeout()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".connectTimeout");

		connectTimedOut = true;

		if (connectState == ConnectState.off)
		{
			checkConnectTimeout();
		}

		connectTrying = false;
	}

	/**
	 * Reports a pending timeout once: it posts onConnectTimeout, tells the switcher the camera AP
	 * failed, clears the flag, and returns whether anything was reported.
	 */
	private boolean checkConnectTimeout()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".checkConnectTimeout");

		if (connectTimedOut)
		{
			AppLogger.debugIfLoggable(logTag, "connect timeout");

			new Handler(Looper.getMainLooper())
					.post(new Runnable() {

						@Override
						public void run() {

							listener.onConnectTimeout();
						}
					});

			app.getWifiSwitcher().onCameraApResult(false);
			connectTimedOut = false;
			return true;
		}

		return false;
	}

	/**
	 * Main-looper handler for the timed events. what 4 runs a scan and what 3 a connect timeout.
	 * Any other what, such as the 0 used by requestCheckConnect, runs checkConnect.
	 */
	private static class ConnectHandler extends Handler
	{
		static final int WHAT_UPDATE_WIFI_SCAN = 4;
		static final int WHAT_CONNECTING_TIMEOUT = 3;

		/**
		 * Held weakly, so a queued message does not keep a released WifiConnect alive; messages
		 * that arrive after the owner is collected are dropped.
		 */
		private final WeakReference owner;

		public ConnectHandler(WifiConnect owner, Looper looper)
		{
			super(looper);
			this.owner = new WeakReference(owner);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final WifiConnect parent = (WifiConnect)owner.get();
			if (parent == null)
			{
				return;
			}

			switch (msg.what)
			{
				case WHAT_UPDATE_WIFI_SCAN:
					parent.wifiScan();
					break;

				case WHAT_CONNECTING_TIMEOUT:
					parent.connectTimeout();
					break;

				default:
					parent.checkConnect();
					break;
			}
		}
	}

	/**
	 * Only cancels the next scheduled scan. A scan already requested from WifiManager can still
	 * deliver results to a registered receiver.
	 */
	private void stopWifiScan()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".stopWifiScan");

		Handler handler = this.handler;
		if(handler == null)
		{
			return;
		}

		handler.removeMessages(ConnectHandler.WHAT_UPDATE_WIFI_SCAN);
	}

	/**
	 * Registers at most one receiver for scan-result broadcasts. If no target SSID can be
	 * resolved, nothing is registered.
	 */
	private void registerScanReceiver()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".registerScanReceiver");

		if (scanReceiver == null)
		{
			// The SSID is resolved once, at registration. A change of target takes effect only
			// after unregisterScanReceiver has dropped the old receiver.
			String targetSsid = resolveTargetSsid();
			if (targetSsid == null)
			{
				AppLogger.debugIfLoggable(logTag, "registerScanReceiver: skip (target null)");
				return;
			}

			AppLogger.debugIfLoggable(logTag, "registerScanReceiver: " + targetSsid);

			scanReceiver = new ScanReceiver(this, targetSsid);
			context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		else
		{
			AppLogger.debugIfLoggable(logTag, "registerScanReceiver: skip (already registered)");
		}
	}

	/**
	 * Finds the saved configuration for the target, matched by SSID when one is set and by network
	 * id otherwise. It re-enables and saves that configuration and returns the unquoted SSID to
	 * watch for. Without a saved match it falls back to the target SSID; it returns null when the
	 * target has only an unmatched id or no target is set.
	 */
	private String resolveTargetSsid() {

		AppLogger.debugIfLoggable(logTag, logTag + ".setupAPdetectTarget");

		String returnString = null;

		if(qrInfo != null)
		{
			WifiManager wifimgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			List<WifiConfiguration> wifiConfigList = wifimgr.getConfiguredNetworks();
			WifiConfiguration wifiConfig = null;
			String checkSSID = null;

			AppLogger.debugIfLoggable(logTag, "finding network: " + qrInfo.networkId + " : " + qrInfo.ssid);

			if( wifiConfigList != null )
			{
				for (WifiConfiguration conf: wifiConfigList) {
					AppLogger.debugIfLoggable(logTag, "conf: " + conf.networkId + " : " + conf.SSID);

					if( qrInfo.ssid != null )
					{
						// Configured SSIDs can carry surrounding quotes, so the quotes are
						// stripped before comparing with the plain target SSID.
						checkSSID = Utilities.stripSsidQuotes(conf.SSID);

						if (checkSSID.equals(qrInfo.ssid)) {
							wifiConfig = conf;
							checkSSID = qrInfo.ssid;
							break;
						}
					}
					else
					{
						if (conf.networkId == qrInfo.networkId) {
							wifiConfig = conf;
							checkSSID = Utilities.stripSsidQuotes(conf.SSID);
							break;
						}
					}
				}
			}

			if(wifiConfig != null) {
				AppLogger.debugIfLoggable(logTag, "change wifi conf: "
						+ " status: " + wifiConfig.status + " to: " + WifiConfiguration.Status.ENABLED);

				// Marks the matched network enabled so the system may join it, then persists the
				// configuration list.
				wifiConfig.status = WifiConfiguration.Status.ENABLED;
				wifimgr.updateNetwork(wifiConfig);
				wifimgr.saveConfiguration();
				returnString = checkSSID;
			}
			else if(qrInfo.ssid != null) {
				returnString = qrInfo.ssid;
			}else {
				returnString = null;
			}
		}

		return returnString;
	}

	/**
	 * Always cancels the pending scan, even when no receiver is registered, then unregisters and
	 * forgets the receiver.
	 */
	private void unregisterScanReceiver()
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".unregisterScanReceiver");

		stopWifiScan();

		if (scanReceiver != null)
		{
			context.unregisterReceiver(scanReceiver);
			scanReceiver = null;
		}
	}

	/**
	 * Probes get_caminfo on the current Wi-Fi to find a camera joined outside the app. A reply
	 * containing a caminfo element adopts the current network: its id is recorded through
	 * updateCameraAP, becomes the new id-only target, and checkConnect runs again from off. Errors
	 * retry every 2 seconds while retryCount is below 3; after that the probe ends.
	 */
	protected void connectOishare(final CompleteListener callback)
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, logTag + ".connectOishare");
		}

		HttpClient httpClient = app.getHttpClient();

		// The result of bindWifiNetwork is kept; if binding failed, it is tried again once a reply
		// arrives.
		boolean bResDefaultNetwork = app.bindWifiNetwork();

		connectState = ConnectState.connectOishare;
		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		String url = HttpClient.cameraUrl() + "/get_caminfo.cgi";
		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".connectOishare" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".connectOishare" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				if( bResDefaultNetwork == false)
				{
					AppLogger.debugIfLoggable(logTag,logTag + ".setConnectMode OK bResDefaultNetwork=" + bResDefaultNetwork);
					app.bindWifiNetwork();
				}

				// An empty reply means no camera was found. The manual flag is cleared so a later
				// check can probe again.
				if (null == body)
				{
					manualConnecting = false;
					if(null != callback) {

						callback.onComplete(statusCode, body);
					}
					else
					{
						endCheckConnect();
					}
					return;
				}

				String contentVal = new String(body);

				// Only the presence of both tags matters here; the text between them is not read.
				int sPos = contentVal.indexOf("<caminfo>");
				int ePos = contentVal.indexOf("</caminfo>");

				if(0 <= sPos && 0 <= ePos)
				{
					int wifiNetworkId = wifiSwitcher.getConnectedNetworkIdInner();

					SettingsStore prefs = app.getPreferences();
					updateCameraAP(prefs, wifiNetworkId);
					AppLogger.debug(logTag, "手動Wifi接続確認しました。 networkId: " + wifiNetworkId);
					qrInfo = new QrInfo();
					qrInfo.networkId = wifiNetworkId;

					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					// Reset to off first, because checkConnect returns at once in any other state.
					connectState = ConnectState.off;
					checkConnect();
				}
				else
				{
					manualConnecting = false;
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					endCheckConnect();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".connectOishare" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode + " mRetryCount:" + retryCount);
				}

				// Example: from retryCount 0, errors resend at 1, 2 and 3, so at most four
				// requests go out. Each retry blocks the callback thread for 2 seconds before
				// resending.
				if(3 > retryCount)
				{
					try
					{
						Thread.sleep(2000L);//リトライ間隔を空ける
					}
					catch(Exception e)
					{
						AppLogger.errorWithCause(logTag, "スリープでエラーが起こりました。", e);
					}

					++retryCount;
					connectOishare(callback);
				}
				else
				{
					manualConnecting = false;
					if(null != callback) {

						callback.onComplete(statusCode, null);
						return;
					}

					AppLogger.error(logTag, "手動Wifi接続確認でエラーが起こりました。 statusCode: " + statusCode + " retryCount: " + retryCount);
					// If another path has already returned the state to off, this late error is
					// ignored.
					if (connectState == ConnectState.off)
					{
						if (AppLogger.isDebugLoggable())
						{
							AppLogger.debug(logTag, "ステータスが停止状態なので処理をスキップします。");
						}
						return;
					}
					endCheckConnect();
				}
			}
		};

		httpClient.request(url, listener, 3000);
	}

	/**
	 * Confirms the camera link: connectedCommon cancels the connect timeout, then onConnected is
	 * posted to the main thread.
	 */
	protected void connectedCamera() {
		AppLogger.debugIfLoggable(logTag, logTag + ".connectedCamera");

		connectedToCamera = true;
		connectedCommon();

		new Handler(Looper.getMainLooper())
				.post(new Runnable() {

					@Override
					public void run() {

						listener.onConnected();
					}
				});
	}

	/**
	 * Removes the pending connect-timeout message and clears the timeout and trying flags. Both
	 * success and failure go through here.
	 */
	protected void connectedCommon() {

		AppLogger.debugIfLoggable(logTag, logTag + ".connectedCommon");

		Handler handler = this.handler;
		if (handler != null) {
			handler.removeMessages(ConnectHandler.WHAT_CONNECTING_TIMEOUT);
		}

		connectTimedOut = false;
		connectTrying = false;
	}

	protected void connectionFailedNotify() {

		AppLogger.debugIfLoggable(logTag, logTag + ".connectionFailed");

		connectionFailed(0);
	}

	/**
	 * Clears the camera link the same way a loss does, then posts onConnectionFailed with the
	 * given code.
	 */
	protected void connectionFailed(final int code) {

		AppLogger.debugIfLoggable(logTag, logTag + ".connectionFailed");

		connectedToCamera = false;
		connectedCommon();

		new Handler(Looper.getMainLooper())
				.post(new Runnable() {

					@Override
					public void run() {

						listener.onConnectionFailed(code);
					}
				});
	}

	/**
	 * Drops the camera link and the cached version and AF-lock values. Setting connectTrying keeps
	 * wifiScan from starting scans and ScanReceiver from starting a connect. That lasts until a
	 * timeout, a confirmed or failed link, stopConnectInner, or a scan without the target clears
	 * it.
	 */
	public void disconnect() {
		AppLogger.debugIfLoggable(logTag, logTag + ".disconnect");

		WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
		wifiSwitcher.onCameraApResult(false);
		connectedToCamera = false;
		connectTrying = true;

		app.setCameraSupportVersion(null);
		app.setCameraSupportAFLock(false);
	}

	private static abstract class ScanReceiverBase extends BroadcastReceiver
	{
		public abstract void onScanResult();
	}

	/**
	 * Receives scan-result broadcasts for one target SSID and starts a connect when that SSID
	 * shows up. It holds its owner weakly, like ConnectHandler, and reads the owner's connect
	 * fields directly. Registered without a handler, it is called on the main thread.
	 */
	private static class ScanReceiver extends BroadcastReceiver {

		private String targetSsid;
		private WifiManager wifiManager;
		private final WeakReference owner;

		public ScanReceiver(WifiConnect parent, String ssid)
		{
			AppLogger.debugIfLoggable(logTag, logTag + ".ScanReceiver");
			owner = new WeakReference(parent);
			targetSsid = ssid;
			wifiManager = (WifiManager) parent.context.getSystemService(Context.WIFI_SERVICE);
		}

		/**
		 * Only the first result with the target SSID is examined. If no connect is pending and no
		 * check is running, connectInner is called. When that succeeds and the supplicant already
		 * reports COMPLETED on a valid network id, checkConnect runs at once instead of waiting
		 * for a scheduled check.
		 */
		private void processScanResults()
		{
			AppLogger.debugIfLoggable(logTag, logTag + ".ScanReceiver scanResults");

			WifiConnect parent = (WifiConnect) owner.get();
			if (parent == null)
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".ScanReceiver scanResults parent == null");
				return;
			}

			List<ScanResult> list = wifiManager.getScanResults();
			if(list != null)
			{
				for (ScanResult sresult : list)
				{
					if(!sresult.SSID.equals(targetSsid))
					{
						continue;
					}

					if(!parent.connectTrying)
					{
						if (parent.connectState == ConnectState.off)
						{
							AppLogger.debugIfLoggable(logTag, String.format("scanResults targetAP detected: %s, start connect", sresult.SSID));

							int ret = parent.connectInner();
							AppLogger.debugIfLoggable(logTag, "scanResults connectInner=" + ret);

							if (0 <= ret)
							{
								int netId = -1;
								SupplicantState state = null;
								WifiInfo wifiInfo = wifiManager.getConnectionInfo();
								if (wifiInfo != null)
								{
									netId = wifiInfo.getNetworkId();
									state = wifiInfo.getSupplicantState();
								}
								if(0 <= netId && state != null && SupplicantState.COMPLETED == state )
								{
									AppLogger.debugIfLoggable(logTag, "scanResults 既に接続されているので強制的にチェック実行");
									parent.checkConnect();
									return;
								}

								AppLogger.debugIfLoggable(logTag, "scanResults まだ接続が完了していない");
							}
						}
						else
						{
							AppLogger.debugIfLoggable(logTag, String.format("targetAP detected skip (connectState: %s)", parent.connectState));
						}
					}
					else
					{
						AppLogger.debugIfLoggable(logTag, String.format("targetAP detected skip (connectTry: %s)", parent.connectTrying));
					}
					// Any match ends processing here, whether or not a connect was started.
					return;
				}

				if(parent.connectTrying)
				{
					AppLogger.debugIfLoggable(logTag, "targetAP go out");
				}

				// The target is absent from this scan, so clearing connectTrying lets its next
				// sighting start a connect.
				parent.connectTrying = false;
			}
			else
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".ScanReceiver scanResults list == null");
			}
		}

		/**
		 * Every scan-results broadcast is processed, whichever app asked for the scan.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			AppLogger.debugIfLoggable(logTag, logTag + ".ScanReceiver onReceive");

			processScanResults();
		}
	}

	/**
	 * Downloads size bytes of the camera log, from offset 0, as a multipart reply. It checks the
	 * result element in the text part and keeps the bytes of the binary part. On success it hands
	 * the bytes to saveLogData. Every failure clears the service flag and, with no callback, moves
	 * on to setCameraMode.
	 */
	protected void requestCameraLogData(final int size, final CompleteListener callback) {

		AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogData");

		HttpClient httpClient = this.app.getHttpClient();

		String url = HttpClient.cameraUrl() + "/get_partialcameralogdata.cgi";

		// Cleared before the request, so a failed or empty download cannot leave behind bytes from
		// an earlier one.
		cameraLogData = null;

		url = url + "?offset=0&size=" + size;

		HttpClientListener listener = new HttpClientListener() {

			@Override
			public String onReading(long total, long read) {

				return null;
			}

			@Override
			public void onReceive(int statusCode, Map headerList, byte[] buffer) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogData onReceive");

				String contentType = (String) headerList.get("Content-Type");

				// The boundary is everything after boundary= (9 characters) up to the end of the
				// header; for multipart/mixed; boundary=XYZ it is XYZ. Without a boundary, parse
				// is not called.
				int start_pos = contentType.indexOf("boundary=");
				int end_pos = contentType.length();
				String boundary = null;

				if(0 <= start_pos && start_pos <= end_pos)
				{
					boundary = contentType.substring(start_pos + 9, end_pos);
				}

				MultipartParser multipartParser = new MultipartParser();

				if(Utilities.isEmpty(boundary) == false)
				{
					multipartParser.parse(buffer, boundary);
				}

				int num_data = multipartParser.getPartCount();

				for(int i = 0; i < num_data; ++i)
				{
					// Part type 1 is handled as the text status part and type 16 as the log bytes;
					// any other type is ignored.
					int boundaryType = multipartParser.getPartType(i);

					//テキスト型のデータ.
					if(1 == boundaryType)
					{

						byte[] re_buffer = multipartParser.getPartData(i);

						String contentVal = new String(re_buffer);

						int sPos = contentVal.indexOf("<result>");
						int ePos = contentVal.indexOf("</result>");
						String result = null;

						if(0 <= sPos && 0 <= ePos)
						{
							result = contentVal.substring(sPos + 8,ePos);
						}

						// The text part must carry a result of success or ok. A missing or
						// different value aborts before any later part is read.
						if(Utilities.isEmpty(result) || (!result.equals("success") && !result.equals("ok")))
						{
							app.setServiceFlag(false);

							if(callback != null) {

								callback.onComplete(-1, buffer);
								return;
							}

							setCameraModeDefault();
							return;
						}
					}
					//バイナリデータ.
					else if(16 == boundaryType)
					{
						cameraLogData = multipartParser.getPartData(i);
						if(cameraLogData == null)
						{
							app.setServiceFlag(false);

							if(callback != null) {

								callback.onComplete(-1, buffer);
								return;
							}

							setCameraModeDefault();
							return;
						}
					}
				}

				// A missing or zero-length binary part is a failure, even if the text part
				// reported success.
				if(cameraLogData != null && 0 < cameraLogData.length)
				{
					if(callback != null) {

						callback.onComplete(statusCode, buffer);
						return;
					}

					saveLogDataDefault(cameraLogData);

				} else {

					app.setServiceFlag(false);

					if(callback != null) {

						callback.onComplete(-1, buffer);
						return;
					}

					setCameraModeDefault();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogData onError statusCode=" + statusCode);

				app.setServiceFlag(false);

				if(callback != null) {

					callback.onComplete(statusCode, null);
					return;
				}

				setCameraModeDefault();
			}
		};


		httpClient.request(url, listener, 10000);
	}

	/**
	 * Asks the camera to clear its log after a successful save. A status of fail resends at once
	 * until retryCount passes 3; then the file sorted last by FileNameComparator is deleted and
	 * the chain moves on. Because saveLogData resets retryCount to 0, this allows four fail
	 * replies in all: counts 1, 2 and 3 resend, and 4 gives up.
	 */
	protected void clearCameraLogData(final CompleteListener callback) {

		AppLogger.debugIfLoggable(logTag, logTag + ".clearCameraLogData");

		HttpClient httpClient = this.app.getHttpClient();

		String url = HttpClient.cameraUrl() + "/clear_cameralogdata.cgi";

		HttpClientListener listener = new HttpClientListener() {

			@Override
			public String onReading(long total, long read) {

				return null;
			}

			@Override
			public void onReceive(int statusCode, Map headerList, byte[] buffer) {

				AppLogger.debugIfLoggable(logTag, logTag + ".clearCameraLogData onReceive");

				if(buffer != null) {

					String contentVal = new String(buffer);

					String status = null;
					int st = 8;
					// 8 is the length of <status>, so the substring is the text between the tags;
					// <status>fail</status> gives fail.
					int sPos = contentVal.indexOf("<status>");
					int ePos = contentVal.indexOf("</status>");

					if(0 <= sPos && 0 <= ePos)
					{
						status = contentVal.substring(sPos + st ,ePos);
					}

					if(!Utilities.isEmpty(status)) {
						if (status.equals("fail")) {

							++retryCount;
							if (3 < retryCount) {
								String dir = app.getCamLogDir();

								String[] files = new File(dir).list();
								Arrays.sort(files, new OIShareApplication.FileNameComparator(dir));
								File lastFile = new File(dir + "/" + files[files.length - 1]);
								if (lastFile.exists()) {
									lastFile.delete();
								}

								app.setServiceFlag(false);
								// 10 is the value the connect-mode and camera-info steps treat as
								// no retries left.
								retryCount = 10;

								if (callback != null) {
									callback.onComplete(statusCode, buffer);
									return;
								}

								setCameraModeDefault();
							} else {
								clearCameraLogData(callback);
							}
							return;
						}
					}
				}

				app.setServiceFlag(false);
				retryCount = 10;

				setCameraModeDefault();
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode) {

				AppLogger.debugIfLoggable(logTag, logTag + ".clearCameraLogData onError statusCode=" + statusCode);

				//取得時のリクエストのうち最新のファイルを削除
				String dir = app.getCamLogDir();

				String[] files = new File(dir).list();
				Arrays.sort(files, new OIShareApplication.FileNameComparator(dir));
				File lastFile = new File(dir + "/" + files[files.length - 1]);
				if(lastFile.exists()) {
					lastFile.delete();
				}

				app.setServiceFlag(false);

				if(callback != null) {

					callback.onComplete(statusCode, null);
					return;
				}

				setCameraModeDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}

	/**
	 * Writes the downloaded log to the log directory, behind a header built by CameraLog. It also
	 * records the fetch time per SSID and trims the directory. On success it resets retryCount and
	 * clears the camera log. makeCamHeader reports asynchronously: status 0 means the header is
	 * ready, and any other status fails the save.
	 */
	protected void saveLogData(final byte[] data, final CompleteListener callback) {

		AppLogger.debugIfLoggable(logTag, logTag + ".saveLogData");

		if(data != null && 0 < data.length) {

			final CameraLog cameraLog = new CameraLog(context, "product");
			cameraLog.makeCamHeader(new CameraLog.CameraLogListener() {

				@Override
				public void onComplete(int statusCode, byte[] header) {

					boolean errResult = false;

					if(statusCode == 0) {

						String baseFileName = "";

						// The header's time is used both for the per-SSID record and for the file
						// name.
						long time = cameraLog.getHeaderTime();

						String ssid = app.getWifiSwitcher().getConnectedSsid();

						AppLogger.debugIfLoggable(logTag, logTag + ".saveLogData" + " ssid=" + ssid);

						SettingsStore prefs = app.getPreferences();

						Map<String, String> getCameraLogTimeList = new HashMap<String, String>();

						prefs.loadMap("GetCameraLogTime", getCameraLogTimeList);

						if(ssid != null && !ssid.isEmpty()) {

							getCameraLogTimeList.put(ssid, String.valueOf(time));

							// At most 20 SSIDs are kept. When a new one makes 21, the entry whose
							// time value is smallest when compared as strings is removed.
							// getCameraLogPre reads this same map for its once-a-day limit.
							if(20 < getCameraLogTimeList.size()) {

								List<Entry<String,String>> entries = new ArrayList<Entry<String,String>>(getCameraLogTimeList.entrySet());

								Collections.sort(entries, new Comparator<Entry<String,String>>() {

									public int compare(Entry<String,String> entry1, Entry<String,String> entry2) {
										return entry1.getValue().compareTo(entry2.getValue());
									}
								});

								getCameraLogTimeList.remove(entries.get(0).getKey());
							}

							//保存
							prefs.saveMap("GetCameraLogTime", getCameraLogTimeList);
						}

						// The file name is a UTC timestamp to the millisecond, then _model with
						// commas turned into underscores and spaces removed, then _OIS, then
						// _deviceId if one is stored. Example: model AB 1,X with device id d7
						// gives <timestamp>_AB1_X_OIS_d7.
						SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US);
						dataFormat.setTimeZone(TimeZone.getTimeZone("gmt"));

						Date date = new Date(time);
						StringBuilder fileName = new StringBuilder();
						fileName.append(dataFormat.format(date));

						CameraInfo camInfo = app.getCameraSession();

						String modelName = "";
						if(camInfo != null)
						{
							String model = camInfo.getModel();
							if(!Utilities.isEmpty(model))
							{
								model = model.replace(",","_");
								model = model.replace(" ","");
								modelName = "_" + model;
							}
						}

						fileName.append(modelName);

						String classTag = CameraLog.class.getSimpleName();
						SharedPreferences sharedPrefs = context.getSharedPreferences(classTag, Context.MODE_PRIVATE);
						// The device id comes from CameraLog's own shared preferences, under the
						// class simple name plus .DeviceId. Without one, the name has no device
						// part.
						String deviceId = sharedPrefs.getString(classTag + ".DeviceId", null);
						String deviceName = "";
						if(!Utilities.isEmpty(deviceId)) {
							deviceName = "_" + deviceId;
						}

						fileName.append("_OIS");
						fileName.append(deviceName);

						baseFileName = fileName.toString();

						String dir = app.getCamLogDir();
						String path = dir + "/" + baseFileName;

						FileOutputStream outStream = null;

						try {

							// Header bytes are written first, then the log bytes. A failed open or
							// write marks the save failed, and the stream is closed either way.
							outStream = new FileOutputStream(path);

							outStream.write(header);

							outStream.write(data);

							outStream.flush();

						} catch (FileNotFoundException e) {

							e.printStackTrace();

							errResult = true;

						} catch (IOException e) {

							e.printStackTrace();

							errResult = true;

						} finally {

							if(outStream != null) {

								try {

									outStream.close();
									outStream = null;

								} catch (IOException e) {

									e.printStackTrace();
								}
							}
						}

						if (!errResult) {

							//取得したログは最新100件のみ保持
							String saveDir = app.getCamLogDir();
							String[] files= new File(saveDir).list();

							AppLogger.debugIfLoggable(logTag, logTag + ".saveLogData" + " files=" + files.length);

							// Only one file is removed per save: the first in FileNameComparator
							// order. A directory holding 102 files after this write therefore
							// shrinks to 101.
							if(100 < files.length)
							{
								Arrays.sort(files, new OIShareApplication.FileNameComparator(saveDir));

								String deleteFile = saveDir + "/" + files[0];
								File lastFile = new File(deleteFile);
								if(lastFile.exists())
								{
									lastFile.delete();
								}
							}
						}
					} else {

						errResult = true;
					}

					if (errResult) {

						app.setServiceFlag(false);

						if (callback != null) {

							callback.onComplete(-1, null);
							return;
						}

						setCameraModeDefault();
					}
					else
					{
						// 0 starts the fail-retry count used by clearCameraLogData.
						retryCount = 0;
						if(callback != null) {

							callback.onComplete(statusCode, null);
							return;
						}

						clearCameraLogDataDefault();
					}
				}
			});


		} else {

			// No data to save, so the log step ends and the chain moves to setCameraMode.
			app.setServiceFlag(false);

			if(callback != null) {

				callback.onComplete(-1, null);
				return;
			}

			setCameraModeDefault();
		}
	}

	/**
	 * Reads the camera log size from get_cameraloginfo. A positive size goes on to the download. A
	 * zero size, a missing size element or an empty reply ends the log step and moves to
	 * setCameraMode.
	 */
	protected void getCameraLogInfo(final CompleteListener callback) {

		AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogInfo");

		HttpClient httpClient = this.app.getHttpClient();

		String url = HttpClient.cameraUrl() + "/get_cameraloginfo.cgi";

		cameraLogSize = 0;

		HttpClientListener listener = new HttpClientListener() {

			@Override
			public String onReading(long total, long read) {

				return null;
			}

			@Override
			public void onReceive(int statusCode, Map headerList, byte[] buffer) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogInfo onReceive");

				if(buffer != null && 0 < buffer.length) {

					String contentVal = new String(buffer);

					String strSize = null;
					int st = 6;
					int sPos = contentVal.indexOf("<size>");
					int ePos = contentVal.indexOf("</size>");

					if(0 <= sPos && 0 < ePos)
					{
						// 6 is the length of <size>, so <size>2048</size> gives 2048.
						strSize = contentVal.substring(sPos + st, ePos);
						cameraLogSize = Integer.valueOf(strSize);
					}

					if(0 < cameraLogSize) {

						if(callback != null) {

							callback.onComplete(statusCode, buffer);
							return;
						}

						requestCameraLogDataDefault(cameraLogSize);

					} else {

						app.setServiceFlag(false);

						if(callback != null) {

							callback.onComplete(-1, buffer);
							return;
						}

						setCameraModeDefault();
					}

				} else {

					app.setServiceFlag(false);

					if(callback != null) {

						callback.onComplete(statusCode, buffer);
						return;
					}

					setCameraModeDefault();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogInfo onError statusCode=" + statusCode);

				app.setServiceFlag(false);

				if(callback != null) {

					callback.onComplete(statusCode, null);
					return;
				}

				setCameraModeDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}

	/**
	 * Decides whether to collect the camera log; if so, it switches the camera into cameralog mode
	 * and continues to getCameraLogInfo. The service flag marks a collection in progress: if it is
	 * already set, collection is skipped. Otherwise it is set here, and every exit below clears it
	 * again before going on to setCameraMode. Collection needs automatic time zone on, the
	 * Asia/Tokyo zone, a Japanese country and language, the sendSituation2 setting, private but
	 * not play-only Wi-Fi, the log CGIs and cameralog mode, a known SSID, and at least a day since
	 * that SSID's last fetch.
	 */
	protected void getCameraLogPre(final CompleteListener callback) {

		AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre");

		if(app.isServiceFlag())
		{
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;
		}
		app.setServiceFlag(true);

		connectState = ConnectState.getCameraLog;

		HttpClient httpClient = app.getHttpClient();

		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		CgiResponseParser cmdList = app.getCameraConfig();
		if(cmdList == null)
		{
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre null == cmdList");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(-1, null);
				return;
			}

			setCameraModeDefault();
			return;
		}

		// Skips report status 0 to a callback; only the missing command list and HTTP errors
		// report other codes.
		if ( Settings.Global.getInt(app.getContentResolver(),
				Settings.Global.AUTO_TIME_ZONE, 0)  != 1) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 端末のタイムゾーン自動設定がONではない");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;
		}

		TimeZone tmz = TimeZone.getDefault();
		if (!tmz.getID().equals("Asia/Tokyo")) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 端末の現在位置が日本以外");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;

		}

		Locale loc = Locale.getDefault();
		if(!loc.getCountry().equals(Locale.JAPAN.getCountry())) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 設定地域が日本以外");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;

		}

		if(!Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 日本語以外");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;

		}

		if(!app.getPreferences().getSettingBoolean("settings.is.sendSituation2")) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 自動送信OFF");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;

		}

		boolean flgWifiPrivate = wifiSwitcher.isWifiPrivateEnabled();
		boolean flgWifiPlayOnlyPrivate = wifiSwitcher.isWifiPlayOnlyPrivateEnabled();
		if(!flgWifiPrivate || flgWifiPlayOnlyPrivate) {
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre プライベート接続以外");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;

		}

		// All four capabilities must appear in the camera's command list. The empty branch is the
		// pass case.
		if(cmdList.hasCgi("get_cameraloginfo")
				&& cmdList.hasCgi("get_partialcameralogdata")
				&& cmdList.hasCgi("clear_cameralogdata")
				&& cmdList.hasCgiParam("switch_cammode", "cameralog")) {

		}
		else
		{
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre カメラログ非サポート");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;
		}

		SettingsStore prefs = app.getPreferences();

		Map<String, String> getCameraLogTimeList = new HashMap<String, String>();

		prefs.loadMap("GetCameraLogTime", getCameraLogTimeList);

		String ssid = wifiSwitcher.getConnectedSsid();

		AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre" + " ssid=" + ssid);

		if(Utilities.isEmpty(ssid))
		{
			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre null == ssid");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;
		}

		long lastTime = 0;

		if(getCameraLogTimeList.containsKey(ssid)) {

			String timeValue = getCameraLogTimeList.get(ssid);

			if(!Utilities.isEmpty(timeValue)) {

				lastTime = Long.valueOf(timeValue);
			}
		}

		// 86,400,000 ms. Example: a fetch 3 hours ago gives 10,800,000, which is below DAY_MS, so
		// collection is skipped. A missing or zero record never blocks.
		final long DAY_MS = 1000 * 60 * 60 * 24;
		long currentTime = System.currentTimeMillis();

		if(0 < lastTime && DAY_MS > (currentTime - lastTime)) {

			AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre 前回取得から1日経っていない");
			app.setServiceFlag(false);
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			setCameraModeDefault();
			return;
		}

		String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=cameralog";

		HttpClientListener listener = new HttpClientListener() {

			@Override
			public String onReading(long total, long read) {

				return null;
			}

			@Override
			public void onReceive(int statusCode, Map headerList, byte[] buffer) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre onReceive");

				if(callback != null) {

					callback.onComplete(statusCode, buffer);
					return;
				}

				// Any HTTP reply, whatever its status, continues to the size query.
				getCameraLogInfoDefault();
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode) {

				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraLogPre onError statusCode=" + statusCode);

				app.setServiceFlag(false);

				if(callback != null) {

					callback.onComplete(statusCode, null);
					return;
				}

				setCameraModeDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}

	/**
	 * Reads the camera's firmware version XML and records, per hardware code, the version key of
	 * the latest firmware in preferences. A version without a numeric part is not recorded.
	 * Without a callback, every outcome continues to resetCameraMode.
	 */
	protected void getCameraVersion(final CompleteListener callback) {

		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, "WifiConnect.getCameraVersion");
		}

		String url = HttpClient.cameraUrl() + "/fwup_getversions.cgi";

		HttpClientListener fwXmlUrlListener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.getCameraVersion#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.getCameraVersion#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				if (null == body)
				{
					if (AppLogger.isDebugLoggable())
					{
						AppLogger.debug(logTag, "WifiConnect.getCameraVersionfw情報なし");
					}

					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					resetCameraModeDefault();

					return;
				}

				// XML解析
				FirmwareManager fwManager = FirmwareManager.getInstance(app);
				if(!fwManager.parseProductIdXml(body))
				{
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					resetCameraModeDefault();

					return;
				}

				// 最新ファームウェア情報
				FirmwareManager.FirmwareInfo latestFwInfo = fwManager.getLatestFirmware();
				String hardCode = latestFwInfo.getHardCode();
				String versionInfo = latestFwInfo.getVersion();

				if(latestFwInfo.hasNumericVersion() == false)
				{
					if (AppLogger.isDebugLoggable())
					{
						AppLogger.debug(logTag, "WifiConnect.getCameraVersion" + " デイリーファームのため更新しない versionInfo : "
								+ latestFwInfo.getHardwareVersionKey());
					}

					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					resetCameraModeDefault();

					return;
				}

				SettingsStore prefs = app.getPreferences();

				Map<String, String> fwUrlMap = new HashMap();

				prefs.loadMap("map.ConnectedCameraFirmwareVersion", fwUrlMap);

				String savedVersionInfo = fwUrlMap.get(hardCode);

				if(savedVersionInfo != null)
				{
					// Both numbers drop their first four characters before parsing. A stored
					// K-00001234 gives 1234, and a new version 99991200 gives 1200; since 1200 <
					// 1234, the stored key is replaced.
					int savedFwBuildDate = Integer.parseInt(savedVersionInfo.split("-")[1].substring(4));
					int fwBuildDate = Integer.parseInt(versionInfo.substring(4));

					if(fwBuildDate < savedFwBuildDate)
					{
						fwUrlMap.put(hardCode, latestFwInfo.getHardwareVersionKey());
					}
				}
				else
				{
					fwUrlMap.put(hardCode, latestFwInfo.getHardwareVersionKey());
				}

				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.getCameraVersion" + " バージョン情報更新" + " savedVersionInfo : " + savedVersionInfo + " versionInfo : "
							+ latestFwInfo.getHardwareVersionKey());
				}


				prefs.saveMap("map.ConnectedCameraFirmwareVersion", fwUrlMap);

				if(null != callback) {

					callback.onComplete(statusCode, body);
					return;
				}

				resetCameraModeDefault();

			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.getCameraVersion#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode);
				}
				AppLogger.error(logTag, "最新ファームウェア情報の取得でエラーが起こりました。 statusCode: " + statusCode);
				if(null != callback) {

					callback.onComplete(statusCode, null);
					return;
				}

				resetCameraModeDefault();
			}
		};


		HttpClient httpClient = app.getHttpClient();
		httpClient.request(url, fwXmlUrlListener, 10000);
	}

	/**
	 * Decides whether to check firmware. It needs fwup_updatemode and fwup_update in the command
	 * list and a mode other than playmodeonly_private, then switches the camera to maintenance
	 * mode. A 200 reply goes to getCameraVersion; any other reply, an error or a skipped check
	 * goes to getCameraLogPre.
	 */
	protected void getCameraVersionPre(final CompleteListener callback) {

		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, "WifiConnect.getCameraVersionPre");
		}

		CgiResponseParser cmdList = app.getCameraConfig();
		if(cmdList == null || !cmdList.hasCgi("fwup_updatemode") || !cmdList.hasCgi("fwup_update")) {

			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			getCameraLogPreDefault();
			return;

		}

		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
		String wifiMode = wifiSwitcher.getCurrentMode();
		if(wifiMode != null && wifiMode.equals("playmodeonly_private")) {
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			getCameraLogPreDefault();
			return;
		}

		HttpClient httpClient= app.getHttpClient();

		String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=maintenance";

		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map headerList, byte[] buffer)
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraVersionPre onReceive");

				if(callback != null) {

					callback.onComplete(statusCode, buffer);
					return;
				}


				// Only a 200 reply leads to the firmware query.
				if(statusCode == 200) {

					getCameraVersionDefault();

				} else {

					getCameraLogPreDefault();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode)
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".getCameraVersionPre onError statusCode=" + statusCode);

				app.setServiceFlag(false);

				if(callback != null) {

					callback.onComplete(statusCode, null);
					return;
				}

				getCameraLogPreDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}


	/**
	 * Puts the camera back in play mode after the firmware check. Whatever the outcome, it then
	 * continues to getCameraLogPre. In onetime mode the request is skipped.
	 */
	public void resetCameraMode(final CompleteListener callback)
	{
		HttpClient httpClient = app.getHttpClient();

		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
		if(wifiSwitcher.isWifiOnetimeEnabled())
		{
			if(callback != null) {

				callback.onComplete(0, null);
				return;
			}

			getCameraLogPreDefault();
			return;
		}

		String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play";

		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.resetCameraMode" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.resetCameraMode" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				if(null != callback) {

					callback.onComplete(statusCode, body);
					return;
				}

				getCameraLogPreDefault();
			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.resetCameraMode" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode);
				}
				AppLogger.error(logTag, "カメラモード設定設定でエラーが起こりました。 statusCode: " + statusCode);
				if(null != callback) {

					callback.onComplete(statusCode, null);
					return;
				}

				getCameraLogPreDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}


	/**
	 * Records the camera AP that was joined. The net id is passed to WifiSwitcher first. The id
	 * and credentials are saved only outside onetime mode, for an SSID containing -P-; when a
	 * target is set, its mode must also be known and not O, and the SSID must not contain -O-.
	 * Example: CAM-P-1 with mode P is kept, while CAM-O-1, mode O or an unknown mode is not. Any
	 * exception clears the stored camera connection.
	 */
	protected void updateCameraAP(SettingsStore prefs, int wifiNetworkId)
	{
		AppLogger.debugIfLoggable(logTag, logTag + ".updateCameraAP");

		try
		{
			app.getWifiSwitcher().setCurrentNetId(wifiNetworkId);
			final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

			boolean flgOnetime = wifiSwitcher.isWifiOnetimeEnabled();

			String ssid = wifiSwitcher.getConnectedSsid();

			AppLogger.debugIfLoggable(logTag, logTag + ".updateCameraAP " + "ssid=" + ssid + " mQrInfo.mode=" + (qrInfo != null ? qrInfo.mode : null));
			if(ssid == null)
			{
				return;
			}

			boolean invalidSsid = false;
			if(flgOnetime || (qrInfo != null && ssid != null && (qrInfo.mode == null || qrInfo.mode.equals("O") || ssid.contains("-O-"))))
			{
				invalidSsid = true;
			}

			if(invalidSsid)
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".updateCameraAP " + "ワンタイム、モード不明時は覚えない");
			}
			else if(ssid.contains(WifiConnect.CAMERA_SSID_PLAYMODE_PREFIX))
			{
				// Credentials are saved only for a target with an SSID and either a password or
				// manual connection turned on.
				if(qrInfo != null && qrInfo.ssid != null && (qrInfo.password != null || prefs.getBoolean("is.wifiManualConnect")))
				{
					prefs.putString("str.wifi.camera.ssid", qrInfo.ssid);
					prefs.putString("str.wifi.camera.password", qrInfo.password);
					prefs.putInt("str.wifi.Security.Type", qrInfo.securityType);
				}
				//ペアリングカメラのSSIDのみ更新.
				String pairingCameraSsid = prefs.getString("str.PairingCameraSsid");
				// Without a paired camera SSID, the net id is saved as the stored default; with
				// one, only the switcher's current id is set.
				if(Utilities.isEmpty(pairingCameraSsid))
				{
					prefs.putInt("num.wifiNetId", wifiNetworkId);
					AppLogger.debugIfLoggable(logTag, "register KEY_NUM_WIFI_NET_ID: " + wifiNetworkId);
				}else{
					app.getWifiSwitcher().setCurrentNetId(wifiNetworkId);
				}

			}
			else
			{
				AppLogger.debugIfLoggable(logTag, logTag + ".updateCameraAP " + "不明なSSIDは覚えない ssid=" + ssid);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
			prefs.clearCameraConnection();
		}
	}

	/**
	 * Matched anywhere in the SSID with contains, not only at its start.
	 */
	private static final String CAMERA_SSID_PLAYMODE_PREFIX = "-P-";

	/**
	 * Fetches the camera's command list. When the reply contains a version element, the whole
	 * reply is applied through Utilities.applyCameraCommands. Any reply or error then continues to
	 * getCameraVersionPre.
	 */
	protected void setRemoconVersion(final CompleteListener callback)
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, "WifiConnect.setRemoconVersion");
		}

		final HttpClient httpClient = app.getHttpClient();

		connectState = ConnectState.setRemoconVersion;

		String url = HttpClient.cameraUrl() + "/get_commandlist.cgi";
		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setRemoconVersion" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setRemoconVersion" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				if (null == body)
				{
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					getCameraVersionPreDefault();
					return;
				}

				// リモコンバージョン
				String contentVal = new String(body);

				int sPos = contentVal.indexOf("<version>");
				int ePos = contentVal.indexOf("</version>");

				if(0 <= sPos && 0 <= ePos)
				{
					Utilities.applyCameraCommands(app, contentVal);

					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					getCameraVersionPreDefault();
				}
				else
				{
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					getCameraVersionPreDefault();
				}
			}

			@Override
			public void onError(int statusCode, Throwable error, int venderCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setRemoconVersion" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + venderCode);
				}
				AppLogger.error(logTag, "リモコンバージョンの取得でエラーが起こりました。 statusCode: " + statusCode);
				if(null != callback) {

					callback.onComplete(statusCode, null);
					return;
				}

				getCameraVersionPreDefault();
			}
		};

		httpClient.request(url, listener, 10000);
	}

	/**
	 * Puts the camera in play mode as the last step before time activation. The service flag is
	 * cleared first, whichever path led here. After the reply, the AutoTimeSetting setting decides
	 * between sending the time through setWifiActivate and marking activation done directly. An
	 * error ends the chain through endCheckConnect without connectedCamera. In onetime mode the
	 * request is skipped and the chain ends as connected.
	 */
	protected void setCameraMode(final CompleteListener callback)
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, "WifiConnect.setCameraMode");
		}

		// HTTPクライアントを取得
		final HttpClient httpClient = app.getHttpClient();

		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();
		app.setServiceFlag(false);

		connectState = ConnectState.setCameraMode;

		boolean bResDefaultNetwork = app.bindWifiNetwork();

		if(wifiSwitcher.isWifiOnetimeEnabled())
		{
			if(null != callback) {

				callback.onComplete(0, null);
				return;
			}

			connectedCamera();
			endCheckConnect();
			return;

		}

		String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=play";
		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setCameraMode" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setCameraMode" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				if( bResDefaultNetwork == false)
				{
					AppLogger.debugIfLoggable(logTag,logTag + ".setCameraMode OK bResDefaultNetwork=" + bResDefaultNetwork);
					app.bindWifiNetwork();
				}

				SettingsStore prefs = app.getPreferences();
				boolean beActivated = prefs.getSettingBoolean("settings.is.AutoTimeSetting");
				if(beActivated)
				{
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					setWifiActivateDefault();

				}
				else
				{
					app.getPreferences().putBoolean("is.wifiActivate", true);
					if (AppLogger.isDebugLoggable())
					{
						AppLogger.debug(logTag, "アクティベートキーをtrueにしました。");
					}

					if(null != callback) {

						callback.onComplete(0, null);
						return;
					}

					// Wifi接続済みのフラグを立て、接続済みの処理をする.
					connectedCamera();
					endCheckConnect();
				}

			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, "WifiConnect.setCameraMode" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode);
				}
				AppLogger.error(logTag, "カメラモード設定設定でエラーが起こりました。 statusCode: " + statusCode);
				if(null != callback) {

					callback.onComplete(statusCode, null);
					return;
				}

				endCheckConnect();
			}
		};

		httpClient.request(url, listener, 10000);
	}

	/**
	 * Reads camera info, starts the app's camera session from the reply and names the switcher's
	 * camera after the session's model, then continues to setRemoconVersion. Errors retry once a
	 * second while retryCount is below 10. An empty reply or used-up retries end the chain through
	 * endCheckConnect.
	 */
	protected void setCameraInfo(final CompleteListener callback)
	{
		if (AppLogger.isDebugLoggable())
		{
			AppLogger.debug(logTag, logTag + ".setCameraInfo");
		}

		connectState = ConnectState.setCameraInfo;
		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		String url = HttpClient.cameraUrl() + "/get_caminfo.cgi";
		HttpClientListener listener = new HttpClientListener()
		{
			@Override
			public String onReading(long total, long read)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setCameraInfo" + "#HttpClientListener.onReading");
				}
				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setCameraInfo" + "#HttpClientListener.onReceive statusCode: " + statusCode);
				}

				// Any reply sets the retry budget to used up, so a later error in this step does
				// not retry.
				retryCount = 10;

				if (null == body)
				{
					if(null != callback) {

						callback.onComplete(statusCode, body);
						return;
					}

					endCheckConnect();
					return;
				}

				// カメラ名抽出
				String contentVal = new String(body);

				// The whole reply text is passed to initCameraSession. The camera name is set only
				// if a session results.
				app.initCameraSession(contentVal);

				// カメラ名セット
				CameraInfo camInfo = app.getCameraSession();
				if(camInfo != null)
				{
					String modelName = camInfo.getModel();
					wifiSwitcher.setCameraName(modelName);
					if (AppLogger.isDebugLoggable())
					{
						AppLogger.debug(logTag, "カメラ名設定をしました。 modelName: " + modelName);
					}
				}

				if(null != callback) {

					callback.onComplete(statusCode, body);
					return;
				}

				setRemoconVersionDefault();
			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode)
			{
				if (AppLogger.isDebugLoggable())
				{
					AppLogger.debug(logTag, logTag + ".setCameraInfo" + "#HttpClientListener.onError statusCode: " + statusCode + " venderCode: " + detailCode);
				}
				AppLogger.error(logTag, "カメラ名の設定でエラーが起こりました。 statusCode: " + statusCode + " retryCount: " + retryCount);

				if(null != callback) {

					callback.onComplete(statusCode, null);
					return;
				}

				if(retryCount < 10)
				{
					// 1sec待機する.
					try
					{
						Thread.sleep(1000L);
					}
					catch(Exception e)
					{
						AppLogger.errorWithCause(logTag, "スリープでエラーが起こりました。", e);
					}

					++retryCount;
					setCameraInfoDefault();
					return;
				}

				endCheckConnect();
			}
		};

		app.getHttpClient().request(url, listener, 10000);
	}

	/**
	 * First chain step after a new link. It reads the camera's connect mode, stores it on the
	 * switcher and on the target, records the AP, and continues to setCameraInfo. Starting from
	 * the retryCount of 0 that checkConnect sets, errors retry once a second up to 10 times. An
	 * empty reply or used-up retries end the chain through endCheckConnect.
	 */
	protected void setConnectMode(final CompleteListener callback) {
		if (AppLogger.isDebugLoggable()) {
			AppLogger.debug(logTag, logTag + ".setConnectMode");
		}
		boolean bResDefaultNetwork = app.bindWifiNetwork();
		connectState = ConnectState.setConnectMode;

		final WifiSwitcher wifiSwitcher = app.getWifiSwitcher();

		String url = HttpClient.cameraUrl() + "/get_connectmode.cgi";
		HttpClientListener listener = new HttpClientListener() {

			@Override
			public String onReading(long total, long read) {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(logTag, new StringBuilder(logTag).append(".setConnectMode").append("#HttpClientListener.onReading").toString());
				}

				return null;
			}

			@Override
			public void onReceive(int statusCode, Map resHeaders, byte[] body) {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(logTag, new StringBuilder(logTag).append(".setConnectMode").append("#HttpClientListener.onReceive statusCode: ").append(statusCode).toString());
				}
				if (!bResDefaultNetwork) {
					AppLogger.debugIfLoggable(logTag, (new StringBuilder()).append(logTag).append(".setConnectMode OK bResDefaultNetwork=").append(bResDefaultNetwork).toString());
					app.bindWifiNetwork();
				}
				retryCount = 10;
				if (null == body) {
					if (null != callback) {
						callback.onComplete(statusCode, body);
					} else {
						endCheckConnect();
					}
					return;
				} else {
					String contentVal = new String(body);
					SettingsStore prefs;
					String connectmode;
					AppLogger.debugIfLoggable(logTag, (new StringBuilder()).append(logTag).append(".setConnectMode contentVal=").append(contentVal).toString());
					connectmode = null;
					// 13 is the length of <connectmode>, so <connectmode>P</connectmode> gives P
					// and an empty element gives null.
					int st = 13;
					int sPos = contentVal.indexOf("<connectmode>");
					int ePos = contentVal.indexOf("</connectmode>");
					if (0 <= sPos && 0 <= ePos)
						connectmode = contentVal.substring(sPos + st, ePos);
					if (null != connectmode && connectmode.isEmpty())
						connectmode = null;
					AppLogger.debugIfLoggable(logTag, (new StringBuilder()).append(logTag).append(".setConnectMode connectmode=").append(connectmode).toString());
					// Stored before updateCameraAP, which reads qrInfo.mode to decide whether the
					// AP is remembered.
					wifiSwitcher.setConnectMode(connectmode);
					if (qrInfo != null)
						qrInfo.mode = connectmode;
					if (AppLogger.isDebugLoggable()) {
						AppLogger.debug(logTag, (new StringBuilder()).append("接続モード設定をしました。").append(" mode: ").append(connectmode).toString());
					}
					int networkId = wifiSwitcher.getConnectedNetworkIdInner();
					prefs = app.getPreferences();
					updateCameraAP(prefs, networkId);
					if (callback != null) {
						callback.onComplete(statusCode, body);
						return;
					}
				}
				setCameraInfoDefault();
			}

			@Override
			public void onError(int statusCode, Throwable error, int detailCode) {
				if (AppLogger.isDebugLoggable()) {
					AppLogger.debug(logTag, (new StringBuilder()).append(logTag).append(".setConnectMode").append("#HttpClientListener.onError statusCode: ").append(statusCode).append(" venderCode: ").append(detailCode).toString());
				}
				AppLogger.error(logTag, (new StringBuilder()).append("接続モードの設定でエラーが起こりました。").append(" statusCode: ").append(statusCode).append(" retryCount: ").append(retryCount).toString());
				if (callback != null) {
					callback.onComplete(statusCode, null);
					return;
				}
				if (retryCount < 10) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
						AppLogger.errorWithCause(logTag, "スリープでエラーが起こりました。", e);
					}
					retryCount = retryCount + 1;
					setConnectModeDefault();
				} else {
					endCheckConnect();
				}
			}
		};
		app.getHttpClient().request(url, listener, 3000);
	}

	/**
	 * Step names for connectState; only off means idle.
	 */
	private enum ConnectState {
		off, checkConnect, connectOishare, connectInner, setConnectMode,
		setCameraInfo, setRemoconVersion, setCameraMode, setWifiActivate,
		getCameraLog;
	}


	//リスナ繋ぎ込み----------------------------------------------------------------
	//どこからも初引数、引数ナシの関数はここから呼ぶ

	private void getCameraVersionPreDefault()
	{
		// Each ...Default helper runs its step with a null callback, so the step continues the
		// chain itself instead of handing its result to a caller.
		getCameraVersionPre(null);
	}

	private void getCameraVersionDefault() {
		getCameraVersion(null);

	}

	private void setCameraModeDefault() {
		setCameraMode(null);

	}

	private void resetCameraModeDefault() {
		resetCameraMode(null);
	}

	private void getCameraLogInfoDefault() {
		getCameraLogInfo(null);
	}

	private void getCameraLogPreDefault() {
		getCameraLogPre(null);
	}

	private void saveLogDataDefault(byte[] data) {
		saveLogData(data, null);

	}
	private void clearCameraLogDataDefault() {
		clearCameraLogData(null);

	}
	private void requestCameraLogDataDefault(int size) {
		requestCameraLogData(size, null);

	}
	/**
	 * Size from the last get_cameraloginfo reply; reset to 0 before each query.
	 */
	protected int cameraLogSize = 0;
	/**
	 * Bytes from the last log download, or null when none arrived.
	 */
	protected byte[] cameraLogData = null;

	private void setCameraInfoDefault() {
		setCameraInfo(null);
	}

	private void setConnectModeDefault() {
		setConnectMode(null);
	}
	private void setRemoconVersionDefault() {
		setRemoconVersion(null);

	}

	private void setWifiActivateDefault() {
		setWifiActivate(null);

	}
	//リスナ繋ぎ込み---ここまで--------------------------------------------------------

	/**
	 * Turns access point detection on or off for subclasses. Turning it off also stops a running
	 * detection.
	 */
	protected void setScanEnabledInner(boolean enabled) {
		scanEnabled = enabled;
		if (!enabled) {
			stopApDetect();
		}
	}

	protected boolean isScanEnabledInner() {
		return scanEnabled;
	}

	/** Runs checkConnect on the main thread after delayMs; a pending request is replaced. */
	protected void requestCheckConnect(long delayMs) {
		if (handler != null) {
			// what 0 reaches ConnectHandler's default case, which runs checkConnect.
			handler.removeMessages(0);
			handler.sendEmptyMessageDelayed(0, delayMs);
		}
	}

	/** Arms the overall connect timeout of connectTimeoutMs, replacing a pending one. */
	protected void startConnectTimeout() {
		connectTimedOut = false;
		if (handler != null) {
			handler.removeMessages(ConnectHandler.WHAT_CONNECTING_TIMEOUT);
			handler.sendEmptyMessageDelayed(ConnectHandler.WHAT_CONNECTING_TIMEOUT, connectTimeoutMs);
		}
	}

	/** Stops detection and drops every pending scan, check and timeout message. */
	protected void stopConnectInner() {
		stopApDetect();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		connectTrying = false;
		manualConnecting = false;
		connectTimedOut = false;
	}

	/** Stops, then drops the handler and the listener; the instance is not used again. */
	protected void releaseInner() {
		stopConnectInner();
		// With handler null, the scheduling helpers do nothing, and startApDetect's pending
		// callback skips its work.
		handler = null;
		listener = defaultListener;
	}

	protected boolean isCameraConnectedInner() {
		return connectedToCamera;
	}

	protected boolean isCheckRunning() {
		// Busy while any chain step runs or a connect request is still waiting for its result.
		return connectState != ConnectState.off || connectTrying;
	}
}
