package app.util;

/** Another name of the app logger {@link AppLog}; callers use it for its class name as a log tag. */
public abstract class Logger extends AppLog {
}
