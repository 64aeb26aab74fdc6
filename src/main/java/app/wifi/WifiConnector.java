package app.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import app.util.AppLogger;
import app.util.SettingsStore;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;
import com.caldaro.oishare.QrCodeParser.QrInfo;

/**
 * Connects the phone to a camera access point: the caller sets a listener, starts the connector,
 * and hands it the camera's QR data. The steps (detection, joining, the camera request chain)
 * are those of {@link WifiConnect}; this class adds the public API and the network-change
 * receiver that starts each check.
 */
public class WifiConnector extends WifiConnect {

    private static final String TAG = "WifiConnector";

    /**
     * Connector events. WifiConnect raises the events of WifiStateListener; each default below
     * passes one on to the names the screens implement, all of which do nothing by default.
     */
    public interface WifiConnectListener extends WifiConnectManager.WifiStateListener {

        @Override
        default void onWifiChanged(boolean connected) {
            onChangeWifi(connected);
            onWifiState(connected);
            onStatusChanged(connected);
            onEnabledChanged(connected);
        }

        @Override
        default void onConnected() {
            onConnectCameraAP();
            onConnectCameraAp();
            onConnected(0);
            onSuccess();
        }

        @Override
        default void onConnectError(String ssid, int code) {
            onAccessDeniedAP(ssid, code);
            onAccessDeniedAp(ssid, code);
            onAccessDenied(ssid, code);
        }

        @Override
        default void onConnectTimeout() {
            onTimeout();
        }

        @Override
        default void onConnectionFailed(int code) {
            onConnectFailed(code);
            onError(code);
        }

        default void onChangeWifi(boolean connected) {}
        default void onWifiState(boolean connected) {}
        default void onStatusChanged(boolean connected) {}
        default void onEnabledChanged(boolean enabled) {}
        default void onConnectCameraAP() {}
        default void onConnectCameraAp() {}
        default void onConnected(int code) {}
        default void onSuccess() {}
        default void onAccessDeniedAP(String ssid, int code) {}
        default void onAccessDeniedAp(String ssid, int code) {}
        default void onAccessDenied(String ssid, int code) {}
        default void onTimeout() {}
        default void onConnectFailed(int code) {}
        default void onError(int code) {}
        default void onDisconnected() {}
        default void onReady() {}
        default void onStart() {}
        default void onRetry() {}
        default void onManualConnect() {}
        default void onSsidFound(String ssid, int rssi) {}
        default void onMessage(String message, int option) {}
        default void onStatus(String status, int code) {}
    }

    private BroadcastReceiver networkReceiver = null;
    private boolean connecting = false;
    private boolean autoRetry = false;
    private boolean forceConnect = false;
    private boolean manualConnect = false;
    private boolean restoreOnFail = false;
    private boolean retryEnabled = false;

    public WifiConnector(Context context, OIShareApplication app) {
        this(context, app, 60000L);
    }

    public WifiConnector(Context context, OIShareApplication app, long timeoutMs) {
        super(context, app, timeoutMs);
    }

    /** Saves the id of the phone's usual network, to return to it after the camera. */
    public static void storeNetworkId(SettingsStore settings, int netId) {
        settings.putInt("num.stdNetId", netId);
    }

    public void setConnectListener(WifiConnectListener listener) {
        setListener(listener);
    }

    public void setEnabled(boolean enabled) {
        setScanEnabledInner(enabled);
    }

    public void setScanEnabled(boolean enabled) {
        setScanEnabledInner(enabled);
    }

    public void setAutoRetry(boolean autoRetry) {
        this.autoRetry = autoRetry;
    }

    public void setForceConnect(boolean forceConnect) {
        this.forceConnect = forceConnect;
    }

    public void setManualConnect(boolean manualConnect) {
        this.manualConnect = manualConnect;
    }

    public void setRestoreOnFail(boolean restoreOnFail) {
        this.restoreOnFail = restoreOnFail;
    }

    public void setRetryEnabled(boolean retryEnabled) {
        this.retryEnabled = retryEnabled;
    }

