package base;

import android.app.Application;

/** Superclass of the application class: a plain Application. */
public class BaseApplication extends Application {
}
