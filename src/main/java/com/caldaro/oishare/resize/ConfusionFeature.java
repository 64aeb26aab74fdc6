package com.caldaro.oishare.resize;

import android.app.Activity;

/** Switches for optional features; each is on or off as the caller's default says. */
public class ConfusionFeature {

    /** Whether the movie resize choice is offered before transfer. */
    public static boolean isMovieResizeEnabled(Activity activity, boolean defaultValue) {
        return defaultValue;
    }

    /** Whether the track data import (confusion) settings are offered. */
    public static boolean isAvailable(Activity activity, boolean defaultValue) {
        return defaultValue;
    }
}
