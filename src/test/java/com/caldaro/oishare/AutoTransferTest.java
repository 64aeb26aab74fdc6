package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
        app = Phone.consent(Phone.PERMISSIONS);
        shadowOf(app).grantPermissions("android.permission.ACCESS_BACKGROUND_LOCATION");
        Phone.locationOn();
        Phone.saveCameraWifi(app, "CAM-STANDIN");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        bleCamera = Phone.bleCamera(app, "123456");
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
        phone.homeDetectsBle();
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
        camera = Phone.startCamera(new StandInCamera());
        Phone.joinWifi("CAM-STANDIN", 7);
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
