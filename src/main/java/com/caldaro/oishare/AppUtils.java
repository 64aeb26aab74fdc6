package com.caldaro.oishare;

import app.util.Utilities;

/** Another name of the static helpers in {@link Utilities}. */
public abstract class AppUtils extends Utilities {
}
