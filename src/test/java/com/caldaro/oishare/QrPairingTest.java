/*
 * Tests QR pairing from Home's connect tile. phoneWithCamera grants camera permission and
 * features, registers a back camera with ShadowCamera, starts a StandInCamera and puts its host in
 * a system property; stopCamera stops whichever cameras were started. scannerFromHome walks Home
 * to DeviceQRActivity, and scan hands the scanner view a decoded QR result. The success test
 * follows BLE sign-in, Wi-Fi join and the stored camera; the failure test expects the error title,
 * a hidden pairing button and no stored camera.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import app.camera.store.CameraDbAdapter;
import com.caldaro.oishare.device.ConnectCompleteActivity;
import com.caldaro.oishare.device.DeviceConnectActivity;
import com.caldaro.oishare.device.DeviceQRActivity;
import com.caldaro.oishare.device.DeviceWifiActivity;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.camera.CameraInfoListActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.SourceData;
import java.lang.reflect.Field;
import java.util.HashMap;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInBleCamera;
import standin.StandInCamera;

/** Pairing a camera from its QR code, started from Home's connect tile. */
@RunWith(RobolectricTestRunner.class)
public class QrPairingTest {
    private OIShareApplication app;
    private StandInCamera camera;
    /**
     * Only the pairing test creates a BLE camera, so stopCamera checks it for null.
     */
    private StandInBleCamera ble;

    @Before
    public void phoneWithCamera() throws Exception {
        app = Phone.consent(Phone.NO_MEDIA);
        shadowOf(app).grantPermissions("android.permission.CAMERA");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        // A back-facing camera at index 0 gives the scanner a camera to open through the
        // android.hardware.Camera API.
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        camera = new StandInCamera();
        camera.start(0);
        // Set before any screen starts, so every screen a test opens sees the running camera's
        // host.
        System.setProperty("oishare.camera.host", camera.getHost());
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
        if (ble != null) ble.stop();
    }

    /** Home's connect tile, then the start button: the scanner is in front. */
    private Phone scannerFromHome() {
        Phone phone = new Phone();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        // button1 is an alert dialog's positive button; its tap is not asserted because the notice
        // may not show.
        phone.tap("button1");
        phone.run(500);
        assertTrue(phone.tap("slidingDrawer_handle"));
        phone.run(1000);
        assertTrue(phone.tap("button_deviceConnect"));
        assertTrue(phone.runUntil(DeviceConnectActivity.class, 20000) instanceof DeviceConnectActivity);
        assertTrue(phone.tap("buttonCameraStart"));
        assertTrue(phone.runUntil(DeviceQRActivity.class, 20000) instanceof DeviceQRActivity);
        return phone;
    }

    /**
     * The phone camera shows the scanner a QR code with this text: ZXing reads the code from a frame, and the result goes
     * to the scanner view's result handler, as its decoder thread sends it.
     */
    private static void scan(Activity scanner, String text) throws Exception {
        // Dark modules become 0 and light ones 255, row by row, giving a luminance plane the
        // decoder and the NV21 frame both read.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        byte[] y = new byte[m.getWidth() * m.getHeight()];
        for (int r = 0; r < m.getHeight(); r++)
            for (int c = 0; c < m.getWidth(); c++) y[r * m.getWidth() + c] = (byte) (m.get(c, r) ? 0 : 255);
        BarcodeView view = scanner.findViewById(R.id.zxing_barcode_surface);
        // Decoding with the view's own decoder factory yields the Result the scanner itself would
        // build, with no camera preview involved.
        Result result = view.getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new PlanarYUVLuminanceSource(y, m.getWidth(), m.getHeight(), 0, 0, m.getWidth(), m.getHeight(), false));
        SourceData frame = new SourceData(y, m.getWidth(), m.getHeight(), android.graphics.ImageFormat.NV21, 0);
        // resultHandler is private, so reflection reads it; the zxing_decode_succeeded message
        // then reaches the view's callback on the main looper.
        Field f = BarcodeView.class.getDeclaredField("resultHandler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(view);
        Message.obtain(handler, com.google.zxing.client.android.R.id.zxing_decode_succeeded, new BarcodeResult(result, frame)).sendToTarget();
    }