    /**
     * Listens for network changes; each change runs a connection check.
     */
    public void start() {
        AppLogger.debugIfLoggable(TAG, TAG + ".start");
        if (networkReceiver == null) {
            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    requestCheckConnect(500L);
                }
            };
            IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(networkReceiver, filter);
        }
    }

    public void prepare() {
        start();
    }

    public void register() {
        start();
    }

    public void startScan() {
        start();
    }

    /** Stops detection and the network listener; the connector can be started again. */
    public void stop() {
        AppLogger.debugIfLoggable(TAG, TAG + ".stop");
        connecting = false;
        stopConnectInner();
        if (networkReceiver != null) {
            context.unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    public void cancel() {
        stop();
    }

    public void release() {
        stop();
        releaseInner();
    }

    public int connect(QrInfo qrInfo) {
        return connectCamera(qrInfo, forceConnect);
    }

    public int connect(QrInfo qrInfo, boolean force) {
        return connectCamera(qrInfo, force);
    }

    public int connectForResult(QrInfo qrInfo) {
        return connectCamera(qrInfo, forceConnect);
    }

    public int connectToAp(QrInfo qrInfo) {
        return connectCamera(qrInfo, forceConnect);
    }

    public int reconnect(QrInfo qrInfo) {
        return connectCamera(qrInfo, true);
    }

    public int resumeConnect(QrInfo qrInfo) {
        return connectCamera(qrInfo, forceConnect);
    }

    public int startConnect(QrCodeParser.QrInfo802 info) {
        return connectWithInfo(info, forceConnect);
    }

    public int connectWithInfo(QrCodeParser.QrInfo802 info, boolean force) {
        if (info == null) {
            return -1;
        }
        QrInfo qrInfo = new QrInfo();
        qrInfo.ssid = info.ssid;
        qrInfo.password = info.password;
        qrInfo.securityType = info.securityType;
        qrInfo.networkId = info.networkId;
        qrInfo.bleName = info.bleName;
        qrInfo.blePassword = info.blePassword;
        return connectCamera(qrInfo, force);
    }

    /**
     * Sets the target and checks the connection on each network change, without scanning for the
     * access point (the user joins it).
     *
     * @return 0 when started, -1 without a usable target.
     */
    public int check(QrInfo qrInfo) {
        int rc = prepareConnect(qrInfo);
        if (rc < 0) {
            return rc;
        }
        onTargetSet(qrInfo);
        setScanEnabledInner(false);
        start();
        requestCheckConnect(0L);
        return 0;
    }

    /** True while a connection check or join is running. */
    public boolean isChecking() {
        return isCheckRunning();
    }

    /** True once the camera answered after joining its access point. */
    public boolean isCameraConnected() {
        return isCameraConnectedInner();
    }

    /**
     * Sets the target and starts detection, the overall timeout and a first check.
     *
     * @return 0 when started, -1 without a usable target.
     */
    @Override
    public int connectCamera(QrInfo qrInfo, boolean force) {
        AppLogger.debugIfLoggable(TAG, TAG + ".connectCamera force=" + force);
        int rc = prepareConnect(qrInfo);
        if (rc < 0) {
            return rc;
        }
        onTargetSet(qrInfo);
        connecting = true;
        setScanEnabledInner(true);
        start();
        startConnectTimeout();
        requestCheckConnect(0L);
        return 0;
    }

    /**
     * Takes the target. Without an SSID the network id is used.
     *
     * @return 0, or -1 when there is neither an SSID nor a network id.
     */
    @Override
    public int prepareConnect(QrInfo qrInfo) {
        if (qrInfo == null) {
            return -1;
        }
        if ((qrInfo.ssid == null || qrInfo.ssid.isEmpty()) && qrInfo.networkId < 0) {
            return -1;
        }
        this.qrInfo = qrInfo;
        return 0;
    }

    @Override
    public void onTargetSet(QrInfo qrInfo) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onTargetSet " + qrInfo.ssid);
    }

    @Override
    public void onTargetReset(QrInfo qrInfo) {
        this.qrInfo = null;
    }

    @Override
    public void onConnectModeChanged(boolean connected) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onConnectModeChanged " + connected);
    }

    @Override
    public boolean isWifiConnected() {
        return app.getWifiSwitcher().isConnectedToCameraAp();
    }

    @Override
    public boolean isConnecting() {
        return connecting && !isCameraConnectedInner();
    }

    @Override
    public void onWifiFound() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onWifiFound");
    }

    @Override
    public void onWifiLost() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onWifiLost");
    }

    @Override
    public void onCameraReady() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onCameraReady");
    }
}
