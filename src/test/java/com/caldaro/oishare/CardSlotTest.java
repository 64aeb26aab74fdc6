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
        StandInCamera.Image b = picture(1, "P1010002.JPG", jpeg(Color.YELLOW, 640, 480));
        picture(1, "P1010003.JPG", jpeg(Color.BLUE, 640, 480));
        StandInCamera.Image c = picture(2, "P2020001.JPG", jpeg(Color.GREEN, 640, 480));
        picture(2, "P2020002.JPG", jpeg(Color.GRAY, 640, 480));
        camera.reserve(1, a);
        camera.reserve(1, b);
        camera.reserve(2, c);
        joinCamera();

        ShadowDialog.reset();
        phone.start(new Intent(app, HomeActivity.class));
        assertTrue("offer to import", await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing()
                    && Phone.texts(d.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("marked for sharing"));
        }));
        // Both cards' reservations are counted, though Home's permission chain asks for the count again meanwhile.
        List<String> offer = Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(offer.toString(), offer.contains("3 images are marked for sharing."));
        // Home read the play card, then the reservations of card 1 and of card 2.
        List<String> count = requestsFrom("get_playtargetslot");
        assertEquals(List.of("GET /get_playtargetslot.cgi", "GET /set_playtargetslot.cgi?targetslot=1", "GET /get_rsvimglist.cgi",
                "GET /set_playtargetslot.cgi?targetslot=2", "GET /get_rsvimglist.cgi"), count.subList(0, 5));

        // Import: the list shows card 1 with its reserved pictures chosen.
        assertTrue(phone.tap("button1"));
        ImageTransListActivity list = (ImageTransListActivity) phone.runUntil(ImageTransListActivity.class, 30000);
        GridView grid = list.findViewById(R.id.trans_grid);
        assertTrue(await(() -> grid.getAdapter().getCount() == 3));
        assertEquals(1, camera.getPlayTargetSlot());
        assertEquals("Images on the camera (2)", list.getTitle().toString());

        // Importing them goes on to card 2, whose list shows next and whose reserved picture is imported in turn.
        ShadowToast.reset();
        assertTrue(phone.tap("trans_import"));
        assertTrue(await(() -> camera.getReserved(2).isEmpty() && "1 images saved.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(Set.of(), camera.getReserved(1));
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(2, ShadowToast.shownToastCount());
        // Only the reserved pictures were sent.
        assertFalse(camera.getRequestLog().stream().anyMatch(r -> r.contains("resizeimg.cgi?DIR=/DCIM/100STAND/P1010003.JPG")
                || r.contains("resizeimg.cgi?DIR=/DCIM/100STAND/P2020002.JPG")));

        // Leaving the list puts the camera back on the card it played from.
        list.onBackPressed();
        assertTrue(await(() -> camera.getPlayTargetSlot() == 1));
    }
}
