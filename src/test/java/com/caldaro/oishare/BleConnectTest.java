/*
 * Tests Home's image tile for a camera known only by its saved Wi-Fi and its BLE name. Tapping the
 * tile opens BlePowOnActivity, which talks to a StandInBleCamera placed where the phone can find
 * it. With the matching passcode the camera powers on and turns its Wi-Fi on, the phone joins that
 * network, and a StandInCamera serves the image list. With a different passcode the error dialog
 * shows and the camera stays off.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import com.caldaro.oishare.trans.BlePowOnActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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
        app = Phone.consent(Phone.PERMISSIONS);
        Phone.locationOn();
        // The camera as registered: its Wi-Fi (a saved network) and its BLE name and passcode.
        Phone.saveCameraWifi(app, "CAM-STANDIN");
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
        phone.homeDetectsBle();
        assertTrue(phone.tap("layout_imgTrans"));
        // Returns the screen that runUntil yields within 30 s; each test asserts that it is
        // BlePowOnActivity.
        return phone.runUntil(BlePowOnActivity.class, 30000);
    }

    @Test
    public void imageTilePowersTheCameraOnOverBleThenOpensTheImageList() throws Exception {
        bleCamera = Phone.bleCamera(app, "123456");
        Phone.placeBleCamera(bleCamera);

        assertTrue(tapImageTile() instanceof BlePowOnActivity);
        // Polls in 200 ms steps for up to 60 s until the camera reports Wi-Fi on; if the deadline
        // passes, the asserts after it fail.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !bleCamera.isWifiOn()) phone.run(200);
        assertTrue(bleCamera.isPoweredOn());
        assertTrue(bleCamera.isWifiOn());

        // The camera's Wi-Fi is up: the phone joins it (the saved network), and the camera answers there.
        camera = Phone.startCamera(new StandInCamera());
        Phone.joinWifi("CAM-STANDIN", 7);
        // Now that joinWifi has put the phone on the camera's saved network, this broadcast tells
        // the app that the network changed.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        assertTrue(phone.runUntil(ImageTransListActivity.class, 60000) instanceof ImageTransListActivity);
        // The check-in message the camera received over BLE, compared as the exact string the app
        // sends.
        assertTrue(bleCamera.getReceived().contains("c/2 313233343536"));
        assertFalse("BLE link released once the camera is on", bleCamera.isConnected());
    }

    @Test
    public void wrongPasscodeShowsTheCodesMessage() throws Exception {
        // A camera set up with 654321 instead of the 123456 used above, so the passcode check
        // fails.
        bleCamera = Phone.bleCamera(app, "654321");
        Phone.placeBleCamera(bleCamera);

        assertTrue(tapImageTile() instanceof BlePowOnActivity);
        long end = System.currentTimeMillis() + 60000;
        AlertDialog shown = null;
        while (System.currentTimeMillis() < end && shown == null) {
            phone.run(200);
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog ends the wait; a dismissed dialog or a non-alert dialog
            // keeps the loop polling.
            if (d instanceof AlertDialog && d.isShowing()) shown = (AlertDialog) d;
        }
        assertTrue("error dialog", shown != null);
        assertEquals(app.getString(R.string.lang_error_wifi_off),
                ((TextView) shown.findViewById(android.R.id.message)).getText().toString());
        // After the failed check, neither power nor Wi-Fi was turned on.
        assertFalse(bleCamera.isPoweredOn());
        assertFalse(bleCamera.isWifiOn());
    }
}
