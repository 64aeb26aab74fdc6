/*
 * A Robolectric test that opens ImageTransListActivity against a two-picture StandInCamera and
 * checks that the grid shows both pictures with thumbnails. It polls in two stages, waiting first
 * for the adapter to hold two items and then, after the grid has been measured and laid out by
 * hand, for both child thumbnails to get a drawable.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import com.caldaro.oishare.trans.ImageTransListActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCamera;

/** The image list shows the pictures on the stand-in camera's card. */
@RunWith(RobolectricTestRunner.class)
public class ImageListTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    @Test
    public void showsTheCamerasImages() throws Exception {
        camera = ImageTransScreens.twoPictureCamera();

        ImageTransListActivity list = Robolectric.buildActivity(ImageTransListActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.trans_grid);
        // Polls for up to 30 s of wall-clock time, letting the phone run 200 between checks, until
        // the adapter reports both pictures.
        for (long end = System.currentTimeMillis() + 30000; grid.getAdapter().getCount() < 2 && System.currentTimeMillis() < end; ) {
            Phone.idle(200);
        }
        // Runs after the loop has ended, so a timeout fails here with the count that was actually
        // reached.
        assertEquals(2, grid.getAdapter().getCount());
        // The grid is measured and laid out at 480×800 so that it creates child views; without
        // this, getChildCount stays 0.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // Breaks out as soon as two children exist and both thumbnails are set; on timeout the
        // assertions below report what is missing.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Phone.idle(200)) {
            if (grid.getChildCount() == 2
                    && ((ImageView) grid.getChildAt(0).findViewById(R.id.trans_item_thumb)).getDrawable() != null
                    && ((ImageView) grid.getChildAt(1).findViewById(R.id.trans_item_thumb)).getDrawable() != null) break;
        }
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < 2; i++) {
            ImageView thumb = grid.getChildAt(i).findViewById(R.id.trans_item_thumb);
            assertNotNull("thumbnail " + i, thumb.getDrawable());
        }
    }
}
