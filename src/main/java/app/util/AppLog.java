/*
 * Thin static wrappers around android.util.Log that pass the caller's tag and message straight
 * through; error with a Throwable, logError and errorWithCause all end in Log.e. The level checks
 * ignore the caller's tag and ask Log.isLoggable about the fixed TAG, so one logcat property
 * setting for that tag switches every guarded debug call.
 */
package app.util;

import android.util.Log;

public abstract class AppLog {
    /**
     * Only this tag decides the level checks; messages are written under the tag passed to each
     * method.
     */
    private static final String TAG = "u";

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithCause(String tag, String block, Throwable cause) {
        Log.e(tag, block, cause);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void infoWithCause(String tag, String msg, Throwable cause) {
        Log.i(tag, msg, cause);
    }

    public static boolean isDebugLoggable() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    public static boolean isInfoLoggable() {
        return Log.isLoggable(TAG, Log.INFO);
    }

    public static final void debugIfLoggable(String tag, String msg) {
        if (isDebugLoggable()) {
            debug(tag, msg);
        }
    }

    public static boolean isEnabled() {
        return isDebugLoggable();
    }

    public static boolean isLoggable() {
        return isDebugLoggable();
    }

    public static boolean isDebug() {
        return isDebugLoggable();
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg, Throwable cause) {
        errorWithCause(tag, msg, cause);
    }

    public static void logError(String tag, String msg, Throwable cause) {
        errorWithCause(tag, msg, cause);
    }
}
