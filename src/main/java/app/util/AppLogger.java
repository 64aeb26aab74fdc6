package app.util;

/** The name most callers use for the app logger; the implementation is {@link AppLog}. */
public abstract class AppLogger extends AppLog {
}
