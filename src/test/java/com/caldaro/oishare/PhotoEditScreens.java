package com.caldaro.oishare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import com.caldaro.oishare.palette.jorudan.baseAct.ImageSelectActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import java.awt.Paint;
import java.io.OutputStream;
import org.junit.After;
import org.junit.Before;

/**
 * What the photo-edit tests share: a phone with a gallery (see ImageTransScreens) whose user has seen the edit guide;
 * a photo put into the gallery; Home's edit tile picks it and opens the crop screen, laid out and focused.
 */
public abstract class PhotoEditScreens extends ImageTransScreens {

    @Before
    public void editGuideSeen() {
        app.getSettings().setFlag("is.ShowEdit", true);
    }

    /** The crop is handed on through FileProvider, whose folder cache outlives each test (see TrackHubTest). */
    @Before
    @After
    public void forgetSharedFolders() throws Exception {
        new TrackHubTest().forgetSharedFolders();
    }

    /** Puts a JPEG of one colour (or a gradient) into the phone's pictures (the gallery) and gives its URI. */
    protected Uri galleryPhoto(Paint color, int width, int height) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "P1010001.JPG");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg(color, width, height));
        }
        return uri;
    }

    /** From Home, the edit tile; the user picks the photo in the system picker; the crop screen shows it, ready. */
    protected TrimmeActivity openCrop(Uri photo) {
        home();
        assertTrue(phone.tap("layout_imgEdit"));
        Activity select = phone.runUntil(ImageSelectActivity.class, 30000);
        Intent pick;
        do {
            pick = shadowOf(select).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction()));
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        TrimmeActivity crop = (TrimmeActivity) phone.runUntil(TrimmeActivity.class, 30000);
        phone.focus();
        phone.run(1000);
        return crop;
    }
}
