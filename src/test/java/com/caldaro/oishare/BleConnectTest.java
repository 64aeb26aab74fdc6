package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import com.caldaro.oishare.home.HomeActivity;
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

/** Home's image tile with a camera registered over Bluetooth LE and no Wi-Fi: BLE wakes the camera, then its Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class BleConnectTest {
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
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The camera as registered: its Wi-Fi (a saved network) and its BLE name and passcode.
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putInt("num.wifiNetId", 7);
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    @After
    public void stopCameras() {
        if (camera != null) camera.stop();
        if (bleCamera != null) bleCamera.stop();
    }

    /** Home with the camera detected over BLE, its one-time notice closed, then the image tile tapped. */
    private Activity tapImageTile() {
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
        assertTrue(phone.tap("layout_imgTrans"));
        return phone.runUntil(BlePowOnActivity.class, 30000);
    }

    @Test
    public void imageTilePowersTheCameraOnOverBleThenOpensTheImageList() throws Exception {
        app.getPreferences().putString("str.blePass", "123456");
        bleCamera = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        Phone.placeBleCamera(bleCamera);

        assertTrue(tapImageTile() instanceof BlePowOnActivity);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !bleCamera.isWifiOn()) phone.run(200);
        assertTrue(bleCamera.isPoweredOn());
        assertTrue(bleCamera.isWifiOn());

        // The camera's Wi-Fi is up: the phone joins it (the saved network), and the camera answers there.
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
        assertTrue(bleCamera.getReceived().contains("c/2 313233343536"));
        assertFalse("BLE link released once the camera is on", bleCamera.isConnected());
    }

    @Test
    public void wrongPasscodeShowsTheCodesMessage() throws Exception {
        app.getPreferences().putString("str.blePass", "654321");
        bleCamera = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        Phone.placeBleCamera(bleCamera);

        assertTrue(tapImageTile() instanceof BlePowOnActivity);
        long end = System.currentTimeMillis() + 60000;
        AlertDialog shown = null;
        while (System.currentTimeMillis() < end && shown == null) {
            phone.run(200);
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof AlertDialog && d.isShowing()) shown = (AlertDialog) d;
        }
        assertTrue("error dialog", shown != null);
        assertEquals(app.getString(R.string.lang_error_wifi_off),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        assertFalse(bleCamera.isPoweredOn());
        assertFalse(bleCamera.isWifiOn());
    }
}
