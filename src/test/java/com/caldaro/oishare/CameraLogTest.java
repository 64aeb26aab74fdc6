package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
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
        Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("IsCameraLogCleared", true);
        server = new StandInLogServer();
        server.start(0);
        System.setProperty("olytools.server", server.getUrl());
        System.setProperty("oishare.internet.check", server.getUrl() + "/check");
        camera = new StandInCamera();
        camera.setUsageLog(USAGE);
        Phone.startCamera(camera);
        app.getPreferences().putString("str.wifi.camera.ssid", camera.getSsid());

        // The phone is on the camera's Wi-Fi, as after an earlier join.
        Phone.joinWifi(camera.getSsid(), 7);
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
        phone.openHome();
        phone.until(() -> camera.getRequestLog().toString().contains("/switch_cammode.cgi?mode=play"), 30000);
    }

    private String[] keptLogs() {
        String[] names = new File(app.getCamLogDir()).list();
        return names == null ? new String[0] : names;
    }

    @Test
    public void logIsReadOutClearedAndUploaded() throws Exception {
        app.getPreferences().putSettingBoolean("settings.is.sendSituation2", true);
        connect();
        phone.until(() -> camera.getUsageLog().length == 0 && keptLogs().length == 1, 30000);
        String requests = camera.getRequestLog().toString();
        assertTrue(requests, requests.contains("/switch_cammode.cgi?mode=cameralog"));
        assertTrue(requests, requests.contains("/get_partialcameralogdata.cgi?offset=0&size=" + USAGE.length));
        assertEquals(0, camera.getUsageLog().length);
        assertEquals(1, keptLogs().length);
        String name = keptLogs()[0];
        byte[] kept = Files.readAllBytes(new File(app.getCamLogDir(), name).toPath());

        // The next time the app starts, a while later, the kept log goes up to the log server and leaves the phone.
        phone.start(new Intent(app, com.caldaro.oishare.splash.SplashActivity.class));
        phone.until(() -> !server.getReceived().isEmpty() && keptLogs().length == 0, 60000);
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
