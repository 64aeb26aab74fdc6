package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import java.awt.Color;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.StandInCamera;

/**
 * A camera with two cards: Home reads the share reservations of both cards (switching the camera's play card and
 * back), offers to import them, and the list imports the reserved pictures and clears the reservations.
 */
@RunWith(RobolectricTestRunner.class)
public class CardSlotTest extends ImageTransScreens {

    /** The card and reservation requests from the first one that contains from (that one included). */
    private List<String> requestsFrom(String from) {
        List<String> log = camera.getRequestLog();
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).contains(from)) {
                List<String> out = new java.util.ArrayList<>(List.of(log.get(i)));
                log.subList(i + 1, log.size()).stream().filter(r -> r.contains("rsvimglist") || r.contains("playtargetslot")).forEach(out::add);
                return out;
            }
        }
        return List.of();
    }

    @Test
    public void reservationsOnBothCardsAreImportedAndCleared() throws Exception {
        camera.setSlotCount(2);
        StandInCamera.Image a = picture(1, "P1010001.JPG", jpeg(Color.RED, 640, 480));
        picture(1, "P1010002.JPG", jpeg(Color.BLUE, 640, 480));
        StandInCamera.Image c = picture(2, "P2020001.JPG", jpeg(Color.GREEN, 640, 480));
        camera.reserve(1, a);
        camera.reserve(2, c);
        joinCamera();

        ShadowDialog.reset();
        phone.start(new Intent(app, HomeActivity.class));
        assertTrue("offer to import", await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && Phone.texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("marked for sharing"));
        }));
        // Home read the play card, then the reservations of card 1 and of card 2.
        List<String> count = requestsFrom("get_playtargetslot");
        assertEquals(List.of("GET /get_playtargetslot.cgi", "GET /set_playtargetslot.cgi?targetslot=1", "GET /get_rsvimglist.cgi",
                "GET /set_playtargetslot.cgi?targetslot=2", "GET /get_rsvimglist.cgi"), count.subList(0, 5));

        // Import: Home puts the camera back on the card it played from, and the list shows that card with the
        // reserved picture chosen.
        assertTrue(phone.tap("button1"));
        ImageTransListActivity list = (ImageTransListActivity) phone.runUntil(ImageTransListActivity.class, 30000);
        GridView grid = list.findViewById(R.id.trans_grid);
        assertTrue(await(() -> grid.getAdapter().getCount() == 2));
        assertEquals(1, camera.getPlayTargetSlot());
        assertEquals("Images on the camera (1)", list.getTitle().toString());

        ShadowToast.reset();
        assertTrue(phone.tap("trans_import"));
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("1 images saved.", ShadowToast.getTextOfLatestToast());
        // The reservations are read again on card 1, then on card 2.
        assertTrue(await(() -> requestsFrom("get_resizeimg.cgi?DIR=/DCIM/100STAND/P1010001.JPG").size() >= 4));
        assertEquals(List.of("GET /get_rsvimglist.cgi", "GET /set_playtargetslot.cgi?targetslot=2", "GET /get_rsvimglist.cgi"),
                requestsFrom("get_resizeimg.cgi?DIR=/DCIM/100STAND/P1010001.JPG").subList(1, 4));
        assertEquals(Set.of(), camera.getReserved(1));
        assertEquals(Set.of("/DCIM/100STAND/P2020001.JPG"), camera.getReserved(2));
        assertEquals(2, camera.getPlayTargetSlot());
        // Only the reserved picture was sent.
        assertFalse(camera.getRequestLog().stream().anyMatch(r -> r.contains("resizeimg.cgi?DIR=/DCIM/100STAND/P1010002.JPG")));
    }
}
