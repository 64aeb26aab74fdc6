package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;
import app.camera.store.CameraDbAdapter;
import com.caldaro.oishare.device.ConnectCompleteActivity;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.device.WifiSettingActivity;
import com.caldaro.oishare.device.BluetoothSettingActivity;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInBleCamera;
import standin.StandInCamera;

/** Registering a camera by hand: what the app says to wrong entries, and the Bluetooth setting. */
@RunWith(RobolectricTestRunner.class)
public class ManualRegisterTest {
    private OIShareApplication app;
    private final List<StandInBleCamera> bleCameras = new ArrayList<>();
    private StandInCamera wifiCamera;

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.NO_MEDIA);
    }

    @After
    public void stopCameras() {
        for (StandInBleCamera c : bleCameras) c.stop();
        if (wifiCamera != null) wifiCamera.stop();
    }

    /** A camera paired with the phone over Bluetooth LE, in range (the phone's location is on, as a BLE search needs). */
    private StandInBleCamera bleCamera(String name, String address, String passcode) {
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        StandInBleCamera c = new StandInBleCamera(name, address, passcode);
        bleCameras.add(c);
        Phone.placeBleCamera(c);
        return c;
    }

    /** Add a camera › Set up Bluetooth › search: runs until the search is over and a dialog shows. */
    private Phone searchPairedCameras() {
        Phone phone = new Phone();
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_next"));
        assertTrue(phone.runUntil(BluetoothSettingActivity.class, 10000) instanceof BluetoothSettingActivity);
        assertTrue(phone.tap("bt_ble_scan_device"));
        long end = System.currentTimeMillis() + 60000; // the app searches for 12 s
        while (System.currentTimeMillis() < end && !showing()) phone.run(500);
        return phone;
    }

    private static boolean showing() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** Types the passcode into the passcode dialog and taps Next; runs until the next dialog shows. */
    private void enterPasscode(Phone phone, String passcode) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.ble_camera_passcode_prompt, "CAM-BLE-1"), dialogMessage());
        editText(d.getWindow().getDecorView()).setText(passcode);
        assertTrue(phone.tap("button1"));
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && ShadowDialog.getLatestDialog() == d) phone.run(200);
        while (System.currentTimeMillis() < end && !showing()) phone.run(200);
    }

    private static android.widget.EditText editText(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.EditText e = editText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    @Test
    public void bluetoothSettingSavesTheChosenCamera() throws Exception {
        StandInBleCamera camera = bleCamera("CAM-BLE-1", "11:22:33:44:55:66", "123456");
        bleCamera("CAM-BLE-2", "11:22:33:44:55:77", "654321");
        Phone phone = searchPairedCameras();

        // Two paired cameras: the app lists them; the user chooses one and enters its passcode.
        android.app.Dialog chooser = ShadowDialog.getLatestDialog();
        List<String> shown = Phone.texts(chooser.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("CAM-BLE-1", "CAM-BLE-2")));
        assertTrue(phone.tapText("CAM-BLE-1"));
        phone.run(500);
        enterPasscode(phone, "123456");

        assertEquals(app.getString(R.string.ble_camera_registered), dialogMessage());
        assertTrue(camera.isAuthenticated());
        assertEquals("CAM-BLE-1", app.getPreferences().getString("str.bleName"));
        assertEquals("123456", app.getPreferences().getString("str.blePass"));
        // OK: on to the camera's Wi-Fi, in the Bluetooth mode of the Wi-Fi setting.
        assertTrue(phone.tap("button1"));
        Activity wifi = phone.runUntil(WifiSettingActivity.class, 10000);
        assertTrue(wifi instanceof WifiSettingActivity);
        assertTrue(wifi.getIntent().getBooleanExtra("isBleConnected", false));

        // The user joins the camera's Wi-Fi: the camera is registered with its Bluetooth name and passcode.
        wifiCamera = Phone.startCamera(new StandInCamera());
        assertTrue(phone.tap("button_open_wifi_settings"));
        phone.run(300);
        joinWifi(wifi, wifiCamera.getSsid(), 7);
        assertTrue(phone.runUntil(ConnectCompleteActivity.class, 30000) instanceof ConnectCompleteActivity);
        phone.run(500);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        List<app.camera.store.CameraInfo> saved = db.getAllCameras();
        db.close();
        assertEquals(1, saved.size());
        assertEquals(wifiCamera.getSsid(), saved.get(0).getWifiSsid());
        assertEquals("CAM-BLE-1", saved.get(0).getBleName());
        assertEquals("123456", saved.get(0).getBlePassword());
    }

    /** In the system Wi-Fi settings the user joins the network, then comes back to the screen. */
    private void joinWifi(Activity screen, String ssid, int netId) {
        Phone.joinWifi(ssid, netId);
        Phone.returnTo(screen);
    }

    @Test
    public void emptyOrShortPasscodeGivesTheMessageAndCanBeTypedAgain() {
        StandInBleCamera camera = bleCamera("CAM-BLE-1", "11:22:33:44:55:66", "123456");
        Phone phone = searchPairedCameras();

        // One paired camera: the app asks for its passcode at once. Nothing entered:
        enterPasscode(phone, "");
        assertEquals(app.getString(R.string.ble_camera_passcode_missing), dialogMessage());
        assertTrue(camera.getReceived().isEmpty());
        assertTrue(phone.tap("button1"));
        phone.run(300);

        // Too short: the camera refuses it.
        enterPasscode(phone, "123");
        assertEquals(app.getString(R.string.ble_camera_passcode_wrong), dialogMessage());
        assertFalse(camera.isAuthenticated());
        assertEquals(null, app.getPreferences().getString("str.bleName"));
        assertTrue(phone.top() instanceof BluetoothSettingActivity);

        // The user reads the message, then types the right passcode: the camera gets it (and nothing else) and is registered.
        phone.run(1000);
        assertTrue(phone.tap("button1"));
        phone.run(300);
        enterPasscode(phone, "123456");
        assertEquals(app.getString(R.string.ble_camera_registered), dialogMessage());
        assertEquals(List.of("c/2 313233", "c/2 313233343536", "f/1 02"), camera.getReceived());
    }

    /** Manual registration: register, then the Wi-Fi setting's button to the system Wi-Fi settings. */
    private Activity openWifiSettings(Phone phone) {
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_register"));
        Activity wifiSetting = phone.runUntil(WifiSettingActivity.class, 30000);
        assertTrue(phone.tap("button_open_wifi_settings"));
        phone.run(300);
        return wifiSetting;
    }

    /** The message of the dialog in front, or null when none shows. */
    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView m = d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    @Test
    public void joiningANetworkThatIsNoCameraShowsTheWifiError() throws Exception {
        // Nothing answers at the camera's address.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("oishare.camera.host", "127.0.0.1:" + closedPort);

        Phone phone = new Phone();
        Activity wifiSetting = openWifiSettings(phone);

        // In the system Wi-Fi settings the user joins a network that is not a camera's.
        joinWifi(wifiSetting, "HomeNetwork", 9);

        String wanted = app.getString(R.string.WiFiErrorDialog_msg);
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && !wanted.equals(dialogMessage())) phone.run(500);
        assertEquals(wanted, dialogMessage());
        assertTrue(phone.top() instanceof WifiSettingActivity);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertEquals(0, db.countCameras());
        db.close();
    }

    @Test
    public void comingBackFromTheWifiSettingsOnNoNetworkShowsTheWifiError() {
        Phone phone = new Phone();
        Activity wifiSetting = openWifiSettings(phone);

        // The user leaves the system Wi-Fi settings without joining any network.
        Phone.returnTo(wifiSetting);

        String wanted = app.getString(R.string.WiFiErrorDialog_msg);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !wanted.equals(dialogMessage())) phone.run(500);
        assertEquals(wanted, dialogMessage());
        assertTrue(phone.top() instanceof WifiSettingActivity);
    }
}
