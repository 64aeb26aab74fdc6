package com.caldaro.oishare.info;

import app.wifi2.DeviceHelper;

/** Another name of {@link DeviceHelper} (isTablet). */
public abstract class TabletUtils extends DeviceHelper {
}
