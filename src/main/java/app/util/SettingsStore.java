package app.util;

import android.content.Context;

/** The name most callers use for the settings store; the implementation is {@link AppSettings}. */
public class SettingsStore extends AppSettings {

    public SettingsStore(Context context) {
        super(context);
    }
}
