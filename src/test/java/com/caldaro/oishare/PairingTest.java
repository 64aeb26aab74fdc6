package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import androidx.test.platform.app.InstrumentationRegistry;
import app.camera.store.CameraDbAdapter;
import com.caldaro.oishare.device.ConnectCompleteActivity;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.device.WifiSettingActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInCamera;

/** Registering a camera by hand: Add a camera → Register → join the camera's Wi-Fi in the system settings → saved. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraJoinedInWifiSettingsIsRegistered() throws Exception {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        camera = new StandInCamera();
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());

        Phone phone = new Phone();
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_register"));
        Activity wifiSetting = phone.runUntil(WifiSettingActivity.class, 30000);
        assertTrue(phone.tap("button_open_wifi_settings"));
        phone.run(300);

        // In the system Wi-Fi settings the user joins the camera's network, then comes back.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID(camera.getSsid());
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(wifiSetting);
        in.callActivityOnStop(wifiSetting);
        in.callActivityOnRestart(wifiSetting);
        in.callActivityOnStart(wifiSetting);
        in.callActivityOnResume(wifiSetting);

        assertTrue(phone.runUntil(ConnectCompleteActivity.class, 30000) instanceof ConnectCompleteActivity);
        phone.run(500);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertTrue(db.containsSsid(camera.getSsid()));
        assertEquals(1, db.countCameras());
        db.close();
        assertEquals(1, app.getPreferences().getInt("num.registeredCameraCount"));
    }
}
