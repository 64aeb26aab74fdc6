package base;

import android.content.Context;

/**
 * Start-up helper the application calls from attachBaseContext. It stood for installing secondary
 * dex files (MultiDex); on the supported API levels (24 and up) the runtime loads them itself, so
 * there is nothing to do.
 */
public final class AppHelper {

    private AppHelper() {
    }

    public static void install(Context context) {
    }
}
