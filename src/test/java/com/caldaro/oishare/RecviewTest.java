package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconRecviewActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInCamera;

/** After a shot on the live-view remote: the review screen shows the camera's last picture, saves, shares, powers off. */
@RunWith(RobolectricTestRunner.class)
public class RecviewTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private final Phone phone = new Phone();

    @Before
    public void onTheCamerasWifi() throws Exception {
        if (Boolean.getBoolean("start.debug")) { org.robolectric.shadows.ShadowLog.stream = System.out; org.robolectric.shadows.ShadowLog.setLoggable("u", android.util.Log.DEBUG); }
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        app.getPreferences().putBoolean("is.remocon.22", true);
        // The phone's storage has room (about 400 MB free).
        for (java.io.File dir : app.getExternalFilesDirs(null)) {
            org.robolectric.shadows.ShadowStatFs.registerStats(dir, 100000, 100000, 100000);
        }
        camera = new StandInCamera();
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");
        app.getPreferences().putInt("num.wifiNetId", 7);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("CAM-STANDIN");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        boolean held = condition.getAsBoolean();
        while (System.currentTimeMillis() < end && !held) {
            phone.run(200);
            held = condition.getAsBoolean();
        }
        assertTrue(what, held);
    }

    private static boolean press(int button) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            View b = ((AlertDialog) d).getButton(button);
            return b != null && b.isShown() && b.performClick();
        }
        return false;
    }

    /** Home → remote tile (control mode) → live view → shutter; the review screen opens with the picture. */
    private RemoconRecviewActivity shoot() {
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        press(AlertDialog.BUTTON_POSITIVE);
        phone.run(500);
        assertTrue(phone.tap("layout_remocon"));
        Activity remote = phone.runUntil(RemoconV26Activity.class, 30000);
        assertTrue(remote instanceof RemoconV26Activity);
        waitFor("camera in rec mode", () -> "rec".equals(camera.getCamMode()));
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
        waitFor("save question", () -> press(AlertDialog.BUTTON_POSITIVE));
        waitFor("saved", () -> app.getString(R.string.recview_saved).equals(ShadowToast.getTextOfLatestToast()));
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
        waitFor("power-off question", () -> press(AlertDialog.BUTTON_POSITIVE));
        waitFor("camera off", () -> !camera.isPowered());
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
        assertFalse(camera.isPowered());
    }
}
