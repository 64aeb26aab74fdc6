package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.GridView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import standin.StandInCamera;
import standin.StandInMediaStore;

/**
 * What the image-transfer tests share: a phone that finished its first start, with a gallery (the stand-in media
 * provider on the phone's storage and a removable card), on the stand-in camera's Wi-Fi; Home opens the image list.
 */
public abstract class ImageTransScreens {
    /** The media volume name of the phone's removable card. */
    static final String SD_VOLUME = "1234-5678";

    protected OIShareApplication app;
    protected StandInCamera camera;
    protected final Phone phone = new Phone();

    @Before
    public void phoneReady() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        StorageManager sm = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("emulated", Environment.getExternalStorageDirectory(),
                "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        File card = new File(app.getCacheDir().getParentFile(), "sdcard");
        card.mkdirs();
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("public:8,1", card, "SD card", Process.myUserHandle(),
                Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setIsEmulated(false).setFsUuid(SD_VOLUME).build());
        // The phone's storage has room (4 GB free).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 2_000_000, 1_000_000, 1_000_000);
        camera = new StandInCamera();
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    static byte[] jpeg(java.awt.Paint paint, int width, int height) throws Exception {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setPaint(paint);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The stand-in camera with two small pictures (red, blue) answers, and the phone is on its Wi-Fi. */
    static StandInCamera twoPictureCamera() throws Exception {
        StandInCamera camera = new StandInCamera();
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P1010001.JPG", jpeg(Color.RED, 16, 12), 0x5a21, 0x6000));
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P1010002.JPG", jpeg(Color.BLUE, 16, 12), 0x5a21, 0x6001));
        Phone.joinWifi("CAM-STANDIN", -1);
        return Phone.startCamera(camera);
    }

    /** Puts a picture on a card of the stand-in camera, not reserved for sharing. */
    StandInCamera.Image picture(int slot, String name, byte[] data) {
        StandInCamera.Image image = new StandInCamera.Image("/DCIM/100STAND", name, data, 0x5a21, 0x6000);
        camera.addImage(slot, image);
        camera.unreserve(slot, image);
        return image;
    }

    /** The camera answers and the phone is on its Wi-Fi (a saved camera network). */
    void joinCamera() throws Exception {
        Phone.startCamera(camera);
        Phone.onCameraWifi(app, "CAM-STANDIN");
    }

    /** Waits (the phone running) until the condition holds or 30 s pass; returns whether it holds. */
    boolean await(BooleanSupplier condition) {
        return phone.until(condition, 30000);
    }

    /** Home comes up; its first dialog (a notice) is closed with its positive button. */
    HomeActivity home() {
        ShadowDialog.reset();
        return phone.openHome();
    }

    /** From Home, the image tile opens the image list, which shows count pictures. */
    ImageTransListActivity openList(int count) {
        home();
        assertTrue(phone.tap("layout_imgTrans"));
        ImageTransListActivity list = (ImageTransListActivity) phone.runUntil(ImageTransListActivity.class, 30000);
        GridView grid = list.findViewById(R.id.trans_grid);
        assertTrue("list of " + count, await(() -> grid.getAdapter().getCount() == count
                && list.findViewById(R.id.trans_progress).getVisibility() != View.VISIBLE));
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(count, grid.getChildCount());
        // Home, now behind, clears its shared temporaries a second after it paused; let that pass.
        phone.run(1500);
        return list;
    }
}
