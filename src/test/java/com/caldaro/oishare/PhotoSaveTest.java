/*
 * Runs the whole edit-and-save path. A 2048x1536 gallery photo with EXIF tags is opened in the
 * crop screen, cut to 16:9 and passed to the tabbed editor, then saved after a confirmation and
 * shared. The saved file is found by display name through MediaStore, and its decoded bounds and
 * EXIF are checked against the save-size setting. saved and path are the two content-resolver
 * lookups the checks rely on.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import androidx.exifinterface.media.ExifInterface;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterService;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterThumbnailService;
import java.awt.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The edited photo is saved as a new JPEG in the phone's pictures, at the size the settings give, and shared. */
@RunWith(RobolectricTestRunner.class)
public class PhotoSaveTest extends PhotoEditScreens {

    @Test
    public void croppedPhotoIsSavedAndShared() throws Exception {
        // Settings › Edit: save size "Small" (longest side 1024).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting.save.size", "2").commit();
        // Worked size: a 16:9 crop of 2048x1536 is at most 2048x1152, and scaling its longest side
        // to 1024 gives 1024x576, the figures asserted after saving.
        Uri photo = galleryPhoto(Color.ORANGE, 2048, 1536);
        ExifInterface exif = new ExifInterface(path(photo));
        exif.setAttribute(ExifInterface.TAG_MAKE, "Stand-in Camera");
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2026:12:01 10:20:30");
        exif.setAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION, "2048");
        exif.setAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION, "1536");
        // The tags are written into the gallery file itself, so the saved copy shows which were
        // carried over and which were rewritten.
        exif.saveAttributes();
        // The editor's filter and thumbnail services are served before the crop screen opens, so
        // they are in place when the tab screen starts.
        phone.serve(ArtFilterService.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
        TrimmeActivity crop = openCrop(photo);
        assertTrue(phone.tapText("16:9"));
        phone.run(800);
        shadowOf(crop).clickMenuItem(R.id.action_save);
        MainTabActivity tabs = (MainTabActivity) phone.runUntil(MainTabActivity.class, 30000);
        phone.selectTab(tabs, "filter");

        // Save, confirmed in its dialog.
        ShadowDialog.reset();
        shadowOf(tabs).clickMenuItem(R.string.edit_save);
        phone.run(500);
        // The dialog record was reset before the menu click, so the latest dialog is the save
        // confirmation, whose text is checked before its positive button is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Phone.texts(confirm.getWindow().getDecorView()).contains(app.getString(R.string.edit_save_confirm)));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Saving is asynchronous: await polls until the first numbered file is in MediaStore and
        // the latest dialog has closed.
        assertTrue(await(() -> saved("OI000001.jpg") != null && !ShadowDialog.getLatestDialog().isShowing()));
        Uri saved = saved("OI000001.jpg");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // inJustDecodeBounds fills only outWidth and outHeight, without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path(saved), size);
        assertEquals(1024, size.outWidth);
        assertEquals(576, size.outHeight);
        ExifInterface kept = new ExifInterface(path(saved));
        // Make and original date must come through unchanged, while the pixel dimension tags are
        // rewritten to the saved 1024x576.
        assertEquals("Stand-in Camera", kept.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals("2026:12:01 10:20:30", kept.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("1024", kept.getAttribute(ExifInterface.TAG_PIXEL_X_DIMENSION));
        assertEquals("576", kept.getAttribute(ExifInterface.TAG_PIXEL_Y_DIMENSION));

        // Share: saved again as the next file and offered to the phone's share targets.
        shadowOf(tabs).clickMenuItem(R.string.edit_share_title);
        Intent chooser = Phone.awaitStarted(30000);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // Sharing saves again, so the stream points to the second numbered file rather than
        // OI000001.jpg.
        assertEquals(saved("OI000002.jpg"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The gallery's picture of that name, or null. */
    private Uri saved(String name) {
        // Matches DISPLAY_NAME through a bound argument; the first row's _ID is appended to the
        // primary external volume's content Uri, and an empty cursor gives null.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=?", new String[] {name}, null)) {
            return c.moveToFirst() ? Uri.withAppendedPath(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), c.getString(0)) : null;
        }
    }

    /** The file behind a gallery picture. */
    private String path(Uri picture) {
        // The DATA column holds the file path that ExifInterface and BitmapFactory need; the first
        // row is taken as the picture's.
        try (Cursor c = app.getContentResolver().query(picture, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
