/*
 * Exposes c2.MediaFile under the app.util package; each of the three constructors passes its
 * arguments unchanged to the matching superclass constructor.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

/**
 * Name under which callers use c2.MediaFile (the implementation).
 */
public class MediaFile extends c2.MediaFile {

    public MediaFile(Context context) {
        super(context);
    }

    public MediaFile(Context context, String existingFileName) {
        super(context, existingFileName);
    }

    public MediaFile(Context context, Uri sourceUri) {
        super(context, sourceUri);
    }
}
