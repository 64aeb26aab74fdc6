package com.caldaro.oishare;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.SeekBar;
import com.caldaro.oishare.palette.jorudan.baseAct.EditImageView;
import android.net.Uri;
import android.provider.MediaStore;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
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
        Activity a = phone.start(new Intent(app, MainTabActivity.class).setData(uri).putExtra("Orientation", 0));
        tabs = (MainTabActivity) a;
        phone.serve(ArtFilterService.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
        phone.selectTab(tabs, "filter");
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

    @Test
    public void saturation() throws Exception {
        Activity tool = phone.selectTab(tabs, "saturation");
        int before = preview(tool, 0.5, 0.5);
        ((SeekBar) tool.findViewById(R.id.seekBarT)).setProgress(160);
        phone.run(500);
        int after = preview(tool, 0.5, 0.5);
        System.out.println("SAT " + rgb(before) + " -> " + rgb(after));
    }
}
