package com.caldaro.oishare;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.control.BleController;
import app.ble.control.BleController.ControllerListener;
import app.ble.control.DeviceInfo;
import app.util.AnalyticsTracker;
import app.util.AppLogger;
import app.util.CommunicationLog;
import app.util.Utilities;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BleConnectManager {
	private static final String TAG = "d";
	private BleController olyBle = null;
	private OIShareApplication application = null;
	private String bleName = null;
	private String passcode = null;
	private int scanTime = 0;
	/**
	 * Fixed five slots, filled by addConnectListener at the first null index; when all five are
	 * taken, a new listener is dropped without any error.
	 */
	private ConnectEntry[] connectEntries = new ConnectEntry[5];
	/**
	 * Either CONNECT_STATE_NON or CONNECT_STATE_INITIALIZE. connectInner sets INITIALIZE, and
	 * onScanResult then sends scans to the connect path; disconnect, init errors and the adapter
	 * turning on set it back to NON.
	 */
	private int connectState = 0;
	private MessageHandler handler = null;
	/**
	 * True from the moment connectInner starts an attempt until a terminal result. Clearing it
	 * makes the pending scan, auth, power-on and delayed connect steps return early.
	 */
	private boolean connecting = false;
	/**
	 * Counts retryConnect calls since the last connect(); retryConnect gives up once it exceeds
	 * MAX_RETRY_COUNT and then resets it.
	 */
	private int retryCount = 0;
	private ExecutorService executor = null;
	private DetectListener[] detectListeners = new DetectListener[5];
	private BroadcastReceiver stateReceiver = null;
	/**
	 * Stored by connect. Bit 4 requires the found device to be paired and bit 8 requires it to be
	 * ready; connectInner and scanResultConnectMode both check these bits.
	 */
	private int connectFlags = 0;
	/**
	 * Counts empty scans during a connect; reset by connect() and after giving up.
	 */
	private int scanRetryCount = 0;
	/**
	 * Holds at most one entry, a copy of the first device from the last scan. It is cleared on
	 * errors, disconnects, failed connects and detect timeouts, and isConnected and the flag
	 * getters return false while it is null or empty.
	 */
	private ArrayList<DeviceInfo> foundDevices = null;
	/**
	 * True while a detect scan is pending; startDetect uses it to avoid starting a second scan,
	 * and the delayed scan runnable checks it before it starts.
	 */
	private boolean detecting = false;
	private boolean continuousDetect = false;
	/**
	 * Set when connectInner starts a controller scan, so a repeated connectInner does not start
	 * another scan while the first is in flight.
	 */
	private boolean searchStarted = false;
	/**
	 * Kept so cancelConnect can remove the 3-second delayed retry before it runs.
	 */
	private Runnable retryRunnable = null;

	/**
	 * Called from connectResult once the link reports feature 1. It is the first of the two
	 * executor steps, and powerOn is the second.
	 */
	private void authPasscode(){
		AppLogger.debugIfLoggable(TAG, TAG +".authPasscode");

		if( null == olyBle ){
			AppLogger.debugIfLoggable(TAG, TAG + ".authPasscode mOlyBle=" + olyBle);
			// 65535 is the catch-all result code used throughout when the controller is missing or
			// initialization fails.
			callConnectListenerIgnoreFlag(65535);
			return;
		}

		// The executor is recreated lazily because finalizeBleManager shuts it down and sets it to
		// null.
		if(null == executor) {
			executor = Executors.newSingleThreadExecutor();
		}

		// A cancel that arrives between onConnected and this point stops the sequence here without
		// reporting anything.
		if( false == connecting ){
			AppLogger.debugIfLoggable(TAG, TAG + ".authPasscode 既にキャンセルされている");
			return;
		}

		// Authentication and power-on run on the single-thread executor, off the main thread and
		// one after the other. Result 0 moves on to powerOn; anything else disconnects, ends the
		// connect attempt and reports 34.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				int result = olyBle.authenticatePassword(passcode);
				AppLogger.debugIfLoggable(TAG, TAG + ".authPasscode authPasscodeSync ret=" + result);
				if(0 == result) {
					powerOn();
				} else {
					disconnect();
					connecting = false;
					callConnectListenerIgnoreFlag(34);
				}
			}
		});
	}

	/**
	 * Reports only to listeners whose registered flags are all met by the controller's features.
	 * Each bit of entry.flags (1, 2, 4, 8) requires hasFeature of the same bit. For example, an
	 * entry with flags 5 is notified only if features 1 and 4 are both present, and an entry with
	 * flags 0 always is. Callers check olyBle for null before they call this.
	 */
	private void callConnectListener(int result){
		AppLogger.debugIfLoggable(TAG, TAG +".callConnectListener");
		boolean bWiFiOn = olyBle.hasFeature(1);
		boolean bAsicOn = olyBle.hasFeature(2);
		boolean bPower = olyBle.hasFeature(4);
		boolean bLocation= olyBle.hasFeature(8);

		for(ConnectEntry entry : connectEntries ) {
			if(null != entry) {
				ConnectListener lListner = entry.listener;
				if(lListner != null) {
					boolean bDo = true;
					if ((entry.flags & 1) != 0) {
						if (bWiFiOn == false) {
							bDo = false;
						}
					}
					if ((entry.flags & 2) != 0) {
						if (bAsicOn == false) {
							bDo = false;
						}
					}
					if ((entry.flags & 4) != 0) {
						if (bPower == false) {
							bDo = false;
						}
					}
					if ((entry.flags & 8) != 0) {
						if (bLocation == false) {
							bDo = false;
						}
					}
					if (bDo == true) {
						lListner.onConnectResult(result);
					}
				}
			}
		}
	}
	/**
	 * Sends the code to every registered listener regardless of its flags; used for errors and
	 * progress codes such as 5 and 6.
	 */
	private void callConnectListenerIgnoreFlag(int result){
		AppLogger.debugIfLoggable(TAG, TAG +".callConnectListenerIgnoreFlag result=" + result);
		for(ConnectEntry entry : connectEntries) {
			if(null != entry) {
				ConnectListener lListner = entry.listener;
				if(lListner != null) {
					lListner.onConnectResult(result);
				}
			}
		}
	}

	/**
	 * Each registered detect listener gets the result with the list as passed, not a copy. For
	 * result 2 (nothing found), a listener first gets 128 when the controller already reports
	 * ready, and then the 2 as well.
	 */
	private void callDetectListener(int result, ArrayList<DeviceInfo> infoList) {
		AppLogger.debugIfLoggable(TAG, TAG +".callDetectListener");
		for(DetectListener listener : detectListeners) {
			if(null != listener) {
				if(2 == result) {
					if(null != olyBle && olyBle.isReady()) {
						AppLogger.debugIfLoggable(TAG, TAG +".callDetectListener "+
								"見つからないが接続されている");
						listener.onDetectResult(128, null);
					}
				}
				listener.onDetectResult(result, infoList);
			}
		}
	}

	/**
	 * Called only on the encrypted connect path. For an unpaired device it logs analytics event 18
	 * or 19 depending on isReady; for a paired device it only writes a debug log.
	 */
	private void sendFireBase( DeviceInfo dInfo ){
		AppLogger.debugIfLoggable(TAG, TAG +".sendFireBase");
		if( false == dInfo.isPaired() ){
			if( dInfo.isReady() ){
				AppLogger.debugIfLoggable(TAG, TAG +".sendFireBase Bluetooth ON");
				AnalyticsTracker.getInstance(application).logEvent(18);
			}
			else{
				AppLogger.debugIfLoggable(TAG, TAG +".sendFireBase Bluetooth OFF");
				AnalyticsTracker.getInstance(application).logEvent(19);
			}
		}
		else{
			AppLogger.debugIfLoggable(TAG, TAG +".sendFireBase Pairing ON");
		}
	}

	/**
	 * True if any of the five slots is filled; the loop checks every slot.
	 */
	private boolean hasConnectListener() {
		boolean bRet = false;
		for(int i = 0; i < connectEntries.length; i++) {
			if(null != connectEntries[i]) {
				bRet = true;
			}
		}

		return bRet;
	}

	/**
	 * Acts only in continuous mode. It cancels the pending detect timeout and schedules
	 * MSG_AUTO_SEARCH in 5 seconds, which calls restartDetect.
	 */
	private void nextBleSearch(){
		AppLogger.debugIfLoggable(TAG, TAG +".nextBleSearch mbContinuous=" + continuousDetect );
		if(null != handler && true == continuousDetect){
			handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
			handler.sendEmptyMessageDelayed(MessageHandler.MSG_AUTO_SEARCH, 5000);
		}
	}

	/**
	 * Runs after a successful authentication on the executor thread, or directly from
	 * authPasscode's task. It ends the attempt by clearing connecting on each path that passes the
	 * null and cancel checks.
	 */
	private void powerOn(){
		AppLogger.debugIfLoggable(TAG, TAG+".powerOn");
		if( null == olyBle ){
			AppLogger.debugIfLoggable(TAG, TAG +".powerOn mOlyBle=" + olyBle);
			callConnectListenerIgnoreFlag( 65535 );
			return;
		}

		if( null == executor ){
			executor = Executors.newSingleThreadExecutor();
		}

		if( false == connecting ){
			AppLogger.debugIfLoggable(TAG, TAG +".powerOn 既にキャンセルされている");
			return;
		}

		// When feature 8 or 32 is present, power-on is skipped and success (0) goes only to
		// listeners whose flags match.
		boolean bBT = olyBle.hasFeature(8);
		boolean bLoc = olyBle.hasFeature(32);
		if (bBT == true || bLoc == true) {
			AppLogger.debugIfLoggable(TAG, TAG +".powerOn Buletooth接続モード、Locationモード時は電源ONしない");
			callConnectListener(0);
			connecting = false;
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Blocks the executor thread for up to the 20000 passed to the controller; any
				// non-negative return counts as success.
				int result = olyBle.powerOn(20000);
				AppLogger.debugIfLoggable(TAG, TAG + ".powerOn powerOnSync ret=" + result);
				if(0 <= result) {
					callConnectListener(0);
				} else {
					disconnect();
					callConnectListenerIgnoreFlag(35);
				}
				connecting = false;
			}
		});
	}

	private void retryConnect() {
		retryConnect( 0 );
	}
	/**
	 * status is the controller errorID when called from onConnectionError and 0 otherwise; only
	 * status 8 changes the give-up code to 33.
	 */
	private void retryConnect( final int status ){
		if( null == olyBle ){
			callConnectListenerIgnoreFlag( 65535 );
			return;
		}

		// A retry that arrives after a cancel or a finished attempt does nothing, so stale timeout
		// messages are harmless here.
		if( false == connecting ){
			return;
		}

		// Cleared before the delayed connectInner, whose reentrancy check would otherwise reject
		// the retry.
		connecting = false;

		retryCount++;
		//10回失敗したら駄目だったということ。
		if( MAX_RETRY_COUNT < retryCount ){
			if( 8 == status ) {
				callConnectListenerIgnoreFlag(33);
			}
			else{
				callConnectListenerIgnoreFlag(65535);
			}
			retryCount = 0;
			return;
		}

		retryRunnable = new Runnable() {
			@Override
			public void run() {
				connectInner();
			}
		};
		// The retry runs on the main-looper handler 3 seconds later; handler comes from
		// initializeBleManager.
		handler.postDelayed(retryRunnable, 3000);
	}

	/**
	 * Reuses the last name and scan time and passes no listener, so the registered detect
	 * listeners stay as they are.
	 */
	private void restartDetect(){
		AppLogger.debugIfLoggable(TAG, TAG +".restartDetect");
		startDetect(bleName, scanTime, null);
	}

	private void scanResultConnectMode(ArrayList<DeviceInfo> bleInfoList) {
		AppLogger.debugIfLoggable(TAG, TAG +".scanResultConnectMode");

		// Cleared on every scan result so that a later connectInner may start a new scan.
		searchStarted = false;

		if(false == connecting){
			return;
		}

		// An empty scan counts against MAX_SCAN_RETRY_COUNT. The check is strict, so the fifth
		// empty scan in a row ends the attempt with code 2; earlier ones release the controller
		// and retry, which also raises retryCount.
		if((null == bleInfoList) || (bleInfoList.isEmpty())
		) {
			scanRetryCount++;
			AppLogger.debugIfLoggable(TAG, TAG +".scanResultConnectMode 何も見つからない mScanRetry=" + scanRetryCount);
			if(MAX_SCAN_RETRY_COUNT < scanRetryCount) {
				scanRetryCount = 0;
				connecting = false;
				callConnectListenerIgnoreFlag( 2 );
			}
			else{
				AppLogger.debugIfLoggable(TAG, TAG +".scanResultConnectMode リトライ");
				if( null != olyBle ){
					olyBle.release();
				}
				retryConnect();
			}
			return;
		}

		if(null == olyBle) {
			callConnectListenerIgnoreFlag( 65535 );
			return;
		}

		// Only the first device of the scan is considered.
		DeviceInfo device = bleInfoList.get(0);

		boolean ret = true;
		// Applies the connectFlags requirements to the scanned device. A paired requirement (bit
		// 4) that fails skips the ready check (bit 8), and either failure ends the attempt with
		// code 4.
		if ((connectFlags & 4) != 0
				&& false == device.isPaired()
				) {
			ret = false;
		}
		if (ret == true) {
			if ((connectFlags & 8) != 0
					&& false == device.isReady()
					) {
				ret = false;
			}
		}

		if(!ret) {
			connecting = false;
			callConnectListenerIgnoreFlag( 4 );
			return;
		}


		boolean bRetry = false;
		// A non-zero retryCount means this is a repeat attempt, and that is passed to the
		// controller's connect.
		if(0 < retryCount){
			bRetry = true;
		}

		DeviceInfo devInfo = bleInfoList.get(0);

		DeviceInfo foundBLEDevInfo = new DeviceInfo();
		foundBLEDevInfo.copyFrom(devInfo);

		// Caches a single copy of the first device, which later lets connectInner skip the scan
		// and lets isConnected return true.
		foundDevices = new ArrayList<DeviceInfo>();
		foundDevices.add(foundBLEDevInfo);

		AppLogger.debugIfLoggable(TAG, TAG + ".scanResultConnectMode 接続開始");

		boolean bCrypt = devInfo.isEncrypted();

		// Encrypted devices connect at once; other devices wait 3 seconds on the main looper, and
		// the delayed task rechecks connecting so a cancel during the wait stops it.
		if(bCrypt == true) {
			sendFireBase(devInfo);
			int connectResult = olyBle.connect(bleName, bRetry);
			if (0 != connectResult) {
				AppLogger.debugIfLoggable(TAG, TAG + ".scanResultConnectMode 接続失敗なのでもう一度");
				// Clearing the cache makes the retried connectInner scan again instead of reusing
				// this device.
				foundDevices = null;
				retryConnect();
			} else {
				// Arms a 30-second timeout that onConnected, onConnectionError and onDisconnected
				// cancel; if it fires, MessageHandler calls retryConnect. Code 6 goes to every
				// listener.
				handler.sendEmptyMessageDelayed(MessageHandler.MSG_DONT_RESPONSE_CONNECT, CONNECT_TIME_OUT);
				callConnectListenerIgnoreFlag(6);
			}
		}
		else{
			final boolean retryFlag = bRetry;
			Handler hand = new Handler(Looper.getMainLooper());
			hand.postDelayed(new Runnable() {
				@Override
				public void run() {
					if( false == connecting ){
						return;
					}

					int connectResult = olyBle.connect(bleName, retryFlag);
					if (0 != connectResult) {
						AppLogger.debugIfLoggable(TAG, TAG + ".scanResultConnectMode 接続失敗なのでもう一度");
						foundDevices = null;
						retryConnect();
					} else {
						handler.sendEmptyMessageDelayed(MessageHandler.MSG_DONT_RESPONSE_CONNECT, CONNECT_TIME_OUT);
						callConnectListenerIgnoreFlag(6);
					}
				}
			}, 3000);
		}
	}

	/**
	 * Also runs for scans started by the connect path, so detect listeners see every scan result.
	 */
	private void scanResultDetectMode(ArrayList<DeviceInfo> bleInfoList) {
		AppLogger.debugIfLoggable(TAG, TAG +".scanResultDetectMode");

		if((null == bleInfoList) || (bleInfoList.isEmpty())) {
			AppLogger.debugIfLoggable(TAG, TAG +".scanResultDetectMode 何も見つからない");
			callDetectListener(2, null);
			foundDevices = null;
			return;
		}
		else if( null == olyBle ){
			AppLogger.debugIfLoggable(TAG, TAG +".scanResultDetectMode null == mOlyBle");
			callDetectListener(65535, null);
			foundDevices = null;
			return;
		}

		// The cache keeps only a copy of the first device, while listeners receive the whole
		// scanned list.
		DeviceInfo bleDeviceInfo = bleInfoList.get(0);
		DeviceInfo foundBLEDevInfo = new DeviceInfo();
		foundBLEDevInfo.copyFrom(bleDeviceInfo);

		foundDevices = new ArrayList<DeviceInfo>();
		foundDevices.add(foundBLEDevInfo);

		callDetectListener(0, bleInfoList);
		AppLogger.debugIfLoggable(TAG, TAG +".scanResultDetectMode mFindDevInfoList size=" + foundDevices.size());
	}



	/**
	 * Listeners are matched by identity. Registering the same listener again keeps its first
	 * flags, and nothing is stored when all five slots are full.
	 */
	private void addConnectListener(int flags, ConnectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".setConnectInfo");
		if(null == listener) {
			return;
		}

		for (ConnectEntry entryTmp : connectEntries) {
			// 既に保存済み処理
			if(null != entryTmp) {
				if(entryTmp.listener == listener) {
					AppLogger.debugIfLoggable(TAG, TAG +".setConnectInfo listenerは既に保存済み");
					return;
				}
			}
		}

		final ConnectEntry entry = new ConnectEntry(flags, listener);
		for (int i = 0; i < connectEntries.length; i++) {
			if (null == connectEntries[i]) {
				AppLogger.debugIfLoggable(TAG, TAG + ".setConnectInfo listenerを新たに保存");
				connectEntries[i] = entry;
				break;
			}
		}
	}

	/**
	 * Clears the flag and drops a pending delayed retry. Other posted runnables and executor tasks
	 * check the flag and return early; the BLE link itself is untouched.
	 */
	public void cancelConnect() {
		connecting = false;
		if(null != handler && null != retryRunnable) {
			handler.removeCallbacks(retryRunnable);
		}
	}

	/**
	 * Clears every slot holding this listener. A null listener still runs the check below.
	 */
	public void removeConnectListener(final ConnectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".clearConnectListener");
		if(null != listener) {
			for (int i = 0; i < connectEntries.length; i++) {
				if(null != connectEntries[i]) {
					if(connectEntries[i].listener == listener) {
						connectEntries[i] = null;
					}
				}
			}
		}

		// With no connect listener left, the in-flight scan marker is dropped so a later connect
		// can start its own scan.
		if( false == hasConnectListener() ){
			AppLogger.debugIfLoggable(TAG, TAG +".clearConnectListener 接続リスナーが無いのでフラグクリア");
			searchStarted = false;
		}
	}

	/**
	 * Overwrites the shared target name, passcode and connectFlags, and resets both retry
	 * counters, before the attempt starts.
	 */
	public void connect(String strName, String strPass, int flags, ConnectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".connect");
		bleName = strName;
		passcode = strPass;
		connectFlags = flags;
		retryCount = 0;
		scanRetryCount = 0;
		addConnectListener(flags, listener);

		connectInner();
	}

	/**
	 * Also called from the executor thread on auth or power-on failure. It does not touch
	 * connecting. In continuous mode the pending MSG_AUTO_SEARCH is kept so the detect cycle goes
	 * on.
	 */
	public void disconnect() {
		AppLogger.debugIfLoggable(TAG, TAG +".disconnect");
		if(null != olyBle) {
			olyBle.disconnect();
			olyBle.release();
		}
		connectState = BleConnectManager.CONNECT_STATE_NON;
		if( null != handler ) {
			if(false == continuousDetect) {
				handler.removeMessages(MessageHandler.MSG_AUTO_SEARCH);
			}
			handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
			handler.removeMessages(MessageHandler.MSG_DONT_RESPONSE_CONNECT);
		}
		foundDevices = null;
	}

	/**
	 * Entry point for both first attempts and retries. The checks run in order: controller
	 * present, any listener registered, not already connecting, not already connected; only then
	 * is connecting set.
	 */
	private void connectInner() {
		AppLogger.debugIfLoggable(TAG, TAG + ".connectInner");

		if(null == olyBle) {
			callConnectListenerIgnoreFlag( 65535 );
			return;
		}

		if( false == hasConnectListener() ){
			AppLogger.debugIfLoggable(TAG, TAG +".connectInner 接続リスナーが無いのでフラグクリア");
			connecting = false;
			searchStarted = false;
			return;
		}

		if(true == connecting) {
			AppLogger.debugIfLoggable(TAG, TAG +".connectInner 既に接続処理中");
			return;
		}

		// When already connected it reports 1, or 4 if the connectFlags paired or ready bits are
		// not met by the controller's features, and returns without setting connecting.
		if(true == isConnected()) {
			AppLogger.debugIfLoggable(TAG, TAG +".connectInner 既に接続済み");

			boolean ret = true;
			if ((connectFlags & 4) != 0
					&& false == olyBle.hasFeature(4)
					) {
				ret = false;
			}
			if (ret == true) {
				if ((connectFlags & 8) != 0
						&& false == olyBle.hasFeature(8)
						) {
					ret = false;
				}
			}
			if( false == ret) {
				callConnectListenerIgnoreFlag(4);
			}
			else {
				callConnectListenerIgnoreFlag(1);
			}
			return;
		}

		connecting = true;
		connectState = BleConnectManager.CONNECT_STATE_INITIALIZE;

		//初期化の準備が出来ているかチェック
		BleController bleTmp = new BleController(application.getApplicationContext());
		int initCode = bleTmp.initialize(null);
		bleTmp.release();

		if(0 != initCode) {
			switch (initCode) {
				// Code 130 asks the adapter to turn on and falls through to a retry 3 seconds
				// later; connecting stays true until retryConnect clears it just before posting.
				case 130:
					AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_BLE_OFF");
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					bluetoothAdapter.enable();
					connectState = BleConnectManager.CONNECT_STATE_NON;
					retryConnect();
					break;
				// Code 131 ends the attempt with 17; any other non-zero code ends it with 65535.
				case 131:
					AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_GPS_OFF");
					callConnectListenerIgnoreFlag( 17 );
					connecting = false;
					connectState = BleConnectManager.CONNECT_STATE_NON;
					return;

				default:
					AppLogger.debugIfLoggable(TAG, TAG + ".connectInner initialize ERROR");
					callConnectListenerIgnoreFlag( 65535 );
					connecting = false;
					connectState = BleConnectManager.CONNECT_STATE_NON;
					return;
			}
		}
		else {
			AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_COMPLETE");

			// The real controller gets olyBleListener only on its first initialization, so
			// callbacks are registered once.
			if( false == olyBle.isInitialized() ){
				olyBle.initialize(olyBleListener);
			}

			DeviceInfo findDevInfo = null;
			// A cached device that passes the paired and ready checks goes straight to the connect
			// step; a missing one, or one that fails a check, leads to a new scan.
			if(null != foundDevices && false == foundDevices.isEmpty()) {
				findDevInfo = foundDevices.get(0);
			}

			boolean ret = true;
			if ((connectFlags & 4) != 0
					&& null != findDevInfo
					&& false == findDevInfo.isPaired()
					) {
				ret = false;
			}
			if (ret == true) {
				if ((connectFlags & 8) != 0
						&& null != findDevInfo
						&& false == findDevInfo.isReady()
						) {
					ret = false;
				}
			}

			if(null != findDevInfo && true == ret) {
				AppLogger.debugIfLoggable(TAG, TAG + ".connectInner 既に見つけていれば接続処理へ");
				scanResultConnectMode(foundDevices);
			}
			else{
				// With a scan already in flight, progress 5 is reported and its result is left to
				// arrive through onScanResult.
				if( true == searchStarted ){
					callConnectListenerIgnoreFlag( 5 );
					return;
				}

				callConnectListenerIgnoreFlag( 5 );
				try {
					AppLogger.debugIfLoggable(TAG, TAG + ".connectInner 見つけていないので検索処理へ");
					searchStarted = true;
					// The scan result is delivered to onScanResult; an exception is only logged,
					// and connecting stays set.
					olyBle.connectDeviceWithTimeout(bleName, null, 2, 10000);
				} catch (Exception e) {
					AppLogger.debugIfLoggable(TAG, TAG + ".connectInner Exeption");
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Controller callbacks; each one cancels the connect-response timeout that its path no longer
	 * needs.
	 */
	private ControllerListener olyBleListener = new ControllerListener() {

		@Override
		public void onConnected(String address, String responseBody, ArrayList<DeviceInfo> list) {
			handler.removeMessages(MessageHandler.MSG_DONT_RESPONSE_CONNECT);

			connectResult();
		}

		@Override
		public void onScanResult(ArrayList<DeviceInfo> list) {
			AppLogger.debugIfLoggable(TAG, TAG +".OlyBleListener onBleScanning");
			// Any scan result ends the current detect scan and cancels the auto-search and
			// detect-timeout messages before they are re-armed below.
			detecting = false;
			if( null != handler ) {
				handler.removeMessages(MessageHandler.MSG_AUTO_SEARCH);
				handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
			}

			// connectState stays INITIALIZE after an attempt, so later detect scans also pass
			// through scanResultConnectMode; it returns early when no connect is in progress,
			// clearing only searchStarted.
			if(BleConnectManager.CONNECT_STATE_INITIALIZE == connectState) {
				if(null != olyBle) {
					olyBle.resetState();
				}
				scanResultConnectMode(list);
			}

			// With a target name set, the controller state is reset and, in continuous mode, the
			// next search is scheduled 5 seconds out.
			if( null != bleName && false == bleName.isEmpty() ){
				if(null != olyBle) {
					olyBle.resetState();
				}
				nextBleSearch();
			}
			scanResultDetectMode(list);
		}

		@Override
		public void onConnectionError(int errorID) {
			AppLogger.debugIfLoggable(TAG, TAG +".OlyBleListener onConnectError");
			if(BleConnectManager.CONNECT_STATE_INITIALIZE == connectState){
				handler.removeMessages(MessageHandler.MSG_DONT_RESPONSE_CONNECT);
			}

			nextBleSearch();
			if(null != olyBle) {
				olyBle.release();
			}

			if(true == connecting) {
				retryConnect(errorID);
			}
			else{
				callConnectListenerIgnoreFlag( 3 );
			}
			foundDevices = null;
		}

		@Override
		public void onDisconnected(String deviceName) {
			AppLogger.debugIfLoggable(TAG, TAG +".OlyBleListener onDisconnect");
			if(BleConnectManager.CONNECT_STATE_INITIALIZE == connectState){
				handler.removeMessages(MessageHandler.MSG_DONT_RESPONSE_CONNECT);
			}

			nextBleSearch();
			if(null != olyBle) {
				olyBle.release();
			}

			if(true == connecting) {
				retryConnect();
			}
			else {
				callConnectListenerIgnoreFlag( 3 );
			}
			foundDevices = null;
		}

		@Override
		public void onDataReceived(byte[] payload) {
		}

		@Override
		public void onLog(String body) {
			// Forwards controller log lines, prefixed with TAG, to channel 1 of the communication
			// log; they are dropped before initializeBleManager sets application.
			if (null != application) {
				String strMsg = TAG + ":" + body;
				CommunicationLog comLog = CommunicationLog.getInstance(application);
				comLog.log(1, strMsg);
			}
		}
	};

	/**
	 * Reached only from onConnected. Authentication starts only when feature 1 is present;
	 * otherwise it returns without reporting a result.
	 */
	private void connectResult(){

		if(null == olyBle){
			AppLogger.debugIfLoggable(TAG, TAG +".connectResult null == mOlyBle");
			callConnectListenerIgnoreFlag( 65535 );
			return;
		}

		if( false == connecting ){
			AppLogger.debugIfLoggable(TAG, TAG +".connectResult 既にキャンセルされている");
			return;
		}

		if(false == olyBle.hasFeature(1) ){
			AppLogger.debugIfLoggable(TAG, TAG +".connectResult Asic OFF 時は何もしない");
			return;
		}

		authPasscode();
	}


	/**
	 * Tear-down order: detect listeners get 36, the pending retry is cancelled, the controller is
	 * released and dropped, and the executor is stopped with shutdownNow, which interrupts a
	 * running auth or power-on task. Then messages are removed, the receiver is unregistered and
	 * connect listeners get 3. Both listener arrays stay filled.
	 */
	public void finalizeBleManager() {
		AppLogger.debugIfLoggable(TAG, TAG +".finalizeBleManager");
		callDetectListener(36, null);
		cancelConnect();

		if(null != olyBle) {
			olyBle.release();
			olyBle = null;
		}
		if(null != executor ){
			executor.shutdownNow();
			executor = null;
		}
		if( null != handler ) {
			handler.removeMessages(MessageHandler.MSG_AUTO_SEARCH);
			handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
			handler.removeMessages(MessageHandler.MSG_DONT_RESPONSE_CONNECT);
		}
		if(null != stateReceiver && null != application) {
			application.unregisterReceiver(stateReceiver);
			stateReceiver = null;
		}
		
		foundDevices = null;
		callConnectListenerIgnoreFlag( 3 );
	}

	/**
	 * Can be called repeatedly; each piece is created only if missing. application is set only
	 * together with a new controller.
	 */
	public void initializeBleManager(OIShareApplication app) {
		AppLogger.debugIfLoggable(TAG, TAG +".initializeBleManager");
		if( null == olyBle ){
			olyBle = new BleController(app.getApplicationContext());
			application = app;
		}

		if( null == handler ){
			// Bound to the main looper, so timeouts, retries and auto-search all run on the main
			// thread.
			handler = new MessageHandler(this, Looper.getMainLooper());
		}

		if( null == executor ){
			executor = Executors.newSingleThreadExecutor();
		}

		if( null == stateReceiver && null != application ) {
			stateReceiver = new BluetoothStateReceiver();
			application.registerReceiver(stateReceiver, new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"));
		}
	}

	/**
	 * onConnectResult forwards to onBleConnectResult by default, so an implementer may override
	 * either method; the manager calls only onConnectResult.
	 */
	public interface ConnectListener extends EventListener {
		default void onConnectResult(int status) { onBleConnectResult(status); }
		/** The same result under the name the Wi-Fi pairing screen implements. */
		default void onBleConnectResult(int status) {}
	}

	/**
	 * Pairs a listener with its feature flags, which callConnectListener uses to filter results.
	 */
	private class ConnectEntry{
		public ConnectListener listener;
		public int flags;

		public ConnectEntry(int flags, ConnectListener listener) {
			this.listener = listener;
			this.flags = flags;
		}
	}


	/**
	 * Holds its manager through a weak reference and ignores messages once it is gone. Code 10 is
	 * the connect-response timeout, 11 the auto-search tick and 12 the detect timeout armed by
	 * startDetect.
	 */
	private class MessageHandler extends Handler {
		public static final int MSG_DETECT_TIME_OVER = 12;
		public static final int MSG_AUTO_SEARCH = 11;
		public static final int MSG_DONT_RESPONSE_CONNECT = 10;

		WeakReference owner;

		MessageHandler(BleConnectManager mgr, Looper looper){
			super(looper);
			owner = new WeakReference<BleConnectManager>(mgr);
		}

		@Override
		public void handleMessage(Message msg) {
			BleConnectManager mgr = (BleConnectManager)owner.get();
			if(null == mgr){
				return;
			}

			switch(msg.what){
				case MSG_DONT_RESPONSE_CONNECT:
					retryConnect();
					break;
				case MSG_AUTO_SEARCH:
					restartDetect();
					break;
				case MSG_DETECT_TIME_OVER:
					// A detect timeout behaves like an empty scan: the cache is cleared, listeners
					// get 2, and continuous mode starts the next scan at once.
					foundDevices = null;
					callDetectListener(2, null);
					detecting = false;
					if(continuousDetect){
						restartDetect();
					}
					break;
			}
		}
	};

	/**
	 * Only STATE_ON and STATE_OFF matter. Turning on resets connectState; turning off releases the
	 * controller and reports 3 to every connect listener, and other states are ignored.
	 */
	private class BluetoothStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (!action.equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
				return;
			}

			Bundle extras = intent.getExtras();
			int state = extras.getInt("android.bluetooth.adapter.extra.STATE");

			switch(state){
				case BluetoothAdapter.STATE_ON:
					connectState = BleConnectManager.CONNECT_STATE_NON;
					break;
				case BluetoothAdapter.STATE_OFF:
					if( null != olyBle ){
						olyBle.release();
					}
					callConnectListenerIgnoreFlag( 3 );
					break;
			}
		}
	}

	public interface DetectListener extends EventListener {
		void onDetectResult(int result, ArrayList<DeviceInfo> list);
	}

	/**
	 * Returns null before initializeBleManager, and recreates the controller after
	 * finalizeBleManager. A recreated controller is not initialized here; connectInner and
	 * startDetect initialize it when isInitialized is false.
	 */
	public BleController getOlyBle() {
		AppLogger.debugIfLoggable(TAG, TAG +".getOlyBleInstance");

		if(null == application){
			return null;
		}

		if(null == olyBle) {
			olyBle = new BleController(application.getApplicationContext());
		}

		return olyBle;
	}

	private static final int CONNECT_STATE_NON = 0;
	private static final int CONNECT_STATE_INITIALIZE = 1;
	/**
	 * Connect-response timeout in milliseconds (30 seconds).
	 */
	private static final int CONNECT_TIME_OUT = 30 * 1000;
	/**
	 * Retry cap; because the check is strict, the 11th retry gives up.
	 */
	private static final int MAX_RETRY_COUNT = 10;
	/**
	 * Empty-scan cap; the fifth empty scan in a row ends the attempt.
	 */
	private static final int MAX_SCAN_RETRY_COUNT = 4;


	/**
	 * Like the other flag getters, it needs a non-empty saved "str.bleName" preference and a
	 * cached device, and reads one property of the cached copy: isReady here.
	 */
	public boolean isBluetoothFlag() {
		AppLogger.debugIfLoggable(TAG, TAG +".isBluetoothFlag");
		String savShare = application.getPreferences().getString("str.bleName");
		boolean bRet = false;
		//保存確認
		if(false == Utilities.isEmpty(savShare) && null != foundDevices && false == foundDevices.isEmpty()) {
			DeviceInfo dInfo = foundDevices.get(0);
			if(null !=dInfo) {
				bRet = dInfo.isReady();
			}
		}
		AppLogger.debugIfLoggable(TAG, TAG +".isBluetoothFlag="+bRet);
		return bRet;
	}

	/**
	 * True only when a name is saved, the controller exists, a device is cached and the controller
	 * is ready; after a path that clears the cache it returns false. It reads application, so it
	 * requires initializeBleManager first.
	 */
	public boolean isConnected() {
		AppLogger.debugIfLoggable(TAG, TAG +".isConnected");
		String savShare = application.getPreferences().getString("str.bleName");
		if(false == Utilities.isEmpty(savShare) &&
				null != olyBle &&
				null != foundDevices && false == foundDevices.isEmpty()) {
			AppLogger.debugIfLoggable(TAG, TAG +".isConnected="+olyBle.isReady());
			return olyBle.isReady();
		}
		AppLogger.debugIfLoggable(TAG, TAG +".isConnected=false");
		return false;
	}

	public boolean isDetected() {
		AppLogger.debugIfLoggable(TAG, TAG +".isDetected mFindDevInfoList="+foundDevices);
		return null != foundDevices && false == foundDevices.isEmpty();
	}

	/**
	 * Reports continuous mode, and false whenever no name is saved.
	 */
	public boolean isStartedDetect() {
		AppLogger.debugIfLoggable(TAG, TAG +".isStartedDetect");

		String savShare = application.getPreferences().getString("str.bleName");
		if(Utilities.isEmpty(savShare)) {
			return false;
		}
		else{
			AppLogger.debugIfLoggable(TAG, TAG +".isStartedDetect="+continuousDetect);
			return continuousDetect;
		}
	}

	public boolean isPairingFlag() {
		AppLogger.debugIfLoggable(TAG, TAG +".isPairingFlag");
		String savShare = application.getPreferences().getString("str.bleName");
		boolean bRet = false;
		//保存確認
		if(false == Utilities.isEmpty(savShare) && null != foundDevices && false == foundDevices.isEmpty()) {
			DeviceInfo dInfo = foundDevices.get(0);
			if(null !=dInfo) {
				bRet = dInfo.isPaired();
			}
		}
		AppLogger.debugIfLoggable(TAG, TAG +".isPairingFlag="+bRet);
		return bRet;
	}

	public boolean isLocationFlag() {
		AppLogger.debugIfLoggable(TAG, TAG +".isLocationFlag");
		String savShare = application.getPreferences().getString("str.bleName");
		boolean bRet = false;
		//保存確認
		if(false == Utilities.isEmpty(savShare) && null != foundDevices && false == foundDevices.isEmpty()) {
			DeviceInfo dInfo = foundDevices.get(0);
			if(null !=dInfo) {
				// Reads isLost from the cached device, not a location setting.
				bRet = dInfo.isLost();
			}
		}
		AppLogger.debugIfLoggable(TAG, TAG +".isLocationFlag="+bRet);
		return bRet;
	}

	public boolean isShareFlag() {
		AppLogger.debugIfLoggable(TAG, TAG +".isShareFlag");
		String savShare = application.getPreferences().getString("str.bleName");
		boolean bRet = false;
		//保存確認
		if(false == Utilities.isEmpty(savShare) && null != foundDevices && false == foundDevices.isEmpty()) {
			DeviceInfo dInfo = foundDevices.get(0);
			if(null !=dInfo) {
				// Reads isBonded from the cached device.
				bRet = dInfo.isBonded();
			}
		}
		AppLogger.debugIfLoggable(TAG, TAG +".isShareFlag="+bRet);
		return bRet;
	}

	/**
	 * Registers the listener by identity in one of 5 slots. If a detect is already running, this
	 * call leaves it running (its result reaches this listener too) and only schedules the next
	 * continuous search.
	 */
	public void startDetect(String bleName, int scanTime, DetectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".startDetect bleName="+bleName+" scanTime="+scanTime);
		if(null != listener) {
			AppLogger.debugIfLoggable(TAG, TAG +".startDetect listener保存");
			boolean bFind = false;
			for (int i = 0; i < detectListeners.length; i++) {
				if(null != detectListeners[i]) {
					if(detectListeners[i] == listener) {
						AppLogger.debugIfLoggable(TAG, TAG +".startDetect listenerは既に保存済み");
						bFind = true;
						break;
					}
				}
			}

			if( false == bFind ){
				for(int i = 0; i < detectListeners.length; i++) {
					if(null == detectListeners[i]) {
						AppLogger.debugIfLoggable(TAG, TAG +".startDetect listenerを新たに保存");
						detectListeners[i] = listener;
						break;
					}
				}
			}
		}

		// A second caller only adds its listener and schedules the next continuous search, and the
		// running scan's result reaches it too.
		if(true == detecting){
			AppLogger.debugIfLoggable(TAG, TAG +".startDetect 既に検索中");
			nextBleSearch();
			return;
		}
		detecting = true;

		// bleName is shared with the connect path, so detecting a different name also changes the
		// target of later connect attempts.
		this.bleName = bleName;
		this.scanTime = scanTime;

		if( null != handler ) {
			handler.removeMessages( MessageHandler.MSG_AUTO_SEARCH );
			handler.removeMessages( MessageHandler.MSG_DETECT_TIME_OVER );
		}

		//既に接続済みなのに再度検索をかけない
		if(null == olyBle) {
			AppLogger.debugIfLoggable(TAG, TAG +".startDetect mOlyBle null");
			callDetectListener( 65535, null);
			return;
		}
		else if(true == isConnected()){
			AppLogger.debugIfLoggable(TAG, TAG +".startDetect 既に接続済み");

			detecting = false;
			nextBleSearch();
			callDetectListener(1, null);
			return;
		}

		// The timeout, which reports 2 through MessageHandler, is armed only for a non-empty name.
		if(null != handler && null != bleName && false == bleName.isEmpty()) {
			handler.sendEmptyMessageDelayed(MessageHandler.MSG_DETECT_TIME_OVER, scanTime);
		}

		if(false ==olyBle.isInitialized()) {
			//初期化の準備が出来ているかチェック
			int initCode = olyBle.initialize(olyBleListener);
			if(0 != initCode){
				switch(initCode){
					// Code 130 asks the adapter to turn on and leaves detecting set, so later
					// startDetect calls only reschedule until a scan result, the detect timeout or
					// stopDetect clears it.
					case 130:
						AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_BLE_OFF");
						BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
						bluetoothAdapter.enable();
						return;
					case 131:
						AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_GPS_OFF");
						// Initialization errors here are reported to the connect listeners, not
						// the detect listeners.
						callConnectListenerIgnoreFlag( 17 );
						detecting = false;
						connectState = BleConnectManager.CONNECT_STATE_NON;
						return;

					default:
						AppLogger.debugIfLoggable(TAG, TAG + ".connectInner initialize ERROR");
						callConnectListenerIgnoreFlag( 65535 );
						detecting = false;
						connectState = BleConnectManager.CONNECT_STATE_NON;
						return;
				}
			}
			else {
				AppLogger.debugIfLoggable(TAG, TAG + ".connectInner BLE_INIT_COMPLETE");
			}
		}

		Handler hand = new Handler(Looper.getMainLooper());
		// The scan starts a second later and reads the current bleName then; a stopDetect within
		// that second clears detecting and so cancels it.
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(detecting) {
					try {
						AppLogger.debugIfLoggable(TAG, TAG +".startDetect 検索開始");
						olyBle.connectDevice(BleConnectManager.this.bleName, null, 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, 1000);
	}

	public void startDetect(String bleName, DetectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".startDetect");
		// A one-shot detect with a 10000 ms timeout.
		startDetect(bleName, 10000, listener);
	}

	public void startDetectContinuous(String bleName, DetectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".startDetectContinuous");
		// Set before startDetect so its nextBleSearch calls already schedule the repeat cycle.
		continuousDetect = true;
		startDetect(bleName, 10000, listener);
	}

	/**
	 * Removes one matching slot and clears detecting, but leaves continuous mode on.
	 */
	public void stopDetect(DetectListener listener) {
		AppLogger.debugIfLoggable(TAG, TAG +".stopDetect");
		if(null != listener) {
			for(int i = 0; i < detectListeners.length; i++) {
				if(null != detectListeners[i]) {
					if(detectListeners[i] == listener) {
						detectListeners[i] = null;
						break;
					}
				}
			}
		}

		detecting = false;

		boolean bEntry = false;
		for(ConnectEntry entry : connectEntries) {
			if(null != entry) {
				bEntry = true;
				break;
			}
		}

		// While any connect listener is registered, the detect timeout and controller state are
		// kept, because a connect may be using the same scan.
		if( null != handler && false == bEntry) {
			handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
		}
		if(null != olyBle && false == bEntry) {
			olyBle.resetState();
		}
	}

	/**
	 * Unlike stopDetect, it cancels the timers and resets the controller even while connect
	 * listeners are registered.
	 */
	public void stopDetectContinuous( DetectListener listener ){
		AppLogger.debugIfLoggable(TAG, TAG +".stopDetectContinuous");
		if(null != listener) {
			for(int i = 0; i < detectListeners.length; i++) {
				if(null != detectListeners[i]) {
					if(detectListeners[i] == listener) {
						detectListeners[i] = null;
						break;
					}
				}
			}
		}

		detecting = false;
		continuousDetect = false;

		if( null != handler ) {
			handler.removeMessages(MessageHandler.MSG_AUTO_SEARCH);
			handler.removeMessages(MessageHandler.MSG_DETECT_TIME_OVER);
		}
		if(null != olyBle) {
			olyBle.resetState();
		}
	}

	/**
	 * A detect listener that receives the devices as BleDevice.
	 */
	public interface OlyBleDetectListener extends DetectListener {
		void onResult(int result, ArrayList<ble.lib.scan.core.BleDevice> list);

		@Override
		default void onDetectResult(int result, ArrayList<DeviceInfo> list) {
			// A null list stays null; otherwise each DeviceInfo is wrapped in its own BleDevice,
			// in order.
			ArrayList<ble.lib.scan.core.BleDevice> devices = null;
			if (list != null) {
				devices = new ArrayList<>();
				for (DeviceInfo info : list) {
					devices.add(new ble.lib.scan.core.BleDevice(info));
				}
			}
			onResult(result, devices);
		}
	}

	/** Same as {@link #getOlyBle()}. */
	public BleController getBleController() {
		return getOlyBle();
	}

	/** Same as {@link #getOlyBle()}. */
	public BleController getController() {
		return getOlyBle();
	}

	/** Same as {@link #getOlyBle()}. */
	public BleController getCameraBle() {
		return getOlyBle();
	}

	/** Same as {@link #isLocationFlag()}. */
	public boolean isLocationEnabled() {
		return isLocationFlag();
	}

	/** Same as {@link #isLocationFlag()}. */
	public boolean isLocationLinked() {
		return isLocationFlag();
	}

	/** Same as {@link #isPairingFlag()}. */
	public boolean isPairing() {
		return isPairingFlag();
	}

	/** Same as {@link #isShareFlag()}. */
	public boolean isAutoRelease() {
		return isShareFlag();
	}

	/** Same as {@link #isConnected()}. */
	public boolean isGattConnected() {
		return isConnected();
	}

	/** Same as {@link #isConnected()}. */
	public boolean isBleConnected() {
		return isConnected();
	}

	/** True when a BLE camera is registered and the Bluetooth adapter is on. */
	public boolean isBleAvailable() {
		if (null == application) {
			return false;
		}
		String savShare = application.getPreferences().getString("str.bleName");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Unlike the other checks, this needs no cached device, only a saved name and an enabled
		// adapter; getDefaultAdapter returns null on hardware without Bluetooth.
		return false == Utilities.isEmpty(savShare) && null != adapter && adapter.isEnabled();
	}

	/** Same as {@link #stopDetect(DetectListener)}. */
	public void removeDetectListener(DetectListener listener) {
		stopDetect(listener);
	}

	/** Same as {@link #startDetect(String, DetectListener)}. */
	public void startDetectOnce(String bleName, DetectListener listener) {
		startDetect(bleName, listener);
	}

	/** Same as {@link #removeConnectListener(ConnectListener)}. */
	public void removeListener(ConnectListener listener) {
		removeConnectListener(listener);
	}
}
