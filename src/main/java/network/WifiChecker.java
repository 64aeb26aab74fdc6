package network;

import app.wifi2.DeviceHelper;

/** Another name of {@link DeviceHelper} (isWifiConnected). */
public abstract class WifiChecker extends DeviceHelper {
}
