package com.caldaro.oishare.connect;

import app.wifi.WifiSwitcher;

import com.caldaro.oishare.OIShareApplication;

/**
 * The camera connection as the home screen reads it; every answer comes from the application's
 * WifiSwitcher.
 */
public class BrowseState {

    private final OIShareApplication app;

    public BrowseState(OIShareApplication app) {
        this.app = app;
    }

    private WifiSwitcher switcher() {
        return app.getWifiSwitcher();
    }

    /** True while the phone is joined to the camera access point. */
    public boolean isWifiConnected() {
        return switcher().isConnectedToCameraAp();
    }

    /** True when the camera access point is in private (or play-only private) mode. */
    public boolean isPrivate() {
        return switcher().isWifiPrivateEnabled();
    }

    /** True when the camera access point is in play-only private mode. */
    public boolean isPlayMode() {
        return switcher().isWifiPlayOnlyPrivateEnabled();
    }

    public String getDeviceName() {
        return switcher().getDeviceName();
    }

    public String getSsid() {
        return switcher().getConnectedSsid();
    }

    public String getSsidByNetId(int netId) {
        return switcher().getSsidByNetId(netId);
    }

    /** False while the switcher is still turning Wi-Fi on or off or restoring a network. */
    public boolean isConnectChecked() {
        return !switcher().isApChangerBusy();
    }

    /** Saves the network the phone is joined to as the paired camera's network. */
    public void registerPairing() {
        int netId = switcher().getConnectedNetworkIdInner();
        if (0 <= netId) {
            app.getPreferences().putInt("num.wifiNetId", netId);
            switcher().setCurrentNetId(netId);
        }
    }
}
