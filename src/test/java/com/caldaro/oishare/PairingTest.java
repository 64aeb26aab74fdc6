package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import app.camera.store.CameraDbAdapter;
import com.caldaro.oishare.device.ConnectCompleteActivity;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.device.WifiSettingActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCamera;

/** Registering a camera by hand: Add a camera → Register → join the camera's Wi-Fi in the system settings → saved. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        // camera stays null if startCamera threw, so the check keeps a set-up failure from turning
        // into a NullPointerException here.
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJoinedInWifiSettingsIsRegistered() throws Exception {
        OIShareApplication app = Phone.consent(Phone.NO_MEDIA);
        camera = Phone.startCamera(new StandInCamera());

        Phone phone = new Phone();
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_register"));
        Activity wifiSetting = phone.runUntil(WifiSettingActivity.class, 30000);
        assertTrue(phone.tap("button_open_wifi_settings"));
        phone.run(300);

        // In the system Wi-Fi settings the user joins the camera's network, then comes back.
        Phone.joinWifi(camera.getSsid(), 7);
        // returnTo replays pause, stop, restart, start and resume on the same instance, so the
        // screen comes back with the Wi-Fi already joined.
        Phone.returnTo(wifiSetting);

        assertTrue(phone.runUntil(ConnectCompleteActivity.class, 30000) instanceof ConnectCompleteActivity);
        phone.run(500);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertTrue(db.containsSsid(camera.getSsid()));
        // Each Robolectric test starts with empty app data, so the single row is this camera's.
        assertEquals(1, db.countCameras());
        db.close();
        assertEquals(1, app.getPreferences().getInt("num.registeredCameraCount"));
    }
}
