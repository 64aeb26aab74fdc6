/*
 * Connects the phone to a camera's Wi-Fi access point, then sends HTTP requests to the camera's
 * CGI endpoints for GPS and sensor logs, media state and the play target slot. A connect attempt
 * starts in connectCamera. When preferences mark the camera as BLE-capable and a BLE name is
 * stored, BLE detection runs first, and a BLE connect follows if needed, so the camera can be
 * asked to start its access point. Otherwise, or when BLE gives up, connectWifi is reached
 * directly. The completeCallback field and the connecting flag are shared by the BLE listeners,
 * the WifiConnector callbacks and the main-looper timeout, and finishConnect ends an attempt by
 * releasing the connector, dropping the callback and removing the timeout. The request methods do
 * not touch that state; each one passes the status code, plus the body on success, to the listener
 * it is given.
 */
package com.caldaro.oishare.track;

import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.ble.control.DeviceInfo;
import app.util.AppLogger;
import app.util.CompleteListener;
import app.util.SettingsStore;
import app.util.Utilities;
import app.wifi.WifiConnector;
import app.wifi.WifiConnector.WifiConnectListener;

import com.caldaro.oishare.BleConnectManager;
import com.caldaro.oishare.HttpClient;
import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser.QrInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registers itself as the WifiConnector listener in initConnectHelper; every connector callback
 * except onChangeWifi ends in finishConnect.
 */
public class CameraConnectHelper implements WifiConnectListener {

    private static final String TAG = "d";

    private OIShareApplication application = null;
    private WifiConnector connectHelper = null;
    /**
     * Listener for the current attempt, set by connectCamera and cleared by finishConnect, so a
     * connector callback or timeout that arrives after an attempt has ended reports nothing.
     */
    private ConnectCallback completeCallback = null;
    private ConnectHandler handler = null;
    /**
     * True while the attempt is on the BLE route: set when startConnect begins detection, and
     * cleared wherever BLE detection or BLE connect falls back to plain Wi-Fi. Failure reports
     * read it, giving -1 while it is true and -4 when it is false.
     */
    private boolean connecting = false;

    /**
     * onManualConnect is called instead of onComplete when the manual Wi-Fi connect preference is
     * set.
     */
    public interface ConnectCallback extends CompleteListener {
        void onManualConnect();
    }

    /**
     * Holds the helper only weakly, so a pending 70-second timeout message does not keep it
     * reachable; if the helper has been collected, the message is dropped.
     */
    static class ConnectHandler extends Handler {
        WeakReference parent = null;

        ConnectHandler(CameraConnectHelper parent, Looper looper) {
            super(looper);
            if (AppLogger.isDebugLoggable()) {
                AppLogger.debug(TAG, "HomeActivity#HomeHander");
            }
            this.parent = new WeakReference(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraConnectHelper activity = (CameraConnectHelper) parent.get();
            if (activity == null) {
                AppLogger.debugIfLoggable(TAG, "parent is null");
                return;
            }

            // Message 1 is the overall Wi-Fi timeout posted by connectWifi; any other code is
            // ignored.
            switch (msg.what) {
                case 1 -> activity.handleTimeout();
            }
        }
    }

