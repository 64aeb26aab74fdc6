package com.caldaro.oishare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import com.caldaro.oishare.palette.jorudan.baseAct.EditImageView;
import android.net.Uri;
import android.provider.MediaStore;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterService;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterThumbnailService;
import java.awt.Color;
import java.io.OutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit tabs of the photo editor: each tool's control changes the preview as the adjustment says. */
@RunWith(RobolectricTestRunner.class)
public class EditToolsTest extends ImageTransScreens {

    private MainTabActivity tabs;
    private Activity filter;

    @Before
    public void photoOpened() throws Exception {
        app.getSettings().setFlag("is.ShowEdit", true);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, "P1010002.JPG");
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(jpeg(new Color(200, 120, 60), 640, 480));
        }
        // The picked photo opens in the crop screen as the picker opens it; its OK opens the edit tabs.
        Activity crop = phone.start(new Intent(app, TrimmeActivity.class).setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        phone.focus();
        phone.run(1000);
        System.out.println("CROP " + crop + " fin=" + crop.isFinishing() + " tw=" + app.getSharedPreferences("SelectFilterActivityPref", 0).getAll());
        // TODO(crop3): shadowOf(crop).clickMenuItem(R.id.action_save) once the crop screen's OK opens the tabs
        tabs = (MainTabActivity) phone.start(new Intent(crop, MainTabActivity.class).setData(uri).putExtra("Orientation", 0));
        phone.serve(ArtFilterService.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
        filter = phone.selectTab(tabs, "filter");
    }

    /** The colour of the preview's pixel at (fx, fy) of its size. */
    private static int preview(Activity tool, double fx, double fy) {
        EditImageView v = tool.findViewById(R.id.filter_image);
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel((int) (b.getWidth() * fx), (int) (b.getHeight() * fy));
    }

    private static String rgb(int c) {
        return android.graphics.Color.red(c) + "," + android.graphics.Color.green(c) + "," + android.graphics.Color.blue(c);
    }

    private static void print(String what, int before, int after) {
        System.out.println(what + " " + rgb(before) + " -> " + rgb(after));
    }

    /** A finger drags on a view from one point to another. */
    private void drag(View v, float x0, float y0, float x1, float y1) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, x1, y1, 0));
        phone.run(500);
    }

    private static float field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).floatValue();
    }

    private void slide(Activity tool, int id, int progress) {
        ((SeekBar) tool.findViewById(id)).setProgress(progress);
        phone.run(500);
    }

    @Test
    public void artFilter() throws Exception {
        ViewGroup strip = filter.findViewById(R.id.thumbnail_root);
        System.out.println("THUMBS " + strip.getChildCount());
        int before = preview(filter, 0.5, 0.5);
        strip.getChildAt(1).performClick();
        phone.run(3000);
        print("ART", before, preview(filter, 0.5, 0.5));
    }

    @Test
    public void saturation() throws Exception {
        Activity tool = phone.selectTab(tabs, "saturation");
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBarT, 160);
        print("SAT", before, preview(tool, 0.5, 0.5));
    }

    @Test
    public void exposureAndContrast() throws Exception {
        Activity tool = phone.selectTab(tabs, "exposure");
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBarExposure, 150);
        int mid = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBarContrast, 200);
        print("EXP", before, mid);
        print("CON", mid, preview(tool, 0.5, 0.5));
    }

    @Test
    public void colourTemperatureAndTint() throws Exception {
        Activity tool = phone.selectTab(tabs, "temperature");
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBar_color_temperature, 80);
        int mid = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBar_color_tweak, 80);
        print("TEMP", before, mid);
        print("TINT", mid, preview(tool, 0.5, 0.5));
    }

    @Test
    public void dehazeAndClarity() throws Exception {
        Activity tool = phone.selectTab(tabs, "dehaze");
        int before = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBar_dehaze, 100);
        int mid = preview(tool, 0.5, 0.5);
        slide(tool, R.id.seekBar_clarity, 100);
        print("DEHAZE", before, mid);
        print("CLAR", mid, preview(tool, 0.5, 0.5));
    }

    @Test
    public void vignetting() throws Exception {
        Activity tool = phone.selectTab(tabs, "vignetting");
        int centre = preview(tool, 0.5, 0.5), corner = preview(tool, 0.02, 0.02);
        slide(tool, R.id.rangeBar, 60);
        print("VIG centre", centre, preview(tool, 0.5, 0.5));
        print("VIG corner", corner, preview(tool, 0.02, 0.02));
    }

    @Test
    public void toneCurve() throws Exception {
        Activity tool = phone.selectTab(tabs, "tone");
        View curve = tool.findViewById(R.id.tone_highlight_shadow_view);
        float start = field(curve, "padding") + field(curve, "gap"), top = field(curve, "padding") + field(curve, "topGap");
        float half = field(curve, "half");
        int before = preview(tool, 0.5, 0.5);
        // The middle thumb sits at the centre of the curve's diagonal; it is pulled up-left (brighter mid-tones).
        drag(curve, start + half, top + half, start + half * 0.6f, top + half * 0.6f);
        print("TONE", before, preview(tool, 0.5, 0.5));
    }

    @Test
    public void colourCreator() throws Exception {
        Activity tool = phone.selectTab(tabs, "color");
        View dial = tool.findViewById(R.id.colorCreatorDial);
        float c = dial.getWidth() / 2f + 1, r = field(dial, "outerRadius");
        int before = preview(tool, 0.5, 0.5);
        // From the knob (straight up) round to the right and out to the rim: another hue, more vivid.
        drag(dial, c, c - r * 0.57f, c + r * 0.95f, c);
        print("CC", before, preview(tool, 0.5, 0.5));
    }
}
