/*
 * Drives Home's edit tile under Robolectric with the phone helper and galleryPhoto inherited from
 * PhotoEditScreens. tapEditTile starts HomeActivity, closes a showing alert if there is one, taps
 * the tile and waits for ImageSelectActivity. One test answers the screen's OPEN_DOCUMENT picker
 * with a gallery photo and expects TrimmeActivity to get that Uri while the select screen
 * finishes. The other adds no photo and expects the no-photo text, with the select screen still on
 * top a second later.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.ImageSelectActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import java.awt.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's edit tile: pick a photo from the phone's gallery and open it in the crop screen; an empty gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickTest extends PhotoEditScreens {

    /** Home is up, its one-time notice closed; the edit tile is tapped. */
    private Activity tapEditTile() {
        // Clearing the dialog record first means getLatestDialog below can only return a dialog
        // opened during this start.
        ShadowDialog.reset();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The notice is shown once only, so a missing notice is not a failure and the tile is
        // tapped either way.
        if (notice instanceof AlertDialog && notice.isShowing()) {
            ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            phone.run(1000);
        }
        assertTrue(phone.tap("layout_imgEdit"));
        return phone.runUntil(ImageSelectActivity.class, 30000);
    }

    @Test
    public void pickedPhotoOpensInTheCropScreen() throws Exception {
        Uri photo = galleryPhoto(Color.ORANGE, 1024, 768);
        Activity select = tapEditTile();
        assertTrue(select instanceof ImageSelectActivity);
        // The user picks the photo in the picker the screen opened.
        Intent pick;
        // The select screen may start other activities for result before the picker, so started
        // intents are taken in turn until the OPEN_DOCUMENT one.
        do {
            pick = shadowOf(select).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_OPEN_DOCUMENT.equals(pick.getAction()));
        // receiveResult matches on the intent that was started, so the picked request itself is
        // answered with RESULT_OK and the photo's Uri as data.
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
        // No gallery photo was added in this test, so the screen must show its no-photo string.
        assertTrue(Phone.texts(select).contains(select.getString(R.string.image_select_no_photo)));
        phone.run(1000);
        assertTrue(phone.top() instanceof ImageSelectActivity);
    }
}