    /**
     * Receives results of the detection started in startConnect. Every result except 5 stops
     * detection first, so detection ends once a result is acted on.
     */
    private BleConnectManager.DetectListener bleDetectListener = new BleConnectManager.DetectListener() {
        @Override
        public void onDetectResult(int result, ArrayList bleInfoList) {
            AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener result=" + result);
            BleConnectManager bleMgr = application.getRemoteControl();
            switch (result) {
                case 0: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener 検索成功");
                    bleMgr.stopDetect(bleDetectListener);
                    // Only the first device found is considered. A ready, unpaired camera is
                    // connected over BLE with the stored name and password, and the flow continues
                    // in bleConnectListener with connecting still true. An empty list, a device
                    // that is not ready, or one already paired goes straight to Wi-Fi with
                    // connecting false.
                    if (bleInfoList != null && !bleInfoList.isEmpty()) {
                        DeviceInfo info = (DeviceInfo) bleInfoList.get(0);
                        boolean isPaired = info.isPaired();
                        if (info.isReady() && !isPaired) {
                            SettingsStore pre = application.getPreferences();
                            String bleSsid = pre.getString("str.bleName");
                            String blePass = pre.getString("str.blePass");
                            bleMgr.connect(bleSsid, blePass, 8, bleConnectListener);
                            return;
                        }
                    }
                    connecting = false;
                    connectWifi();
                    break;
                }
                // Result 1 leads to startWifiWithBle, the same step a completed BLE connect
                // reaches, and connecting stays true.
                case 1: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener 既に接続済み");
                    bleMgr.stopDetect(bleDetectListener);
                    startWifiWithBle();
                    break;
                }
                // Result 5 keeps detection running and waits for a later result.
                case 5: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener 検索中");
                    break;
                }
                // Any other result gives up on BLE and tries Wi-Fi with connecting false, so a
                // later failure is reported as -4.
                default: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleDetectListener その他 result=" + result);
                    bleMgr.stopDetect(bleDetectListener);
                    connecting = false;
                    connectWifi();
                    break;
                }
            }
        }
    };

    /**
     * Calls startAccessPoint on a one-shot background thread, then posts connectWifi to the main
     * looper 5000 ms after that call returns, so connectWifi runs on the main thread. Calling
     * shutdown right after execute lets the queued task finish and then ends the thread.
     */
    private void startWifiWithBle() {
        AppLogger.debugIfLoggable(TAG, TAG + ".startWifiWithBle");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                BleConnectManager bleManager = application.getRemoteControl();
                bleManager.getOlyBle().startAccessPoint(2, 10000);

                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        connectWifi();
                    }
                }, 5 * 1000);
            }
        });
        executor.shutdown();
    }

    /**
     * Receives results of the BLE connect started in bleDetectListener; it stays registered until
     * a result other than 5 or 6 arrives.
     */
    private BleConnectManager.ConnectListener bleConnectListener = new BleConnectManager.ConnectListener() {
        @Override
        public void onConnectResult(int result) {
            AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult result=" + result);
            BleConnectManager bleMgr = application.getRemoteControl();
            switch (result) {
                // Case 0 has no break, so success falls through to case 1 and is handled exactly
                // like an existing connection: unregister, then start the access point over BLE.
                case 0: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_SUCCESS");
                }
                case 1: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_ALREADY_CONNECTED");
                    bleMgr.removeConnectListener(bleConnectListener);
                    startWifiWithBle();
                    break;
                }
                // Case 6 falls through to case 5; both only log and keep the listener for a
                // further result.
                case 6: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_CONNECTING");
                }
                case 5: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult BLE_RESULT_SEARCHING");
                    break;
                }
                // Any other result unregisters the listener and falls back to a direct Wi-Fi
                // attempt with connecting false.
                default: {
                    AppLogger.debugIfLoggable(TAG, TAG + ".OlyBleConnectListener.onResult default");
                    bleMgr.removeConnectListener(bleConnectListener);
                    connecting = false;
                    connectWifi();
                    break;
                }
            }
        }
    };

    /**
     * The timeout handler is bound to the main looper, so handleTimeout always runs on the main
     * thread.
     */
    public CameraConnectHelper(OIShareApplication application) {
        this.application = application;
        this.handler = new ConnectHandler(this, Looper.getMainLooper());
    }

    /**
     * Builds a new WifiConnector each time connectWifi passes the manual-connect check. The field
     * keeps the latest one, so finishConnect can stop and release it and cancelConnect can cancel
     * it.
     */
    private void initConnectHelper() {
        AppLogger.debugIfLoggable(TAG, TAG + ".initConnectHelper");
        connectHelper = new WifiConnector(application.getApplicationContext(), application);
        connectHelper.setEnabled(true);
        connectHelper.setListener(this);
        connectHelper.start();
    }

    /**
     * Only security type 2 is checked against the platform; every other type passes. For example,
     * type 2 on an API 30 device that reports no WPA3-SAE support returns false, which connectWifi
     * turns into -5, while type 0 returns true on any level.
     */
    private boolean isSecurityTypeSupported(int securityType) {
        int deviceVersion = Build.VERSION.SDK_INT;
        WifiManager wifiManager = (WifiManager) application.getSystemService("wifi");
        boolean isWpa3SaeSupported = true;
        // WPA3-SAE support is queried on API level 29 and later. Earlier levels treat it as
        // supported.
        if (Build.VERSION_CODES.Q <= deviceVersion) {
            isWpa3SaeSupported = wifiManager.isWpa3SaeSupported();
        }
        return !(2 == securityType) || isWpa3SaeSupported;
    }

    /**
     * Picks the route. When the camera-supports-BLE preference is true and a BLE name is stored,
     * it starts BLE detection; otherwise it goes straight to connectWifi.
     */
    private void startConnect() {
        SettingsStore pre = application.getPreferences();
        boolean isCamera = pre.getBoolean("is.CameraSupportBleRelease");
        String bleSsid = pre.getString("str.bleName");
        if (isCamera && !Utilities.isEmpty(bleSsid)) {
            connecting = true;
            // Returns at once; bleDetectListener decides what runs next.
            application.getRemoteControl().startDetect(bleSsid, 10000, bleDetectListener);
            return;
        }
        connecting = false;
        connectWifi();
    }

    /**
     * Ends early in this order: already connected reports 0; manual connect hands off to
     * onManualConnect without creating a connector or finishing; a missing SSID or password
     * reports -2; an unsupported security type reports -5. Only when none of these applies does it
     * start the connect, with a 70-second guard.
     */
    private void connectWifi() {
        // When the app's Wi-Fi switcher already reports a connection, success is reported without
        // starting a new connect.
        if (application.getWifiSwitcher().isConnected()) {
            if (completeCallback != null) {
                completeCallback.onComplete(0,
                        null);
            }
            finishConnect();
            return;
        }

        SettingsStore pre = application.getPreferences();
        boolean isManualConnect = pre.getBoolean("is.wifiManualConnect");
        if (isManualConnect) {
            // マニュアル接続.
            completeCallback.onManualConnect();
            return;
        }

        // The connector is created before the credential checks; each early return below still
        // calls finishConnect, which releases it.
        initConnectHelper();

        String ssid = pre.getString("str.wifi.camera.ssid");

        String password = pre.getString("str.wifi.camera.password");
        int securityType = pre.getInt("str.wifi.Security.Type");
        QrInfo info = new QrInfo();
        if (Utilities.isEmpty(ssid)) {
            AppLogger.debugIfLoggable(TAG, "GpsLogCheckAndGetActivity.connectWifi " +
                    "カメラを覚えていない");
            if (completeCallback != null) {
                completeCallback.onComplete(-2,
                        null);
            }
            finishConnect();
            return;
        }

        // An empty stored password is treated the same as an unknown camera and yields -2.
        if (Utilities.isEmpty(password) && !pre.getBoolean("is.wifiManualConnect")) {
            AppLogger.debugIfLoggable(TAG, "GpsLogCheckAndGetActivity.connectWifi " +
                    "カメラを覚えていない");
            if (completeCallback != null) {
                completeCallback.onComplete(-2,
                        null);
            }
            finishConnect();
            return;
        }

        if (ssid != null && !ssid.isEmpty()) {
            info.ssid = ssid;
        } else {
            info.ssid = application.getWifiSwitcher().getSsid(info.networkId);
        }
        info.password = password;
        info.securityType = securityType;
        info.networkId = -1;

        if (!isSecurityTypeSupported(securityType)) {
            if (completeCallback != null) {
                completeCallback.onComplete(-5,
                        null);
            }
            finishConnect();
            return;
        }
        // The 70000 ms message 1 runs alongside the connector's own callbacks. Whichever outcome
        // comes first calls finishConnect, which removes the message and clears completeCallback,
        // so the outcomes that come later report nothing.
        connectHelper.connect(info);
        if (handler != null) {
            handler.sendEmptyMessageDelayed(1, 70000);
        }
    }

    /**
     * Reports -1 when Wi-Fi was reached through the BLE access-point start (connecting still true)
     * and -4 otherwise, the same mapping as onConnectTimeout.
     */
    private void handleTimeout() {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectTimeout");
        if (completeCallback != null) {
            int error = -1;
            if (!connecting) {
                error = -4;
            }
            completeCallback.onComplete(error, null);
        }
        finishConnect();
    }

    /**
     * Clearing completeCallback is what makes later connector callbacks and the timeout skip their
     * report. The timeout message is removed only if it is still pending.
     */
    private void finishConnect() {
        AppLogger.debugIfLoggable(TAG, TAG + ".finishConnectHelper");
        if (connectHelper != null) {
            connectHelper.setEnabled(false);
            connectHelper.stop();
            connectHelper.release();
        }

        completeCallback = null;
        if (handler != null && handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    /**
     * Accepts 0 through 399. For example, 200 and 302 are valid, while 404, 500 and the negative
     * codes used by this class are not.
     */
    public boolean isValidStatusCode(int statusCode) {
        return (statusCode >= 0) && (400 > statusCode);
    }

    /**
     * POSTs data to req_storegpsinfo.cgi, putting gpsInfo in the URL as the mode value and time as
     * the date value, unchanged.
     */
    public void requestStoreGpsInfo(String gpsInfo, String time, String data,
                                    final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".reqStoreGpsInfo");
        String url = HttpClient.cameraUrl() + "/req_storegpsinfo.cgi"
                + "?mode="
                + gpsInfo
                + "&date="
                + time;
        application.getHttpClient().post(url, data, new HttpClient.ResponseCallback() {
            @Override
            public synchronized void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".reqStoreGpsInfo onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public synchronized void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".reqStoreGpsInfo onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    int result = statusCode;
                    // Vendor code 4001 is reported in place of the HTTP status; for any other
                    // vendor code, statusCode is passed on.
                    if (4001 == vendorCode) {
                        result = vendorCode;
                    }
                    callback.onComplete(result, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * Only slots 1 and 2 are sent; 0 or 3, for example, report -1 at once and make no request.
     * Slot 2 becomes /set_playtargetslot.cgi?targetslot=2, and Locale.US keeps the digit ASCII.
     */
    public void setTargetSlot(int slot, final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".setTargetSlot slotNo=" + slot);
        if ((1 > slot) || (2 < slot)) {
            if (callback != null) {
                callback.onComplete(-1, null);
            }
            return;
        }
        String path = String.format(Locale.US,
                "/set_playtargetslot.cgi?targetslot=%d",
                slot);
        String url = HttpClient.cameraUrl() + path;

        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".setTargetSlot onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".setTargetSlot onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }

        });
    }

    @Override
    public void onConnectionFailed(int reason) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onConnectionFailed");
        if (completeCallback != null) {
            int error = -1;
            if (-2 == reason) {
                error = -3;
            } else if (!connecting) {
                error = -4;
            }
            completeCallback.onComplete(error, null);
        }
        finishConnect();
    }

    @Override
    public void onConnectTimeout() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onConnectTimeout");
        if (completeCallback != null) {
            int error = -1;
            if (!connecting) {
                error = -4;
            }
            completeCallback.onComplete(error, null);
        }
        finishConnect();
    }

    /**
     * POSTs the JSON to req_attachexifgps.cgi through postWithMode; errors pass the HTTP status on
     * and drop the vendor code.
     */
    public void transportToCamera(String jsonData, final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".transportToCamera");
        String urlPath = HttpClient.cameraUrl() + "/req_attachexifgps.cgi";
        application.getHttpClient().postWithMode(
                urlPath,
                jsonData,
                new HttpClient.ResponseCallback() {
                    @Override
                    public synchronized void onReceive(int statusCode, Map headers, byte[] body) {
                        AppLogger.debugIfLoggable(TAG, TAG + ".transportToCamera onReceive statusCode=" + statusCode);
                        if (callback != null) {
                            callback.onComplete(statusCode, body);
                        }
                    }

                    @Override
                    public synchronized void onError(int statusCode, Throwable error, int vendorCode) {
                        AppLogger.debugIfLoggable(TAG, TAG + ".transportToCamera onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                        if (callback != null) {
                            callback.onComplete(statusCode, null);
                        }
                    }

                    @Override
                    public String getRequestBody(long current, long total) {
                        return null;
                    }
                }, 0);
    }

    /**
     * Cancels the latest connector if one was created, then finishes. finishConnect clears
     * completeCallback without calling it, so this method itself sends the listener no report.
     */
    public void cancelConnect() {
        AppLogger.debugIfLoggable(TAG, TAG + ".cancelConnect");
        if (connectHelper != null) {
            connectHelper.cancel();
        }
        finishConnect();
    }

    @Override
    public void onConnectCameraAP() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onConnectCameraAP");
        if (completeCallback != null) {
            completeCallback.onComplete(0,
                    null);
        }
        finishConnect();
    }

    /**
     * GETs check_gpsrecording.cgi and passes the raw body on; on error the HTTP status is passed
     * on.
     */
    public void checkGpsRecording(final CompleteListener callback) {
        AppLogger.debug(TAG, TAG + ".checkGpsRecording");
        String url = HttpClient.cameraUrl() + "/check_gpsrecording.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debug(TAG, TAG + ".checkGpsRecording.onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debug(TAG, TAG + ".checkGpsRecording.onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * Unlike most requests here, an error is reported as -1 instead of the HTTP status, as in
     * getGpsLogList and getSensorLogList.
     */
    public void checkMountMedia(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".checkMoundMedia");
        String url = HttpClient.cameraUrl() + "/check_mountmedia.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkMoundMedia onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".checkMoundMedia onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(-1, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    public void checkSensorRecording(final CompleteListener callback) {
        AppLogger.debug(TAG, TAG + ".checkSensorRecording");
        String url = HttpClient.cameraUrl() + "/check_snsrecording.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debug(TAG, TAG + ".checkSensorRecording.onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debug(TAG, TAG + ".checkSensorRecording.onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * Wraps a plain listener whose onManualConnect does nothing, so when the manual Wi-Fi
     * preference is set, this listener gets no call at all.
     */
    public void connectCamera(CompleteListener listener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectCamera");
        completeCallback = new ConnectCallback() {
            @Override
            public void onManualConnect() {
            }

            @Override
            public void onComplete(int statusCode, byte[] data) {
                listener.onComplete(statusCode, data);
            }
        };
        startConnect();
    }

    /**
     * Overwrites any earlier attempt's callback without notifying it.
     */
    public void connectCamera(ConnectCallback listener) {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectCamera");
        completeCallback = listener;
        startConnect();
    }

    /**
     * GETs get_dcffilenum.cgi and passes the body on unparsed; on error the HTTP status is passed
     * on.
     */
    public void getDcfFileCount(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".getDcfFileCount");
        String url = HttpClient.cameraUrl() + "/get_dcffilenum.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getDcfFileCount onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getDcfFileCount onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * GETs get_gpsdivunit.cgi and passes the body on unparsed; on error the HTTP status is passed
     * on.
     */
    public void getGpsDivUnit(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize");
        String url = HttpClient.cameraUrl() + "/get_gpsdivunit.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * GETs get_gpsloglist.cgi; on error it reports -1, whatever the HTTP status was.
     */
    public void getGpsLogList(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".getGpsLogList");
        String url = HttpClient.cameraUrl() + "/get_gpsloglist.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {

            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getGpsLogList onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getGpsLogList onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(-1, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    @Override
    public void onAccessDeniedAP(String ssid, int connectionError) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onAccessDeniedAP");
        if (completeCallback != null) {
            completeCallback.onComplete(-1,
                    null);
        }
        finishConnect();
    }

    @Override
    public void onChangeWifi(boolean enabled) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onChangeWifi");
    }

    /**
     * GETs get_snsloglist.cgi; on error it reports -1, whatever the HTTP status was.
     */
    public void getSensorLogList(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".getSensorLogList");
        String url = HttpClient.cameraUrl() + "/get_snsloglist.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getSensorLogList onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getSensorLogList onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(-1, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /**
     * GETs get_unusedcapacity.cgi and passes the body on unparsed; on error the HTTP status is
     * passed on.
     */
    public void getUnusedSize(final CompleteListener callback) {
        AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize");
        String url = HttpClient.cameraUrl() + "/get_unusedcapacity.cgi";
        application.getHttpClient().get(url, new HttpClient.ResponseCallback() {
            @Override
            public void onReceive(int statusCode, Map headers, byte[] body) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize onReceive statusCode=" + statusCode);
                if (callback != null) {
                    callback.onComplete(statusCode, body);
                }
            }

            @Override
            public void onError(int statusCode, Throwable error, int vendorCode) {
                AppLogger.debugIfLoggable(TAG, TAG + ".getUnusedSize onError statusCode=" + statusCode + " vendorCode=" + vendorCode);
                if (callback != null) {
                    callback.onComplete(statusCode, null);
                }
            }

            @Override
            public String getRequestBody(long current, long total) {
                return null;
            }
        });
    }

    /** Track screens' name for connectCamera(ConnectCallback). */
    public void connectCameraWithCallback(ConnectCallback listener) {
        connectCamera(listener);
    }

    /** Pairing before a log transfer: the same connect flow and result codes as connectCamera. */
    public void requestPairing(CompleteListener listener) {
        connectCamera(listener);
    }

    /** TransLogTransfer's name for requestStoreGpsInfo: store mode, store key, log chunk. */
    public void storeGpsInfo(String mode, String key, String data, CompleteListener callback) {
        // The key is sent as the date query value of req_storegpsinfo.cgi.
        requestStoreGpsInfo(mode, key, data, callback);
    }

    /** TransLogTransfer's name for transportToCamera. */
    public void sendLogData(String data, CompleteListener callback) {
        transportToCamera(data, callback);
    }
}
