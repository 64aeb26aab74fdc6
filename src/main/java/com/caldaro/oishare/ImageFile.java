package com.caldaro.oishare;

import android.content.Context;
import android.net.Uri;

/**
 * Name under which callers use c2.MediaFile (the implementation).
 */
public class ImageFile extends c2.MediaFile {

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
