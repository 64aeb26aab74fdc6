package com.caldaro.oishare;

import app.util.SettingsStore;

/**
 * Test-only overrides kept in the app settings. A value of 0 or below means no override.
 */
public class DebugSettings {
    private final SettingsStore settings;

    public DebugSettings(SettingsStore settings) {
        this.settings = settings;
    }

    /** Bulb time limit in minutes for live composite shooting, from "num.debugBulbLimitMinutes". */
    public int getBulbLimitMinutes() {
        return settings.getInt("num.debugBulbLimitMinutes");
    }
}
