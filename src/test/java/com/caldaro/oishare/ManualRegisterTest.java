package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import app.camera.store.CameraDbAdapter;
import com.caldaro.oishare.device.ConnectCompleteActivity;
import com.caldaro.oishare.device.ManualSettingActivity;
import com.caldaro.oishare.device.WifiSettingActivity;
import java.net.ServerSocket;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Registering a camera by hand: what the app says to wrong entries, and the Bluetooth setting. */
@RunWith(RobolectricTestRunner.class)
public class ManualRegisterTest {
    private OIShareApplication app;

    @Before
    public void consentGiven() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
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
        phone.start(new Intent(app, ManualSettingActivity.class));
        phone.run(500);
        assertTrue(phone.tap("button_register"));
        Activity wifiSetting = phone.runUntil(WifiSettingActivity.class, 30000);
        assertTrue(phone.tap("button_open_wifi_settings"));
        phone.run(300);

        // In the system Wi-Fi settings the user joins a network that is not a camera's, then comes back.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(9);
        shadowOf(info).setSSID("HomeNetwork");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(wifiSetting);
        in.callActivityOnStop(wifiSetting);
        in.callActivityOnRestart(wifiSetting);
        in.callActivityOnStart(wifiSetting);
        in.callActivityOnResume(wifiSetting);

        String wanted = app.getString(R.string.WiFiErrorDialog_msg);
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end && !wanted.equals(dialogMessage())) phone.run(500);
        assertEquals(wanted, dialogMessage());
        assertTrue(phone.top() instanceof WifiSettingActivity);
        CameraDbAdapter db = new CameraDbAdapter(app).open();
        assertEquals(0, db.countCameras());
        db.close();
    }
}
