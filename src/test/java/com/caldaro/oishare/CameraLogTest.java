package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import com.caldaro.oishare.home.HomeActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInCamera;
import standin.StandInLogServer;

/**
 * The camera's usage log: after Home connects to a camera that keeps one, the log is read out, kept on the phone and
 * cleared on the camera; when the app next starts and the internet answers, the kept log is uploaded. With the
 * send setting (the user's consent) off, the log is neither read out nor sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLogTest {
    private static final byte[] USAGE = "shots=42;lens=12-40".getBytes(StandardCharsets.US_ASCII);
    private OIShareApplication app;
    private StandInCamera camera;
    private StandInLogServer server;
    private Phone phone;
    private TimeZone zone;
    private Locale locale;

    @Before
    public void japaneseCameraWithALog() throws Exception {
        // The code reads and sends camera logs only on a phone set to Japan, with its time zone set automatically.
        zone = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.JAPAN);
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        app.getPreferences().putBoolean("IsCameraLogCleared", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        server = new StandInLogServer();
        server.start(0);
        System.setProperty("olytools.server", server.getUrl());
        System.setProperty("oishare.internet.check", server.getUrl() + "/check");
        camera = new StandInCamera();
        camera.setUsageLog(USAGE);
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        app.getPreferences().putString("str.wifi.camera.ssid", camera.getSsid());

        // The phone is on the camera's Wi-Fi, as after an earlier join.
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID(camera.getSsid());
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        app.getPreferences().putInt("num.wifiNetId", 7);
        phone = new Phone();
    }

    @After
    public void stopServers() {
        if (camera != null) camera.stop();
        if (server != null) server.stop();
        System.clearProperty("olytools.server");
        System.clearProperty("oishare.internet.check");
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    private void connect() {
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof AlertDialog && notice.isShowing()) {
            ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            phone.run(1000);
        }
        waitFor(() -> camera.getRequestLog().toString().contains("/switch_cammode.cgi?mode=play"), 30000);
    }

    private void waitFor(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) phone.run(200);
    }

    private String[] keptLogs() {
        String[] names = new File(app.getCamLogDir()).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void logIsReadOutClearedAndUploaded() throws Exception {
        app.getPreferences().putSettingBoolean("settings.is.sendSituation2", true);
        connect();
        waitFor(() -> camera.getUsageLog().length == 0 && keptLogs().length == 1, 30000);
        String requests = camera.getRequestLog().toString();
        assertTrue(requests, requests.contains("/switch_cammode.cgi?mode=cameralog"));
        assertTrue(requests, requests.contains("/get_partialcameralogdata.cgi?offset=0&size=" + USAGE.length));
        assertEquals(0, camera.getUsageLog().length);
        assertEquals(1, keptLogs().length);
        String name = keptLogs()[0];
        byte[] kept = Files.readAllBytes(new File(app.getCamLogDir(), name).toPath());

        // The next time the app starts, a while later, the kept log goes up to the log server and leaves the phone.
        phone.start(new Intent(app, com.caldaro.oishare.splash.SplashActivity.class));
        waitFor(() -> !server.getReceived().isEmpty() && keptLogs().length == 0, 60000);
        Map<String, byte[]> got = server.getReceived();
        assertEquals(got.keySet().toString(), 1, got.size());
        String path = got.keySet().iterator().next();
        assertTrue(path, path.startsWith("/camlog/") && path.endsWith("/" + name));
        assertArrayEquals(kept, got.get(path));
        assertEquals(0, keptLogs().length);
    }

    @Test
    public void withoutConsentNothingIsReadOrSent() throws Exception {
        app.getPreferences().putSettingBoolean("settings.is.sendSituation2", false);
        connect();
        phone.start(new Intent(app, com.caldaro.oishare.splash.SplashActivity.class));
        phone.run(15000);
        assertTrue(camera.getRequestLog().toString(), !camera.getRequestLog().toString().contains("cameralog"));
        assertArrayEquals(USAGE, camera.getUsageLog());
        assertEquals(0, keptLogs().length);
        assertTrue(server.getReceived().isEmpty());
    }
}
