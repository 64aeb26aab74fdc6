/*
 * Robolectric tests of the full-screen pager and the empty-card message in the image list. The
 * pictures carry Exif that withExif writes losslessly into plain JPEGs, so the info line's text
 * can be checked. Because the test phone neither draws nor delivers input by itself, frame idles
 * the looper and draws into a bitmap, while the swipe and pinch are built from hand-made
 * MotionEvents sent to the pager. The page, shown and scale helpers read the result back: which
 * page view carries a given index tag, how wide its bitmap is, and its matrix scale.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.trans.ImageTransViewPager;
import com.caldaro.oishare.view.ScaleImageView;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One picture full screen: swipe to the next, pinch to zoom, its shooting data; and a card with no pictures. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewTest extends ImageTransScreens {

    @Test
    public void fullScreenSwipeAndZoom() throws Exception {
        // Shutter 1/250, aperture 28/10 (shown as F2.8), ISO 400.
        picture(1, "P1010001.JPG", withExif(jpeg(Color.RED, 1600, 1200), "2026:12:01 09:15:00", 1, 250, 28, 10, 400));
        // Shutter 1/60, aperture 8/1 (shown as F8), ISO 200.
        picture(1, "P1010002.JPG", withExif(jpeg(Color.BLUE, 1600, 1200), "2026:12:02 17:40:05", 1, 60, 8, 1, 200));
        joinCamera();
        ImageTransListActivity list = openList(2);
        GridView grid = list.findViewById(R.id.trans_grid);
        // Fetched here once, so the checks below read the same pager.
        ImageTransViewPager pager = list.findViewById(R.id.trans_pager);

        // A long press opens the picture full screen (the newest first).
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        // The pager appears at once; its bitmap arrives later, which is why the next line waits.
        assertEquals(View.VISIBLE, pager.getVisibility());
        // A width of 1600 means the full-size picture, not a thumbnail, is on page 0.
        assertTrue("full picture", await(() -> shown(page(pager, 0)) == 1600));
        // With its shooting data from the picture's Exif.
        TextView exif = list.findViewById(R.id.trans_exif);
        assertTrue(await(() -> exif.getVisibility() == View.VISIBLE));
        // Page 0 is P1010002, the newest, so its values 1/60, F8 and ISO200 appear.
        assertExif(exif.getText().toString(), "STANDIN-1", "1/60", "F8", "ISO200");

        // A swipe to the left shows the next picture, which is then fetched full size.
        long t = SystemClock.uptimeMillis();
        // Two frames let the pager lay out and draw before the drag starts.
        frame(pager);
        frame(pager);
        // The finger goes down at x 280.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 280, 200, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move goes 26 further left, so ten moves reach x 20, a drag of 260 over 100 ms.
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 280 - i * 26, 200, 0));
            frame(pager);
        }
        // Released at x 20, 110 ms after the down event, which ends the swipe.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 20, 200, 0));
        assertTrue("next page", await(() -> pager.getCurrentItem() == 1));
        // Page 1 must also be replaced by a bitmap 1600 wide.
        assertTrue("next full picture", await(() -> shown(page(pager, 1)) == 1600));
        ScaleImageView second = page(pager, 1);
        // The full-size fetch for page 1 (P1010001, the older picture) is a resize request with
        // size 2048.
        assertTrue(camera.getRequestLog().contains("GET /get_resizeimg.cgi?DIR=/DCIM/100STAND/P1010001.JPG&size=2048"));
        // Waiting for ISO400 ensures the info line has switched to page 1's picture and is not
        // still showing page 0's text.
        assertTrue(await(() -> exif.getVisibility() == View.VISIBLE && exif.getText().toString().contains("ISO400")));
        assertExif(exif.getText().toString(), "STANDIN-1", "1/250", "F2.8", "ISO400");

        // Two fingers spreading apart zoom in.
        float before = scale(second);
        // Fingers start 100 apart and end 220 apart.
        pinch(pager, 100, 220);
        // The horizontal scale must grow by more than 30%.
        assertTrue("zoomed in", scale(second) > before * 1.3f);
    }

    @Test
    public void anEmptyCardSaysSo() throws Exception {
        // No pictures were added, so the camera reports an empty /DCIM.
        joinCamera();
        ImageTransListActivity list = openList(0);
        TextView status = list.findViewById(R.id.trans_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("There are no images on the camera.", status.getText().toString());
        // Proves the empty message follows an actual list request to the camera.
        assertTrue(camera.getRequestLog().contains("GET /get_imglist.cgi?DIR=/DCIM"));
    }

    private static void assertExif(String text, String... parts) {
        // Each part is checked on its own, so a failure names the missing part together with the
        // full text.
        for (String part : parts) assertTrue(part + " in " + text, text.contains(part));
    }

    /** The JPEG with Exif as a camera writes it: maker, model, shooting date, shutter speed, aperture, ISO. */
    private static byte[] withExif(byte[] jpeg, String date, int shutterNum, int shutterDen, int fNum, int fDen, int iso)
            throws Exception {
        // Make and model go in the root (IFD0) directory; date, exposure, f-number and ISO go in
        // the Exif directory.
        TiffOutputSet set = new TiffOutputSet();
        TiffOutputDirectory root = set.getOrCreateRootDirectory();
        root.add(TiffTagConstants.TIFF_TAG_MAKE, "STANDIN");
        root.add(TiffTagConstants.TIFF_TAG_MODEL, "STANDIN-1");
        TiffOutputDirectory exif = set.getOrCreateExifDirectory();
        exif.add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, date);
        exif.add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, new RationalNumber(shutterNum, shutterDen));
        exif.add(ExifTagConstants.EXIF_TAG_FNUMBER, new RationalNumber(fNum, fDen));
        // ISO is written as a short value, so it must fit in 16 bits.
        exif.add(ExifTagConstants.EXIF_TAG_ISO, (short) iso);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A lossless rewrite replaces only the metadata, so the JPEG's pixel data stays as it was.
        new ExifRewriter().updateExifMetadataLossless(jpeg, out, set);
        return out.toByteArray();
    }

    /** One screen frame passes: the looper runs and the view draws (the test phone draws nothing by itself). */
    private static void frame(View view) {
        // Runs the main looper ahead by 17 ms, so pending animation and scroll callbacks fire.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(17));
        // The view must already have a non-zero size, since a bitmap cannot be created at width or
        // height 0.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(b));
    }

    private static ScaleImageView page(ImageTransViewPager pager, int index) {
        // Pages are found by their Integer tag, which equals their position.
        return (ScaleImageView) pager.findViewWithTag(index);
    }

    /** The width of the bitmap a page shows, or 0. */
    private static int shown(ScaleImageView page) {
        // Returns 0 when the page doesn't exist yet or holds no bitmap drawable, so await keeps
        // polling.
        return page != null && page.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static float scale(ScaleImageView page) {
        // getValues fills all nine entries of the 3×3 matrix; MSCALE_X is the horizontal scale.
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the pager, centred, from gap apart to spread apart. */
    private static void pinch(View target, float gap, float spread) {
        // Both fingers stay on the horizontal line through the view's centre.
        float cx = target.getWidth() / 2f, cy = target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        props[0].toolType = props[1].toolType = MotionEvent.TOOL_TYPE_FINGER;
        // The first finger goes down where the pinch starts, half the gap left of centre.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx - gap / 2, cy, 0));
        for (int i = 0; i <= 10; i++) {
            // d is half the distance between the fingers: at gap 100 and spread 220 it is 50 at i
            // 0, 80 at i 5 and 110 at i 10.
            float d = (gap + (spread - gap) * i / 10f) / 2;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = cx - d; a.y = cy; a.pressure = b.pressure = 1; a.size = b.size = 1;
            b.x = cx + d; b.y = cy;
            // At i 0 the second pointer goes down, with its index 1 shifted into the action; every
            // later step is a move.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            // The events are 10 ms apart, and both pointers are given on every event.
            target.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 + i * 10, action, 2, props,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
            // After the last move, pointer 1 is lifted at the spread position.
            if (i == 10) {
                target.dispatchTouchEvent(MotionEvent.obtain(t, t + 130, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                        2, props, new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
        // The last finger is lifted where it ended, spread/2 left of centre.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, cx - spread / 2, cy, 0));
    }
}
