/*
 * Drives one camera connection attempt and reports a single integer result code to the
 * ConnectResultListener. startConnect decides on a background thread where to begin. If the phone
 * is already on the camera AP, it goes straight to a CGI capability check and a switch to
 * maintenance mode. Otherwise it either tries a BLE detect and connect before joining the camera's
 * Wi-Fi from stored preferences, or polls the camera with get_connectmode.cgi. Handler message 1
 * is a 60-second timeout and message 2 is one connect-mode poll, and both are removed when a
 * result is reported. The volatile finished flag makes finishConnect ignore later calls, and
 * cancelConnect sets it without reporting anything.
 */
package app.settings;

import app.ble.control.DeviceInfo;
import app.util.AppLogger;
import app.util.CgiResponseParser;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;
import app.wifi.WifiSwitcher;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraConnector {
    private static final String TAG = "a";
    /**
     * Receives the code that finishConnect posts to the main thread 500 ms after the result is
     * decided; a null listener just means nothing is reported.
     */
    private ConnectResultListener completeListener = null;
    private OIShareApplication app = null;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this connector; that thread must have a Looper, and messages 1 and 2 run on it.
     */
    private WeakHandler handler = null;
    /**
     * Chooses checkSupportCommandFirmup over checkSupportCommand once a connection is confirmed;
     * set by each startConnect call.
     */
    private boolean firmupMode = false;
    private WifiConnector wifiConnector = null;
    /**
     * Counts failed get_connectmode requests in the current attempt; startConnect resets it to
     * zero.
     */
    private int retryCount = 0;
    /**
     * Set only when bleManager.connect is issued; finishConnect uses it to tell a timeout after a
     * BLE connect (code 2) from one without (code 6).
     */
    private boolean bleConnecting = false;
    /**
     * Called instead of an automatic Wi-Fi join when is.wifiManualConnect is set; startConnect
     * stores whatever it is given.
     */
    private ManualConnectListener manualListener;
    /**
     * Set once the current attempt has reported its result or was cancelled; startConnect clears it.
     */
    private volatile boolean finished = false;

    public CameraConnector(OIShareApplication app, ConnectResultListener resultListener) {
        this.app = app;
        this.completeListener = resultListener;
        handler = new WeakHandler(this);
    }

    public interface ConnectResultListener extends EventListener {
        void onComplete(int resultCode);
    }

    public interface ResultListener extends ConnectResultListener {
    }

    public interface ManualConnectListener {
        void onManualConnect();
    }

    /**
     * [onConnectTimeout]
     */
    private void onConnectTimeout() {
        // Runs from handler message 1, which connectCameraAp schedules 60000 ms after starting the
        // Wi-Fi join.
        AppLogger.log(TAG, TAG + ".connectTimeout");

        finishConnect(2);
    }

    /**
     * Only the first call after startConnect gets past the finished check; later ones, including
     * calls after cancelConnect, only log. It cancels pending timers, releases the Wi-Fi connector
     * and posts the code to the listener on the main thread after 500 ms. Example:
     * finishConnect(2) with bleConnecting false delivers 6, while with bleConnecting true it
     * delivers 2.
     */
    private void finishConnect(final int resultCode) {
        AppLogger.log(TAG, TAG + ".resultCallback resCode=" + resultCode);
        if(finished) {
            return;
        }
        finished = true;

        // Removing both messages here stops a queued timeout or poll from running checks after the
        // result has been decided.
        handler.removeMessages(1);
        handler.removeMessages(2);
        // Dropping the connector means the next connectCameraAp or connectWifi builds a fresh one.
        if(wifiConnector != null) {
            // リソースの解放
            wifiConnector.setScanEnabled(false);
            wifiConnector.stop();
            wifiConnector.release();
            wifiConnector = null;
        }

        // Callers run on HTTP callbacks, executor threads or the handler thread, so posting to the
        // main Looper keeps the listener on one thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(completeListener != null) {
                    int res = resultCode;
                    // Only code 2 is remapped; every other code passes through unchanged.
                    if(2 == resultCode && !bleConnecting) {
                        res = 6;
                    }
                    completeListener.onComplete(res);
                }
            }
        }, 500);
    }

    /**
     * [scanCamera]
     * QR情報に従い、カメラAPに接続する
     */
    private void connectCameraAp() {
        // Returns at once after a finish or cancel, so late BLE callbacks or the delayed call from
        // startWifiViaBle cannot restart a Wi-Fi join.
        AppLogger.log(TAG, TAG + ".scanCamera");
        if(finished) {
            return;
        }

        // 手動接続かどうか
        if (app.getPreferences().getBoolean("is.wifiManualConnect")) {
            // This path schedules no timeout and starts no Wi-Fi join, so this class reports no
            // result for the attempt unless something else calls into it.
            manualListener.onManualConnect();
            return;
        }

        // WiFi接続
        if(wifiConnector == null) {
            // Reuses an existing connector, so a retry after a BLE failure keeps the same instance
            // until finishConnect or cancelConnect releases it.
            wifiConnector = new WifiConnector(app.getApplicationContext(), app);
        }
        wifiConnector.setScanEnabled(true);
        wifiConnector.setConnectListener(wifiListener);
        wifiConnector.prepare();

        // SSID, password and security type come from stored preferences, and networkId -1 is
        // passed with them. After connectToAp, message 1 is queued for 60000 ms; success then
        // arrives through wifiListener.onConnectCameraAp, which starts polling while the timeout
        // stays queued.
        QrCodeParser.QrInfo qrInfo = new QrCodeParser.QrInfo();
        SettingsStore prefs = app.getPreferences();
        qrInfo.ssid = prefs.getString("str.wifi.camera.ssid");
        qrInfo.password = prefs.getString("str.wifi.camera.password");
        qrInfo.securityType = prefs.getInt("str.wifi.Security.Type");
        qrInfo.networkId = -1;
        wifiConnector.connectToAp(qrInfo);

        // タイムアウト
        handler.sendEmptyMessageDelayed(1, 60000);
    }

    /*
     * Bleで接続済みの場合にAPの接続を行う
     */
    private void startWifiViaBle() {
        // Reached when BLE reports a connection, either already existing or newly made, before the
        // Wi-Fi join.
        AppLogger.log(TAG, TAG + ".startWifiWithBle");

        // BLE詳細検索を始める
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // On a fresh single-thread executor it calls startSearch(2, 10000), then posts
        // connectCameraAp to the main thread 5000 ms after startSearch returns.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // BLE探索
                app.getRemoteControl().getOlyBle().startSearch(2, 10000);

                // BLE探索後に接続待機
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectCameraAp();
                    }
                },5000);
            }
        });
        // shutdown lets the one queued task finish and then ends the thread.
        executor.shutdown();
    }

    /**
     * メンテナンスモードに切り替える
     */
    private void switchMaintenanceMode() {
        AppLogger.log(TAG, TAG + ".switchMaintenanceMode");

        // Any HTTP 200 reports 1; any other status or any error reports 7, so this request is
        // never retried.
        final String url = HttpClient.cameraUrl() + "/switch_cammode.cgi?mode=maintenance";
        app.getHttpClient().get(
                url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onReceive(int statusCode, Map headers, byte[] body) {
                        AppLogger.log(TAG, TAG + ".switchMaintenanceMode.onReceive statusCode=" + statusCode);
                        if(HttpURLConnection.HTTP_OK != statusCode) {
                            finishConnect(7);
                        } else {
                            // 接続成功
                            finishConnect(1);
                        }
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int vendorCode) {
                        AppLogger.log(TAG, TAG + ".switchMaintenanceMode.onError statusCode=" + statusCode + " venderCode=" + vendorCode);

                        finishConnect(7);
                    }

                    @Override
                    public String getRequestInfo(long total, long read) {
                        return null;
                    }
                }
        );

    }

    /**
     * BLE通信で接続を行う
     */
    private void tryBleConnect() {
        // BLE接続ができるかどうか
        SettingsStore prefs = app.getPreferences();
        // BLE is tried only when the camera is marked as BLE-capable and a BLE name is stored.
        // Example: flag true but empty name goes straight to connectCameraAp. The detect runs for
        // 10000 and reports to bleDetectListener.
        boolean isRemoteCon = prefs.getBoolean("is.CameraSupportBleRelease");
        String strBleName = prefs.getString("str.bleName");
        if(isRemoteCon && !Utilities.isEmpty(strBleName)) {
            app.getRemoteControl().startDetect(strBleName, 10000, bleDetectListener);
            return;
        }

        connectCameraAp();
    }

    /**
     * 接続モードチェック
     * カメラが指定のCGIをサポートしているかチェック
     */
    private void checkSupportCommand() {
        AppLogger.log(TAG, TAG + ".checkSupportCommand");
        // メンテナンスモードがサポートされている?
        CgiResponseParser params = app.getCameraConfig();
        // Uses the camera configuration already held by the app: none gives 7, a configuration
        // without switch_cammode=maintenance gives 3, otherwise the mode switch is requested.
        if(params == null) {
            finishConnect(7);
            return;
        }
        if(!params.hasCgiParam("switch_cammode", "maintenance")) {
            finishConnect(3);
            return;
        }

        switchMaintenanceMode();
    }

    /**
     * 接続モードチェック
     * カメラが指定のCGIをサポートしているかチェック。ファームアップ用。
     */
    private void checkSupportCommandFirmup() {
        AppLogger.log(TAG, TAG + ".checkSupportCommandFirmup");

        // WiFiチェック
        WifiSwitcher switcher = app.getWifiSwitcher();
        // Checks run in this order: no current SSID gives 7, no stored pairing SSID gives 7, no
        // camera configuration gives 7, no maintenance support gives 3. Only then is the SSID
        // compared: a match switches mode and a mismatch gives 5. So a camera without maintenance
        // support reports 3 even on the wrong network.
        String ssid = switcher.getConnectedSsid();
        if(Utilities.isEmpty(ssid)) {
            finishConnect(7);
            return;
        }

        SettingsStore pref = app.getPreferences();
        String camSsid = pref.getString("str.PairingCameraSsid");
        if(Utilities.isEmpty(camSsid)) {
            finishConnect(7);
            return;
        }

        // メンテナンスモードがサポートされている?
        CgiResponseParser param = app.getCameraConfig();
        if(param == null) {
            finishConnect(7);
            return;
        }
        if(!param.hasCgiParam("switch_cammode", "maintenance")) {
            finishConnect(3);
            return;
        }

        if(camSsid.equals(ssid)) {
            switchMaintenanceMode();
        } else {
            finishConnect(5);
        }
    }

    /**
     * Used when the app has a camera configuration and no rescan was asked for; it does not join
     * any network and only checks that a camera network id is stored.
     */
    private void checkConnectCamera() {
        AppLogger.log(TAG, TAG + ".connectCamera");

        WifiSwitcher switcher = app.getWifiSwitcher();
        int netId = switcher.getCameraNetId();
        AppLogger.log(TAG, TAG + ".connectCamera netId=" + netId);

        // A negative id gives 7 at once; otherwise polling starts through message 2 after 3000 ms.
        if(netId < 0) {
            // カメラ設定なし
            finishConnect(7);
        } else {
            // 接続チェック
            handler.sendEmptyMessageDelayed(2, 3000);
        }
    }

    /**
     * カメラに対して接続できてるか確認
     */
    private void checkConnectMode() {
        // Sends one request with a 3000 ms timeout. A reply only moves on to the capability check
        // when it is HTTP 200 with a non-empty body containing "<connectmode>"; any other reply
        // ends the attempt with 7 and is not retried.
        AppLogger.log(TAG, TAG + ".connectCheck");

        final String url = HttpClient.cameraUrl() + "/get_connectmode.cgi";
        app.getHttpClient().getWithTimeout(
                url,
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onReceive(int statusCode, Map headers, byte[] body) {
                        AppLogger.log(TAG, TAG + ".connectCheck.onReceive statusCode=" + statusCode);
                        // Responses that arrive after a finish or cancel are dropped, so they
                        // cannot start a second capability check.
                        if(finished) {
                            return;
                        }
                        if(HttpURLConnection.HTTP_OK != statusCode || null == body) {
                            finishConnect(7);
                            return;
                        }

                        // Decoded with the platform default charset; only the presence of the tag
                        // is checked, not its value.
                        String contentVal = new String(body);
                        if(Utilities.isEmpty(contentVal)) {
                            // 空チェック
                            finishConnect(7);
                            return;
                        }
                        AppLogger.log(TAG, TAG + ".connectCheck.onReceive contentVal=" + contentVal);

                        if(!contentVal.contains("<connectmode>")) {
                            // 異常
                            finishConnect(7);
                            return;
                        }

                        // 接続済みなのでステータスチェック
                        if(firmupMode) {
                            checkSupportCommandFirmup();
                        } else {
                            checkSupportCommand();
                        }
                    }

                    @Override
                    public void onError(int statusCode, Throwable error, int vendorCode) {
                        AppLogger.log(TAG, TAG + ".connectCheck.onError statusCode=" + statusCode + " venderCode=" + vendorCode);

                        // 接続失敗なのでretry
                        if(finished) {
                            return;
                        }
                        // Only transport errors are retried. Errors 1 to 9 each queue another poll
                        // 3000 ms later, and the tenth error reports 2.
                        retryCount++;
                        if(10 > retryCount) {
                            handler.sendEmptyMessageDelayed(2, 3000);
                        } else {
                            finishConnect(2);
                        }
                    }

                    @Override
                    public String getRequestInfo(long total, long read) {
                        return null;
                    }
                },
                3000
        );
    }

    /**
     * Message 1 goes to onConnectTimeout and message 2 to checkConnectMode; other codes are
     * ignored, as are all messages once the weak reference is cleared.
     */
    private class WeakHandler extends Handler {
        WeakReference owner;

        WeakHandler(CameraConnector owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraConnector outer = (CameraConnector) owner.get();
            if(outer == null) {
                return;
            }

            switch (msg.what) {
            case 1:
                outer.onConnectTimeout();
                break;
            case 2:
                outer.checkConnectMode();
                break;
            }
        }
    }

    /**
     * 接続モード（BLEリモート）による接続
     *
     * @param bScanAP
     * @param bFirmup
     * @param listener
     */
    public void startConnect(final boolean bScanAP, boolean bFirmup, ManualConnectListener listener) {
        // finished is cleared first so that even the null-app failure below is delivered. The
        // per-attempt fields are reset before the branch runs on a background thread.
        AppLogger.log(TAG, TAG + ".startConnect bScanAP=" + bScanAP + " bFirmup=" + bFirmup);
        finished = false;

        if(app == null) {
            finishConnect(7);
            return;
        }
        firmupMode = bFirmup;
        retryCount = 0;
        bleConnecting = false;
        manualListener = listener;
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WifiSwitcher switcher = app.getWifiSwitcher();
                boolean connectCamera = switcher.isConnectedToCameraAp();
                boolean isWifiPrivate= switcher.isWifiPrivateEnabled();
                CgiResponseParser param = app.getCameraConfig();

                // Reusing the current connection needs all three: a camera AP connection, private
                // Wi-Fi enabled and a cached camera configuration. Otherwise a rescan request or a
                // missing configuration leads to BLE or a Wi-Fi join, and anything else leads to
                // polling. The chosen branch starts on the executor thread, not the main thread.
                if(connectCamera && isWifiPrivate && param != null) {
                    // カメラAPに接続されている場合は接続状態のネットワーク経由でリクエストを送信する。
                    app.bindWifiNetwork();
                    // 接続モードチェック
                    if (firmupMode) {
                        checkSupportCommandFirmup();
                    } else {
                        checkSupportCommand();
                    }
                } else if(bScanAP || param == null) {
                    // BLE接続
                    tryBleConnect();
                } else {
                    // カメラAP接続
                    checkConnectCamera();
                }
            }
        });
        // The single task still runs after shutdown; no further tasks are accepted.
        executor.shutdown();
    }

    /**
     * WiFi接続のキャンセル
     */
    /** Same as {@link #startConnect(boolean, boolean, ManualConnectListener)}. */
    public void connectWifiAndStart(boolean bScanAP, boolean bFirmup, ManualConnectListener listener) {
        // Passes all three arguments through to startConnect unchanged.
        startConnect(bScanAP, bFirmup, listener);
    }

    public void cancelConnect () {
        // Stops timers, the BLE connect listener, Wi-Fi and HTTP without calling the result
        // listener. A running BLE detect stops at its next result.
        finished = true;
        // Unlike finishConnect, this also removes the BLE connect listener and cancels HTTP
        // requests through the app's client, and it never calls completeListener.
        app.getRemoteControl().removeConnectListener(bleConnectListener);
        handler.removeMessages(1);
        handler.removeMessages(2);
        if(wifiConnector != null) {
            // リソースの解放
            wifiConnector.setScanEnabled(false);
            wifiConnector.stop();
            wifiConnector.release();
            wifiConnector = null;
        }
        app.getHttpClient().cancel();
    }

    /**
     * WiFi接続 開始
     *
     * @param listener
     */
    public void connectWifi(WifiConnector.WifiConnectListener listener) {
        // Kept in the field, so cancelConnect and finishConnect stop and release it.
        if(wifiConnector == null) {
            // The connector is prepared with scanning on before the stored values are checked, so
            // an early return below leaves it prepared until cancelConnect or finishConnect
            // releases it.
            wifiConnector = new WifiConnector(app, app);
        }
        WifiConnector wifiConnectorStart = wifiConnector;

        wifiConnectorStart.setScanEnabled(true);
        wifiConnectorStart.setConnectListener(listener);
        wifiConnectorStart.prepare();

        SettingsStore prefs = app.getPreferences();
        QrCodeParser.QrInfo qrInfo = null;
        String ssid = prefs.getString("str.wifi.camera.ssid");
        String pass = prefs.getString("str.wifi.camera.password");
        int security = prefs.getInt("str.wifi.Security.Type");

        qrInfo = new QrCodeParser.QrInfo();
        // Returns without connecting when no SSID is stored, or when no password is stored and
        // manual connect is off. Example: SSID set, empty password and manual connect on still
        // connects with the empty password. Results go only to the caller's listener, and this
        // method schedules no timeout.
        if(Utilities.isEmpty(ssid) || (Utilities.isEmpty(pass) && !prefs.getBoolean("is.wifiManualConnect"))) {
            // カメラ未設定
            AppLogger.log(TAG, TAG + ".checkConnectWifi カメラを覚えていない");
            return;
        }
        if(ssid == null || ssid.isEmpty()) {
            qrInfo.ssid = app.getWifiSwitcher().getSsidByNetId(qrInfo.networkId);
        } else {
            qrInfo.ssid = ssid;
        }
        qrInfo.password = pass;
        qrInfo.securityType = security;
        qrInfo.networkId = -1;
        wifiConnectorStart.connect(qrInfo);
    }

    /**
     * Handles detect results from tryBleConnect. Every result except 5 stops the detect first. A
     * finished attempt stops the detect and ignores the result, 5 keeps waiting, 1 goes to
     * startWifiViaBle, and 0 inspects the devices found. Any other value falls back to
     * connectCameraAp.
     */
    private BleConnectManager.DetectListener bleDetectListener = new BleConnectManager.DetectListener() {
        @Override
        public void onDetectResult(int result, ArrayList deviceInfos) {
            AppLogger.log(TAG, TAG + ".OlyBleDetectListener result=" + result);

            final BleConnectManager bleManager = app.getRemoteControl();
            if(finished) {
                bleManager.stopDetect(bleDetectListener);
                return;
            }
            switch (result) {
            case 5:
                // 検索中
                AppLogger.log(TAG, TAG + ".OlyBleDetectListener 検索中");
                break;
            case 1:
                // すでに接続済み
                AppLogger.log(TAG, TAG + ".OlyBleDetectListener 既に接続済み");
                bleManager.stopDetect(bleDetectListener);
                startWifiViaBle();
                break;

            case 0:
                // 検索成功
                AppLogger.log(TAG, TAG + ".OlyBleDetectListener 検索成功");
                bleManager.stopDetect(bleDetectListener);
                // Only the first device in the list is examined; an empty or null list falls back
                // to the Wi-Fi join.
                if(deviceInfos == null || deviceInfos.isEmpty()) {
                    // 未対応
                    connectCameraAp();
                } else {
                    DeviceInfo deviceInfo = (DeviceInfo) deviceInfos.get(0);
                    boolean isPaired = deviceInfo.isPaired();
                    deviceInfo.isReady();
                    // A BLE connect is issued only for a device that is ready and not paired.
                    // Example: ready and paired goes to the Wi-Fi join; ready and unpaired
                    // connects.
                    if(!deviceInfo.isReady() || isPaired) {
                        // BLE未対応 or ペアリング済みの場合は接続をトライ
                        connectCameraAp();
                    } else {
                        // BLE接続の実行
                        bleConnecting = true;
                        // Uses the stored BLE name and password, with the value 8 passed as given;
                        // results arrive at bleConnectListener.
                        SettingsStore prefs = app.getPreferences();
                        bleManager.connect(prefs.getString("str.bleName"),
                                prefs.getString("str.blePass"), 8,
                                bleConnectListener);
                    }
                }
                break;

                default:
                // その他エラー時
                AppLogger.log(TAG, TAG + ".OlyBleDetectListener その他 result=" + result);
                bleManager.stopDetect(bleDetectListener);
                connectCameraAp();
                break;
            }
        }
    };

    /**
     * Has no finished check of its own; cancelConnect removes it instead. Each result other than 5
     * and 6 removes the listener before moving on.
     */
    private BleConnectManager.ConnectListener bleConnectListener = new BleConnectManager.ConnectListener() {
        @Override
        public void onConnectResult(int result) {
            AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult result=" + result);

            final BleConnectManager bleManager = app.getRemoteControl();
            switch (result) {
            case 6:
                // 接続中
                AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_CONNECTING");
                // fall through
            case 5:
                // 検索中
                AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_SEARCHING");
                // Codes 6 and 5 only log and keep the listener registered for the next result.
                break;

            // 0 falls through to 1, so a new connection and an existing one both continue to
            // startWifiViaBle.
            case 0:
                AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_SUCCESS");
                // fall through
            case 1:
                // BLE接続成功
                AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_ALREADY_CONNECTED");

                bleManager.removeConnectListener(bleConnectListener);
                startWifiViaBle();
                break;

                // Any failure code still tries the Wi-Fi join through connectCameraAp, so a BLE
                // failure is never reported as the result.
                default:
                    // その他エラー時
                    AppLogger.log(TAG, TAG + ".OlyBleConnectListener.onResult default");
                    bleManager.removeConnectListener(bleConnectListener);
                    connectCameraAp();
                    break;
            }
        }
    };

    /**
     * Wi-Fi outcomes of connectCameraAp. Joining the camera AP starts polling after 3000 ms, while
     * the 60-second timeout stays queued, and whichever decides first wins. Timeout and failure
     * report 2, access denied reports 4, and a Wi-Fi change only logs.
     */
    private WifiConnector.WifiConnectListener wifiListener = new WifiConnector.WifiConnectListener() {
        @Override
        public void onConnectCameraAp() {
            AppLogger.log(TAG, TAG + ".WifiConnectListner onConnectCameraAP");
            handler.sendEmptyMessageDelayed(2, 3000);
        }

        @Override
        public void onChangeWifi(boolean connected) {
            AppLogger.log(TAG, TAG + ".WifiConnectListner onChangeWifi");
        }

        @Override
        public void onConnectTimeout() {
            AppLogger.log(TAG, TAG + ".WifiConnectListner onConnectTimeout");
            finishConnect(2);
        }

        @Override
        public void onConnectionFailed(int code) {
            AppLogger.log(TAG, TAG + ".WifiConnectListner onConnectionFailed");
            finishConnect(2);
        }

        @Override
        public void onAccessDenied(String ssid, int code) {
            AppLogger.log(TAG, TAG + ".WifiConnectListner onAccessDeniedAP");
            finishConnect(4);
        }
    };


}
