package app.util;

/** Another name of the static helpers in {@link Utilities}. */
public abstract class AppUtil extends Utilities {
}
