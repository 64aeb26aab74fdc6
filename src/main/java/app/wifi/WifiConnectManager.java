package app.wifi;

import java.util.EventListener;

/**
 * Holds the state listener that WifiConnect reports to. WifiConnector.WifiConnectListener extends
 * it, so every connector listener is also a state listener.
 */
public class WifiConnectManager {

    /**
     * The events WifiConnect posts to the main thread. Each has an empty default.
     */
    public interface WifiStateListener extends EventListener {
        default void onConnectionFailed(int code) {}
        default void onConnectTimeout() {}
        default void onConnected() {}
        default void onConnectError(String ssid, int code) {}
        default void onWifiChanged(boolean connected) {}
    }
}
