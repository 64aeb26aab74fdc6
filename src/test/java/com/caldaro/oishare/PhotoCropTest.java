/*
 * Tests the crop screen end to end: each test puts a photo into the gallery, opens it in the crop
 * screen through openCrop, drives it with taps, menu items and drags, and reads its state back.
 * The frame's shape comes from the overlay view's rectangle, the picture's turn from the preview's
 * image matrix, and the thumbnails from the strip's bitmaps. After each input the helpers run the
 * phone for a while, so every reading is taken once the screen has settled. assertCovered checks
 * after every change that the turned and scaled picture still fills the frame.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import com.caldaro.oishare.palette.jorudan.baseView.CropOverlayView;
import java.awt.Color;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The crop screen: a ratio chosen from the strip, a quarter turn, a fine turn; OK opens the edit tabs with the crop. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCropTest extends PhotoEditScreens {

    @Test
    public void croppedAndTurnedPhotoOpensInTheEditTabs() throws Exception {
        // A 2048x1536 photo is 4:3, so choosing 16:9 must narrow the frame, and the quarter turn
        // must swap it to 9:16.
        TrimmeActivity crop = openCrop(galleryPhoto(Color.ORANGE, 2048, 1536));
        choose(crop, "16:9");
        assertEquals(16 / 9f, aspect(frame(crop)), 0.02);
        shadowOf(crop).clickMenuItem(R.id.action_rotate);
        // Lets the quarter turn finish, so the frame reads about 0.5625 (9/16) and the angle reads
        // 90.
        phone.run(600);
        assertEquals(9 / 16f, aspect(frame(crop)), 0.02);
        assertEquals(90, angle(crop), 0.5);
        // The fine turn adds to the quarter turn on the same matrix, so 90 - 6 reads as 84.
        turnFine(crop, -6);
        assertEquals(84, angle(crop), 0.5);
        assertCovered(crop);

        shadowOf(crop).clickMenuItem(R.id.action_save);
        Activity tabs = phone.runUntil(MainTabActivity.class, 30000);
        assertTrue(String.valueOf(tabs), tabs instanceof MainTabActivity);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, decoding fills only outWidth and outHeight and loads no
        // pixels, so the saved picture's size is read cheaply.
        try (InputStream in = app.getContentResolver().openInputStream(tabs.getIntent().getData())) {
            BitmapFactory.decodeStream(in, null, size);
        }
        assertEquals(9 / 16f, size.outWidth / (float) size.outHeight, 0.02);
        // 512 is the smallest side the save accepts (see tooSmallCropIsRefused), and 2048 is the
        // source's longest side.
        assertTrue(size.outWidth + "x" + size.outHeight, size.outWidth >= 512 && size.outHeight < 2048);
    }

    /** Each ratio of the strip: its thumbnail and the crop frame take that shape, centred, as large as the area lets. */
    @Test
    public void eachRatioShapesItsThumbnailAndTheCropFrame() throws Exception {
        TrimmeActivity crop = openCrop(galleryPhoto(Color.BLUE, 1024, 768));
        LinearLayout strip = crop.findViewById(R.id.thumbnailViewRoot);
        // The strip holds eight children: the photo's own shape first, then seven labelled ratios.
        assertEquals(8, strip.getChildCount());
        View preview = crop.findViewById(R.id.previewImageView);
        // The frame must fit inside the preview less 60 pixels each way; because it is centred,
        // that leaves at least 30 pixels on each side.
        float areaWidth = preview.getWidth() - 60, areaHeight = preview.getHeight() - 60;
        // Child 0 has the photo's own 1024x768 shape, 4:3, and no ratio label, so the loop below
        // starts at 1.
        assertEquals(4 / 3f, aspect(thumbnail(strip, 0)), 0.02);
        for (int i = 1; i < strip.getChildCount(); i++) {
            String label = ((TextView) strip.getChildAt(i).findViewById(R.id.thumbnailTitle)).getText().toString();
            String[] r = label.split(":");
            // A label such as "16:9" gives 16 / 9, about 1.778.
            float ratio = Float.parseFloat(r[0]) / Float.parseFloat(r[1]);
            choose(crop, label);
            RectF f = frame(crop);
            assertEquals(label, ratio, aspect(f), 0.02);
            // Thumbnails are small bitmaps whose sizes round to whole pixels, so they get a looser
            // tolerance than the frame.
            assertEquals(label, ratio, aspect(thumbnail(strip, i)), 0.03);
            assertEquals(preview.getWidth() / 2f, f.centerX(), 1);
            assertEquals(preview.getHeight() / 2f, f.centerY(), 1);
            assertTrue(label, f.width() <= areaWidth + 1 && f.height() <= areaHeight + 1);
            // "As large as the area lets" means one side meets the area within a pixel.
            assertTrue(label, Math.abs(f.width() - areaWidth) < 1 || Math.abs(f.height() - areaHeight) < 1);
            assertCovered(crop);
        }
        // The fine turn stops at 20 degrees however far the scale is dragged.
        turnFine(crop, 35);
        assertEquals(20, angle(crop), 0.5);
        assertCovered(crop);
    }

    /** A crop under 512 pixels a side is refused: the screen says the picture is too small and stays. */
    @Test
    public void tooSmallCropIsRefused() throws Exception {
        // At 640x480 a 16:9 crop is at most 640x360; 360 is under 512, so the save must be
        // refused.
        TrimmeActivity crop = openCrop(galleryPhoto(Color.GREEN, 640, 480));
        choose(crop, "16:9");
        // Clears earlier dialogs, so the latest dialog can only come from this save.
        ShadowDialog.reset();
        shadowOf(crop).clickMenuItem(R.id.action_save);
        phone.run(1000);
        assertTrue(Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(crop.getString(R.string.unsupported_dialog_text)));
        assertFalse(crop.isFinishing());
        assertTrue(phone.top() instanceof TrimmeActivity);
    }

    /** Taps the strip's thumbnail with the given label. */
    private void choose(TrimmeActivity crop, String label) {
        // tapText returns false when no view shows the label; the pause lets the frame and
        // thumbnail take the new shape.
        assertTrue(label, phone.tapText(label));
        phone.run(800);
    }

    private static RectF frame(TrimmeActivity crop) {
        return ((CropOverlayView) crop.findViewById(R.id.cropImage)).getCropOverlayRect();
    }

    private static float aspect(RectF r) {
        return r.width() / r.height();
    }

    private static float aspect(Bitmap b) {
        return b.getWidth() / (float) b.getHeight();
    }

    private static Bitmap thumbnail(LinearLayout strip, int i) {
        ImageView v = strip.getChildAt(i).findViewById(R.id.thumbnailView);
        return ((BitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** The turn of the shown picture, in degrees (0..360). */
    private static float angle(TrimmeActivity crop) {
        float[] m = new float[9];
        ((ImageView) crop.findViewById(R.id.previewImageView)).getImageMatrix().getValues(m);
        // atan2(skew Y, scale X) gives the matrix's rotation in -180..180; adding 360 and taking
        // the remainder maps, for example, -6 to 354. At a quarter turn, scale X is about 0 and
        // skew Y is positive, giving 90.
        return (float) ((Math.toDegrees(Math.atan2(m[Matrix.MSKEW_Y], m[Matrix.MSCALE_X])) + 360) % 360);
    }

    /** Drags the fine-turn scale around its centre by the given degrees, in small steps as a finger does. */
    private void turnFine(TrimmeActivity crop, float degrees) {
        View scale = crop.findViewById(R.id.rotateImage);
        // The finger moves on a circle of radius c about (c, c), starting at its left point (0,
        // c); at 90 degrees it reaches the top point (c, 0).
        float c = scale.getMeasuredWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, c, 0));
        // One move per degree, rounded up: -6 gives six moves and 35 gives thirty-five; a turn of
        // 0 sends no moves.
        int steps = (int) Math.ceil(Math.abs(degrees));
        for (int i = 1; i <= steps; i++) {
            double a = Math.toRadians(degrees * i / steps);
            // Event times rise by one millisecond per move, so the moves arrive in order after the
            // down.
            scale.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    (float) (c - c * Math.cos(a)), (float) (c - c * Math.sin(a)), 0));
        }
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t + steps + 1, MotionEvent.ACTION_UP, 0, c, 0));
        phone.run(800);
    }

    /** The shown picture covers the whole crop frame: each frame corner maps inside the picture. */
    private static void assertCovered(TrimmeActivity crop) {
        ImageView preview = crop.findViewById(R.id.previewImageView);
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels; invert fails only for a
        // singular matrix.
        assertTrue(preview.getImageMatrix().invert(inverse));
        RectF f = frame(crop);
        float[] corners = {f.left, f.top, f.right, f.top, f.right, f.bottom, f.left, f.bottom};
        inverse.mapPoints(corners);
        int w = preview.getDrawable().getIntrinsicWidth(), h = preview.getDrawable().getIntrinsicHeight();
        for (int i = 0; i < corners.length; i += 2) {
            // A one-pixel margin absorbs float error in the mapping.
            assertTrue(f + " corner " + i / 2, corners[i] >= -1 && corners[i] <= w + 1 && corners[i + 1] >= -1 && corners[i + 1] <= h + 1);
        }
    }
}
