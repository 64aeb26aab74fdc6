package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.service.BleService;
import com.caldaro.oishare.splash.SplashActivity;
import com.caldaro.oishare.trans.BlePowOnActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInBleCamera;
import standin.StandInCamera;

/**
 * Background auto-transfer: the app left with HOME, BleService and AutoTransferManager look for the camera registered
 * over BLE; when it says it has new pictures, the "new images" notification shows, and tapping it leads to them.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoTransferTest {
    /** The id AutoTransferManager posts its notification under. */
    private static final int NOTIFICATION_ID = Integer.MAX_VALUE - 1;

    private OIShareApplication app;
    private StandInBleCamera bleCamera;
    private StandInCamera camera;
    private final Phone phone = new Phone();

    @Before
    public void registeredBleCamera() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.POST_NOTIFICATIONS", "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO", "android.permission.ACCESS_MEDIA_LOCATION",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putInt("num.wifiNetId", 7);
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        app.getPreferences().putString("str.blePass", "123456");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        bleCamera = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        Phone.placeBleCamera(bleCamera);
        phone.serve(BleService.class);
    }

    @After
    public void stopCameras() {
        if (camera != null) camera.stop();
        if (bleCamera != null) bleCamera.stop();
    }

    /** Home with the camera detected over BLE and its one-time notice closed; then the user leaves with HOME. */
    private void homeThenLeave() {
        phone.start(new Intent(app, HomeActivity.class));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !app.getBleManager().isDetected()) {
            phone.run(200);
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice instanceof AlertDialog && notice.isShowing()) {
                ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        }
        assertTrue("camera detected over BLE", app.getBleManager().isDetected());
        phone.home();
    }

    private Notification newImagesNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(NOTIFICATION_ID);
    }

    private boolean bleServiceStarted() {
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (BleService.class.getName().equals(i.getComponent().getClassName())) return true;
        }
        return false;
    }

    @Test
    public void newPicturesOnTheCameraNotifyAndTheNotificationOpensTheImageList() throws Exception {
        app.getSettings().putSettingBoolean("settings.is.autoTrans", true);
        homeThenLeave();

        // In the background the camera is shot with: it now advertises that it holds new pictures.
        bleCamera.addNewPictures(3);
        Phone.readvertise(bleCamera);
        long end = System.currentTimeMillis() + 90000;
        while (System.currentTimeMillis() < end && newImagesNotification() == null) phone.run(200);
        assertTrue(bleServiceStarted());
        Notification n = newImagesNotification();
        assertNotNull("new images notification", n);
        assertEquals(app.getString(R.string.auto_transfer_notify), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue("the phone checked in with its passcode", bleCamera.getReceived().contains("c/2 313233343536"));
        end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && bleCamera.isConnected()) phone.run(200);
        assertFalse("the link is dropped before notifying", bleCamera.isConnected());

        // The tap opens the app at its start; Home goes on to power the camera on over BLE.
        assertTrue(phone.tapNotification(n) instanceof SplashActivity);
        assertTrue(phone.runUntil(BlePowOnActivity.class, 60000) instanceof BlePowOnActivity);
        assertTrue(phone.screens.stream().anyMatch(a -> a instanceof HomeActivity && a != phone.screens.get(0)));
        end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !bleCamera.isWifiOn()) phone.run(200);
        assertTrue(bleCamera.isWifiOn());

        // The camera's Wi-Fi is up: the phone joins it, and the image list opens.
        camera = new StandInCamera();
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("CAM-STANDIN");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(phone.runUntil(ImageTransListActivity.class, 60000) instanceof ImageTransListActivity);
    }

    @Test
    public void autoTransferOffStartsNoServiceAndNotifiesNothing() throws Exception {
        app.getSettings().putSettingBoolean("settings.is.autoTrans", false);
        homeThenLeave();
        bleCamera.addNewPictures(3);
        Phone.readvertise(bleCamera);

        // The tracker acts 0.5 s after the last screen stops; give it ample time.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && !bleServiceStarted()) phone.run(200);
        assertFalse(bleServiceStarted());
        assertNull(newImagesNotification());
    }
}
