/*
 * Tests importing and sharing from the image list, using the phone and camera setup of
 * ImageTransScreens. Each test sets transfer preferences, puts pictures on the camera, joins it,
 * opens the list with the expected count, and then acts. The gallery helper reads the media
 * provider back per volume, so saved files can be compared byte for byte with the camera's
 * pictures, or decoded to check their size. Import results are also read from the latest toast.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;
import com.caldaro.oishare.trans.ImageTransListActivity;
import java.awt.Color;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandInCamera;

/** Pictures chosen in the image list are saved into the phone's gallery (or the chosen card) and shared. */
@RunWith(RobolectricTestRunner.class)
public class ImageSaveTest extends ImageTransScreens {

    /** The gallery's saved pictures on a media volume: display name -> bytes (only finished, non-pending rows). */
    private Map<String, byte[]> gallery(String volume) throws Exception {
        // A LinkedHashMap keeps the DISPLAY_NAME sort order of the query, so key order can be
        // compared with a list.
        Map<String, byte[]> out = new LinkedHashMap<>();
        Uri collection = MediaStore.Images.Media.getContentUri(volume);
        // Only rows with IS_PENDING = 0 are read, so a file that is still being written is never
        // counted as saved.
        try (Cursor c = app.getContentResolver().query(collection,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.RELATIVE_PATH},
                MediaStore.Images.Media.IS_PENDING + " = 0", null, MediaStore.Images.Media.DISPLAY_NAME)) {
            while (c.moveToNext()) {
                // Every saved row must lie under DCIM/OMDS; one row elsewhere fails the whole
                // read.
                assertEquals("DCIM/OMDS", c.getString(2));
                // A row's content URI is the collection URI with its _ID appended.
                try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(collection, c.getString(0)))) {
                    out.put(c.getString(1), in.readAllBytes());
                }
            }
        }
        return out;
    }

    /** Select all, Import, and wait until the list says how many were saved. */
    private void importAll(ImageTransListActivity list) {
        // The reset makes the latest toast null, so the wait below ends only on a toast that came
        // from this import.
        ShadowToast.reset();
        assertTrue(phone.tap("trans_select_all"));
        assertTrue(phone.tap("trans_import"));
        // Returns only once a toast exists; the callers then check its text.
        assertTrue("saved", await(() -> ShadowToast.getTextOfLatestToast() != null));
    }

    @Test
    public void savesFullSizePicturesIntoThePhonesGallery() throws Exception {
        // With "original", the saved bytes must equal the camera's JPEG exactly, as the checks
        // below require.
        app.getPreferences().putSettingString("settings.imgTransSize", "original");
        StandInCamera.Image one = picture(1, "P1010001.JPG", jpeg(Color.RED, 1600, 1200));
        StandInCamera.Image two = picture(1, "P1010002.JPG", jpeg(Color.BLUE, 1600, 1200));
        joinCamera();
        ImageTransListActivity list = openList(2);

        importAll(list);
        assertEquals("2 images saved.", ShadowToast.getTextOfLatestToast());
        Map<String, byte[]> saved = gallery("external_primary");
        assertEquals(2, saved.size());
        assertArrayEquals(one.data, saved.get("P1010001.JPG"));
        assertArrayEquals(two.data, saved.get("P1010002.JPG"));
        // VOLUME_EXTERNAL also lists the same two rows, while the card volume holds none.
        assertEquals(2, gallery(MediaStore.VOLUME_EXTERNAL).size());
        assertEquals(0, gallery(SD_VOLUME).size());
    }

    @Test
    public void savesResizedPicturesOntoTheChosenCard() throws Exception {
        // The three settings ask for 1024x768 pictures saved to the card whose tree URI names
        // SD_VOLUME's DCIM folder.
        app.getPreferences().putSettingString("settings.imgTransSize", "1024x768");
        app.getPreferences().putBoolean("settings.imgTransUseSd", true);
        app.getPreferences().putString("settings.imgTransDest",
                "content://com.android.externalstorage.documents/tree/" + SD_VOLUME + "%3ADCIM");
        picture(1, "P1010001.JPG", jpeg(Color.GREEN, 1600, 1200));
        joinCamera();
        ImageTransListActivity list = openList(1);

        importAll(list);
        // Same wording as the app produces, including "images" for a count of 1.
        assertEquals("1 images saved.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, gallery("external_primary").size());
        byte[] saved = gallery(SD_VOLUME).get("P1010001.JPG");
        assertNotNull(saved);
        // The 1600×1200 source must have been scaled to 1024×768, a factor of 0.64 on both sides.
        Bitmap picture = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(1024, picture.getWidth());
        assertEquals(768, picture.getHeight());
    }

    @Test
    public void sharesAPicture() throws Exception {
        StandInCamera.Image one = picture(1, "P1010001.JPG", jpeg(Color.RED, 640, 480));
        joinCamera();
        ImageTransListActivity list = openList(1);
        GridView grid = list.findViewById(R.id.trans_grid);
        // A click on the first cell selects that picture, so Share has something to send.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Cleared so that the first activity read below is the chooser started by Share.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(phone.tap("trans_share"));
        Intent chooser = null;
        // Polls for up to 30 s, running the phone 200 at a time, until some activity is started.
        for (long end = System.currentTimeMillis() + 30000; chooser == null && System.currentTimeMillis() < end; ) {
            Phone.idle(200);
            chooser = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The shared stream must have exactly the camera picture's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(streams.get(0))) {
            assertArrayEquals(one.data, in.readAllBytes());
        }
    }

    @Test
    public void aFailedDownloadIsNotSaved() throws Exception {
        app.getPreferences().putSettingString("settings.imgTransSize", "original");
        StandInCamera.Image one = picture(1, "P1010001.JPG", jpeg(Color.RED, 640, 480));
        picture(1, "P1010002.JPG", jpeg(Color.BLUE, 640, 480));
        // The failing path is the picture's directory plus its name, as set by picture().
        camera.failTransfer("/DCIM/100STAND/P1010002.JPG");
        joinCamera();
        ImageTransListActivity list = openList(2);

        importAll(list);
        assertEquals("1 images saved.", ShadowToast.getTextOfLatestToast());
        Map<String, byte[]> saved = gallery("external_primary");
        // Only the first picture may appear; the failed one must leave no row behind.
        assertEquals(List.of("P1010001.JPG"), new ArrayList<>(saved.keySet()));
        assertArrayEquals(one.data, saved.get("P1010001.JPG"));
        // The picture that failed stays selected for another try.
        assertEquals("Images on the camera (1)", list.getTitle().toString());
        // Import stays enabled because one picture is still selected.
        assertTrue(list.findViewById(R.id.trans_import).isEnabled());
    }
}