    @Test
    public void cameraQrCodePairsTheCamera() throws Exception {
        // This name and passcode reappear on the Wi-Fi screen and in the saved preferences, so
        // they must match the assertions below.
        ble = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        Phone.placeBleCamera(ble);
        Phone phone = scannerFromHome();
        scan(phone.top(), camera.qrText());
        Activity wifi = phone.runUntil(DeviceWifiActivity.class, 20000);
        assertTrue(wifi instanceof DeviceWifiActivity);
        // Each row is a label, a newline and a value; the Wi-Fi key row must show 12345678 from
        // the scanned code.
        assertTrue(Phone.texts(wifi).containsAll(java.util.Arrays.asList(
                wifi.getString(R.string.LBL001_4) + "\n" + camera.getSsid(), wifi.getString(R.string.KEY_WIFI_KEY) + "\n12345678",
                wifi.getString(R.string.DGSTATUS006_1) + "\nSTANDIN-BHT200001", wifi.getString(R.string.KEY_BLE_PASS_27) + "\n123456")));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        assertTrue(phone.tap("btnDevicePairing"));
        // Over Bluetooth LE the app signs in with the passcode read from the QR code and turns the camera's Wi-Fi on.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && !ble.isWifiOn()) phone.run(500);
        // The loop can end on the 30 s limit, so both flags are still asserted: a timeout leaves
        // isWifiOn false and fails here.
        assertTrue(ble.isAuthenticated());
        assertTrue(ble.isWifiOn());
        // The phone's Wi-Fi: the camera's network now shows in each scan; once the app asks to join it, the phone joins.
        android.net.wifi.ScanResult ap = new android.net.wifi.ScanResult();
        ap.SSID = camera.getSsid();
        // The match asserted later is on SSID; the BSSID and WPA2 capabilities make the result
        // look like a secured access point.
        ap.BSSID = "02:00:00:00:00:01";
        ap.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf(wm).setScanResults(java.util.Collections.singletonList(ap));
        end = System.currentTimeMillis() + 30000;
        // The broadcast is repeated each round, so a receiver registered at any point during the
        // wait still sees a scan; the loop ends once the app enables a network or 30 s pass.
        while (System.currentTimeMillis() < end && shadowOf(wm).getLastEnabledNetwork() == null) {
            app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            phone.run(500);
        }
        int netId = shadowOf(wm).getLastEnabledNetwork().first;
        // WifiConfiguration SSIDs are kept in double quotes, hence the quoted expected value.
        assertEquals("\"" + camera.getSsid() + "\"", shadowOf(wm).getWifiConfiguration(netId).SSID);
        // The state-change broadcast after joinWifi tells the app its connection changed, so it
        // can go on to the completion screen.
        Phone.joinWifi(camera.getSsid(), netId);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        Activity complete = phone.runUntil(ConnectCompleteActivity.class, 30000);
        assertTrue(complete instanceof ConnectCompleteActivity);
        // The camera table is read after the completion screen shows, and closed before the test
        // goes on.
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertTrue(db.containsSsid(camera.getSsid()));
        db.close();
        assertEquals("STANDIN-BHT200001", app.getPreferences().getString("str.bleName"));
        assertEquals("123456", app.getPreferences().getString("str.blePass"));
        assertTrue(phone.tap("buttonCancel"));
        assertTrue(phone.runUntil(HomeActivity.class, 20000) instanceof HomeActivity);

        // The camera list is opened afresh, so the SSID must come from storage, not from the
        // pairing screens.
        Activity list = phone.start(new Intent(app, CameraInfoListActivity.class));
        phone.run(1000);
        assertTrue(Phone.texts(list).toString(), Phone.texts(list).contains(camera.getSsid()));
    }

    @Test
    public void otherQrCodeShowsTheError() throws Exception {
        Phone phone = scannerFromHome();
        // A readable QR code that is not a camera's still leads to DeviceWifiActivity, where the
        // error is shown.
        scan(phone.top(), "https://www.example.com/");
        Activity wifi = phone.runUntil(DeviceWifiActivity.class, 20000);
        assertTrue(wifi instanceof DeviceWifiActivity);
        phone.run(500);
        assertTrue(Phone.texts(wifi).contains(wifi.getString(R.string.TITLE003_1)));
        assertEquals(android.view.View.GONE, wifi.findViewById(R.id.btnDevicePairing).getVisibility());
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        // A rejected code leaves the camera table empty.
        assertEquals(0, db.countCameras());
        db.close();
    }
}
