package com.caldaro.oishare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.caldaro.oishare.palette.jorudan.baseAct.EditImageView;
import com.caldaro.oishare.palette.jorudan.baseAct.MainTabActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.SignActivity;
import com.caldaro.oishare.palette.jorudan.baseAct.TrimmeActivity;
import com.caldaro.oishare.palette.jorudan.config.TextSignConfig;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterService;
import com.caldaro.oishare.palette.jorudan.service.ArtFilterThumbnailService;
import java.io.ObjectInputStream;
import android.net.Uri;
import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;

/** What the sign tests share: a camera photo in the gallery opened from Home in the edit tabs' sign tab; signs added. */
public abstract class SignScreens extends PhotoEditScreens {

    /** A photo in the gallery as the camera took it: its Exif names the camera, the shooting date and the exposure. */
    Uri cameraPhoto() throws Exception {
        Uri photo = galleryPhoto(Color.ORANGE, 1024, 768);
        TiffOutputSet exif = new TiffOutputSet();
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MAKE, "STANDIN");
        exif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_MODEL, "E-STAND1");
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "2026:12:01 10:20:30");
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_EXPOSURE_TIME, new RationalNumber(1, 250));
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_FNUMBER, new RationalNumber(56, 10));
        exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_ISO, (short) 400);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExifRewriter().updateExifMetadataLossless(jpeg(Color.ORANGE, 1024, 768), out, exif);
        try (OutputStream o = app.getContentResolver().openOutputStream(photo, "wt")) {
            o.write(out.toByteArray());
        }
        return photo;
    }

    /** From Home, a photo is picked and cropped; the edit tabs show art filters first, then the sign tab is shown. */
    SignActivity signTab() throws Exception {
        return signTab(cameraPhoto());
    }

    SignActivity signTab(Uri photo) throws Exception {
        TrimmeActivity crop = openCrop(photo);
        shadowOf(crop).clickMenuItem(R.id.action_save);
        MainTabActivity tabs = (MainTabActivity) phone.runUntil(MainTabActivity.class, 30000);
        phone.serve(ArtFilterService.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService1.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService2.class);
        phone.serve(ArtFilterThumbnailService.ArtFilterThumbnailService3.class);
        phone.selectTab(tabs, "filter");
        SignActivity sign = (SignActivity) phone.openTab(tabs, "sign");
        phone.run(3000);
        phone.await("the sign tab's preview is saved", () -> ((EditImageView) sign.findViewById(R.id.filter_image)).getCache() != null);
        return sign;
    }

    /** The sign list's add item is tapped and the given sign type chosen in the dialog. */
    Activity addSign(SignActivity sign, int type) {
        LinearLayout list = (LinearLayout) sign.findViewById(R.id.sign_attach_view);
        list.getChildAt(0).findViewById(R.id.sticker_image).performClick();
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(type)));
        phone.run(2000);
        phone.focus();
        phone.run(2000);
        return phone.top();
    }

    /** The settings kept with the last text sign saved. */
    TextSignConfig keptTextSign() throws Exception {
        String name = app.getSharedPreferences("edit_sign", 0).getString("SIGN_IMAGE_NAMES", "");
        try (ObjectInputStream in = new ObjectInputStream(app.openFileInput("textSignConfig_" + name.substring(name.indexOf('_') + 1)))) {
            return (TextSignConfig) in.readObject();
        }
    }

    /** A finger drags across a view in ten steps. */
    void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
        phone.run(700);
    }

    static float[] values(ImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m;
    }

}
