package activity;

import android.content.Context;

/**
 * Called before the activity files are read for the track list. androidx DocumentFile, which the
 * files are read through, needs nothing set up first, so there is nothing to prepare.
 */
public abstract class DocumentFileFactory {
    public static void prepare(Context context) {
    }
}
