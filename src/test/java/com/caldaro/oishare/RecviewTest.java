/*
 * Tests the review screen after a remote shot. onTheCamerasWifi grants permissions, gives the
 * phone free-space stats, a media provider and a primary volume, starts a StandInCamera and
 * records it as the paired camera on its Wi-Fi; stopCamera stops it. shoot drives Home to the
 * live-view remote, presses the shutter and returns the review screen showing the 640-wide
 * picture. The tests use that screen's menu to save, share and power off, and one checks the EXIF
 * orientation ImageFileUtils writes.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import androidx.exifinterface.media.ExifInterface;
import app.photo.ImageFileUtils;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconRecviewActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import standin.StandInCamera;
import standin.StandInMediaStore;

/** After a shot on the live-view remote: the review screen shows the camera's last picture, saves, shares, powers off. */
@RunWith(RobolectricTestRunner.class)
public class RecviewTest {
    private OIShareApplication app;
    private StandInCamera camera;
    /**
     * One Phone per test instance, so shoot and the test body drive the same activity stack.
     */
    private final Phone phone = new Phone();

    @Before
    public void onTheCamerasWifi() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.remocon.22", true);
        // The phone's storage has room (about 400 MB free).
        for (java.io.File dir : app.getExternalFilesDirs(null)) {
            // registerStats takes total, free and available block counts; 100000 blocks of
            // Robolectric's default 4096 bytes is about 410 MB.
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        // The phone's gallery: the stand-in media provider on the phone's own storage.
        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        // A mounted primary volume on the external storage directory makes StorageManager report
        // the phone's own storage to the app.
        shadowOf((StorageManager) app.getSystemService(Context.STORAGE_SERVICE)).addStorageVolume(new StorageVolumeBuilder("emulated",
                Environment.getExternalStorageDirectory(), "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
        // Kept equal to the SSID passed to onCameraWifi, so the current network and the paired
        // camera agree.
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Home → remote tile (control mode) → live view → shutter; the review screen opens with the picture. */
    private RemoconRecviewActivity shoot() {
        phone.openHome();
        assertTrue(phone.tap("layout_remocon"));
        Activity remote = phone.runUntil(RemoconV26Activity.class, 30000);
        assertTrue(remote instanceof RemoconV26Activity);
        // The app has switched the camera to rec mode before the shutter is tapped.
        phone.await("camera in rec mode", () -> "rec".equals(camera.getCamMode()));
        assertTrue(phone.tap("imageView_shutter_v21"));
        Activity review = phone.runUntil(RemoconRecviewActivity.class, 30000);
        assertTrue(review instanceof RemoconRecviewActivity);
        // A further 500 ms lets the picture reach the ImageView before its drawable is checked.
        phone.run(500);
        ImageView shown = review.findViewById(R.id.recviewFullImage);
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        // The camera's picture of the shot (the stand-in takes it at the live-view size, 640x480).
        assertEquals(1, camera.getRemoteShots().size());
        assertEquals(640, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        return (RemoconRecviewActivity) review;
    }

    @Test
    public void savesAndSharesTheLastPicture() throws Exception {
        RemoconRecviewActivity review = shoot();

        // Menu items are clicked by id: 2 saves, 3 shares and 4 finishes, as each test's flow
        // shows.
        shadowOf(review).clickMenuItem(2);
        assertTrue("save question", phone.tapWhenShown(() -> Phone.press(AlertDialog.BUTTON_POSITIVE)));
        phone.await("saved", () -> app.getString(R.string.recview_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture is fetched with the camera's getlastjpg request, which its request log
        // records.
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.contains("getlastjpg")));
        // One save, one picture in the gallery; the download's temporary file is gone from DCIM/OMDS.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA}, null, null, null)) {
            // Exactly one row: a single save adds a single gallery entry, named with the first OI
            // number.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("OI000001.jpg", c.getString(0));
            assertArrayEquals(new String[] {"OI000001.jpg"}, new File(c.getString(1)).getParentFile().list());
        }

        shadowOf(review).clickMenuItem(3);
        Intent chooser = null;
        // Polls for up to 30 s: each round advances the main looper 100 ms and takes the next
        // started activity, skipping any that is not a chooser; the sleep gives background threads
        // time between rounds.
        for (long end = System.currentTimeMillis() + 30000; chooser == null && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
            Thread.sleep(20);
        }
        assertNotNull("share sheet", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The review screen shares with the wildcard image type, unlike the editor's image/jpeg.
        assertEquals("image/*", send.getType());
    }

    @Test
    public void aPictureSavedTurnedBy90DegreesGetsTheMatchingExifOrientation() throws Exception {
        File f = new File(app.getCacheDir(), "turned.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A blank 48x64 JPEG is enough, since only its EXIF is written and read back.
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Arguments are the path, a 90-degree turn and the size 48 by 64; the call must report
        // success.
        assertTrue(ImageFileUtils.saveExifAttributes(f.getPath(), 90, 48, 64));
        // A 90-degree turn must map to ORIENTATION_ROTATE_90; the default 0 would mean the tag was
        // never written.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
    }

    @Test
    public void finishPowersTheCameraOff() throws Exception {
        RemoconRecviewActivity review = shoot();

        shadowOf(review).clickMenuItem(4);
        assertTrue("power-off question", phone.tapWhenShown(() -> Phone.press(AlertDialog.BUTTON_POSITIVE)));
        // Power-off is asynchronous, so the camera's state is awaited before the app is expected
        // back on Home.
        phone.await("camera off", () -> !camera.isPowered());
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
        assertFalse(camera.isPowered());
    }
}
