package app.util;

import android.content.Context;
import android.net.Uri;

/**
 * Name under which callers use c2.MediaFile (the implementation), through app.util.MediaFile.
 */
public class MediaStoreFile extends MediaFile {

    public MediaStoreFile(Context context) {
        super(context);
    }

    public MediaStoreFile(Context context, String existingFileName) {
        super(context, existingFileName);
    }

    public MediaStoreFile(Context context, Uri sourceUri) {
        super(context, sourceUri);
    }
}
