package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconRecviewActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandInCamera;

/** After a shot on the live-view remote: the review screen shows the camera's last picture, saves, shares, powers off. */
@RunWith(RobolectricTestRunner.class)
public class RecviewTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private final Phone phone = new Phone();

    @Before
    public void onTheCamerasWifi() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.remocon.22", true);
        // The phone's storage has room (about 400 MB free).
        for (java.io.File dir : app.getExternalFilesDirs(null)) {
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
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
        phone.await("camera in rec mode", () -> "rec".equals(camera.getCamMode()));
        assertTrue(phone.tap("imageView_shutter_v21"));
        Activity review = phone.runUntil(RemoconRecviewActivity.class, 30000);
        assertTrue(review instanceof RemoconRecviewActivity);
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

        shadowOf(review).clickMenuItem(2);
        phone.await("save question", () -> Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.await("saved", () -> app.getString(R.string.recview_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.contains("getlastjpg")));

        shadowOf(review).clickMenuItem(3);
        Intent chooser = null;
        for (long end = System.currentTimeMillis() + 30000; chooser == null && System.currentTimeMillis() < end; ) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser = next;
            Thread.sleep(20);
        }
        assertNotNull("share sheet", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
    }

    @Test
    public void finishPowersTheCameraOff() throws Exception {
        RemoconRecviewActivity review = shoot();

        shadowOf(review).clickMenuItem(4);
        phone.await("power-off question", () -> Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.await("camera off", () -> !camera.isPowered());
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
        assertFalse(camera.isPowered());
    }
}
