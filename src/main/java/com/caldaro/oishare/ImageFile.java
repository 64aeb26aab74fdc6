package com.caldaro.oishare;

import android.content.Context;
import android.net.Uri;

/**
 * Name under which callers use c2.MediaFile (the implementation), through app.util.MediaFile.
 */
public class ImageFile extends app.util.MediaStoreFile {

    public ImageFile(Context context) {
        super(context);
    }

    public ImageFile(Context context, String existingFileName) {
        super(context, existingFileName);
    }

    public ImageFile(Context context, Uri sourceUri) {
        super(context, sourceUri);
    }
}
