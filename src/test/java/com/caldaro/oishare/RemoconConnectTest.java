package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.widget.TextView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconActivity;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInBleCamera;
import standin.StandInCamera;

/**
 * Home's remote tile in control mode with a camera registered over BLE and Wi-Fi, the phone not on the camera's Wi-Fi:
 * the connect screen wakes the camera's Wi-Fi over BLE and joins it, then opens the remote; when the phone never gets on
 * the camera's network, after the code's time-out it shows the connection error.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoconConnectTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private StandInBleCamera bleCamera;
    private WifiManager wm;
    private final Phone phone = new Phone();

    @Before
    public void controlModeChosen() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putSettingString("settings.remoconMode", "control");
        app.getPreferences().putBoolean("is.remoconMode", true);
        app.getPreferences().putBoolean("is.remocon.22", true);

        camera = Phone.startCamera(new StandInCamera());
        Phone.locationOn();
        bleCamera = Phone.bleCamera(app, "123456");
        bleCamera.powerOn();
        Phone.placeBleCamera(bleCamera);

        // The phone's Wi-Fi is on but not on the camera's network; the camera's access point is in range.
        wm = Phone.cameraInRange(camera.getSsid());
        // The camera registered over BLE, its Wi-Fi a network saved on the phone.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + camera.getSsid() + "\"";
        saved.preSharedKey = "\"12345678\"";
        app.getPreferences().putInt("num.wifiNetId", wm.addNetwork(saved));
    }

    @After
    public void stopCameras() {
        // The remote's live view holds the app's one background thread until its screen closes.
        LiveviewTest.closeScreens(phone);
        if (camera != null) camera.stop();
        if (bleCamera != null) bleCamera.stop();
    }

    /** Plays the phone's Wi-Fi: once the app asks to join a network, the phone is on it and says so. */
    private boolean joined;

    private void wifiFollows() {
        Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
        if (joined || asked == null) return;
        joined = true;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(asked.first);
        shadowOf(info).setSSID(shadowOf(wm).getWifiConfiguration(asked.first).SSID.replace("\"", ""));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void runUntil(BooleanSupplier done, long millis, boolean followWifi) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            phone.run(200);
            if (followWifi) wifiFollows();
        }
    }

    private void tapRemoteTile() {
        phone.openHome();
        assertTrue(phone.tap("layout_remocon"));
    }

    private RemoconActivity remote() {
        for (android.app.Activity a : phone.screens) if (a instanceof RemoconActivity) return (RemoconActivity) a;
        return null;
    }

    private static String shownMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return null;
        TextView t = d.findViewById(android.R.id.message);
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void joinsTheCameraWifiThenOpensTheRemote() throws Exception {
        tapRemoteTile();
        runUntil(() -> remote() != null, 60000, true);
        // The connect screen linked the camera over BLE, had it switch its Wi-Fi on, and joined that network.
        assertTrue(bleCamera.isWifiOn());
        assertTrue(joined);
        assertEquals(camera.getSsid(), wm.getConnectionInfo().getSSID().replace("\"", ""));
        assertTrue(phone.screens.toString(), remote() != null);
        assertEquals("control", remote().getIntent().getStringExtra("Intent:RemoconMode"));
    }

    @Test
    public void noCameraWifiShowsTheConnectionErrorAfterTheTimeout() throws Exception {
        tapRemoteTile();
        runUntil(() -> phone.top() instanceof RemoconConnectActivity, 20000, false);
        assertTrue(phone.screens.toString(), phone.top() instanceof RemoconConnectActivity);
        // The phone never gets on the camera's network: the join request times out after its 60 seconds and the screen
        // gives up with its message.
        long tapped = android.os.SystemClock.uptimeMillis();
        String failed = app.getString(R.string.Msg_ConnectFailed);
        for (int i = 0; i < 60 && !failed.equals(shownMessage()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            phone.run(100);
        }
        assertEquals(failed, shownMessage());
        assertTrue(android.os.SystemClock.uptimeMillis() - tapped >= 60000);
        assertTrue(phone.top() instanceof RemoconConnectActivity);
        // Close ends the screen, back on Home.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(phone.runUntil(HomeActivity.class, 20000) instanceof HomeActivity);
    }
}
