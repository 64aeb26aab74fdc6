package app.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import app.util.AppLogger;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.QrCodeParser;

import java.util.List;

/**
 * The switcher the application uses: joins the camera access point through WifiManager and
 * reports the result to the complete listener.
 */
public class WifiSwitcherImpl extends WifiSwitcher {

    private static final String TAG = "WifiSwitcherImpl";

    private final WifiManager manager;

    public WifiSwitcherImpl(OIShareApplication app) {
        super(app);
        this.manager = (WifiManager) app.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The network id in use for the camera, else the one saved in preferences. */
    @Override
    public int getCameraNetId() {
        int netId = getCurrentNetId();
        if (netId < 0) {
            netId = app.getPreferences().getInt("num.wifiNetId");
        }
        return netId;
    }

    @Override
    public void onWifiStateChanged() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onWifiStateChanged");
    }

    @Override
    public void onWifiEnableChanged(boolean enable) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onWifiEnableChanged " + enable);
    }

    @Override
    public void onCameraApStart() {
        AppLogger.debugIfLoggable(TAG, TAG + ".onCameraApStart");
    }

    /** Reports 0 (joined) or -1 (failed or dropped) to the complete listener once. */
    @Override
    public void onCameraApResult(boolean success) {
        AppLogger.debugIfLoggable(TAG, TAG + ".onCameraApResult " + success);
        OnCompleteListener2 listener = completeListener;
        if (listener != null) {
            completeListener = null;
            listener.onComplete(success ? 0 : -1);
        }
    }

    /**
     * Finds or adds the configuration for the camera network and asks the platform to join it.
     *
     * @return the network id (0 or more), -1 without a target, -10 when the network cannot be
     *         added, -11 when it cannot be enabled.
     */
    @Override
    public int connectToCameraAp(QrCodeParser.QrInfo qrInfo) {
        if (qrInfo == null) {
            return -1;
        }
        onCameraApStart();
        int netId = -1;
        List<WifiConfiguration> configs = manager.getConfiguredNetworks();
        if (qrInfo.ssid != null && !qrInfo.ssid.isEmpty()) {
            if (configs != null) {
                for (WifiConfiguration conf : configs) {
                    if (conf.SSID != null && conf.SSID.equals("\"" + qrInfo.ssid + "\"")) {
                        netId = conf.networkId;
                        break;
                    }
                }
            }
            if (netId < 0) {
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = "\"" + qrInfo.ssid + "\"";
                if (qrInfo.password == null || qrInfo.password.isEmpty()) {
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                } else {
                    conf.preSharedKey = "\"" + qrInfo.password + "\"";
                    conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                }
                netId = manager.addNetwork(conf);
                if (netId < 0) {
                    return -10;
                }
            }
        } else {
            netId = qrInfo.networkId;
            if (netId < 0) {
                return -1;
            }
        }
        if (!manager.enableNetwork(netId, true)) {
            return -11;
        }
        manager.reconnect();
        setCurrentNetId(netId);
        return netId;
    }

    @Override
    public int connectToCameraApWithListener(QrCodeParser.QrInfo qrInfo, OnCompleteListener2 listener) {
        setCompleteListener(listener);
        return connectToCameraAp(qrInfo);
    }
}
