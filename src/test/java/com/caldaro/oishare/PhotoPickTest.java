package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.ImageSelectActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import java.awt.Color;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's edit tile: pick a photo from the phone's gallery and open it in the crop screen; an empty gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest extends ImageTransScreens {

    @Before
    public void editGuideSeen() {
        app.getSettings().setFlag("is.ShowEdit", true);
    }

    /** Puts a JPEG into the phone's pictures (the gallery) and gives its URI. */
    private Uri galleryPhoto(int width, int height) throws Exception {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "P1010001.JPG");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg(Color.ORANGE, width, height));
        }
        return uri;
    }

    /** Home is up, its one-time notice closed; the edit tile is tapped. */
    private Activity tapEditTile() {
        ShadowDialog.reset();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof AlertDialog && notice.isShowing()) {
            ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            phone.run(1000);
        }
        assertTrue(phone.tap("layout_imgEdit"));
        return phone.runUntil(ImageSelectActivity.class, 30000);
    }

    @Test
    public void pickedPhotoOpensInTheCropScreen() throws Exception {
        Uri photo = galleryPhoto(1024, 768);
        Activity select = tapEditTile();
        assertTrue(select instanceof ImageSelectActivity);
        // The user picks the photo in the picker the screen opened.
        Intent pick;
        do {
            pick = shadowOf(select).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction()));
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        Activity crop = phone.runUntil(TrimmeActivity.class, 30000);
        assertTrue(String.valueOf(crop), crop instanceof TrimmeActivity);
        assertEquals(photo, crop.getIntent().getData());
        assertTrue(select.isFinishing());
    }

    @Test
    public void noPhotoOnThePhoneShowsTheEmptyState() throws Exception {
        Activity select = tapEditTile();
        assertTrue(select instanceof ImageSelectActivity);
        assertTrue(Phone.texts(select).contains(select.getString(R.string.image_select_no_photo)));
        phone.run(1000);
        assertTrue(phone.top() instanceof ImageSelectActivity);
    }
}
