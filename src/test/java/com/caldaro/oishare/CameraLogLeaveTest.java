package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import com.caldaro.oishare.home.HomeActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInLogServer;

/**
 * Camera logs kept on the phone go up when the user leaves the app from its settings (the app in the background a
 * while, the internet answering), at most ten a day: the rest wait, and coming back the same day sends no more.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraLogLeaveTest {
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private StandInLogServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
        System.clearProperty("olytools.server");
        System.clearProperty("oishare.internet.check");
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    @Test
    public void leavingTheAppSendsTenLogsADay() throws Exception {
        // A phone set to Japan with automatic time zone (the code sends camera logs only there), the user's consent on.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        Locale.setDefault(Locale.JAPAN);
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        Phone.consent();
        app.getPreferences().putSettingBoolean("settings.is.sendSituation2", true);
        app.getPreferences().putBoolean("IsCameraLogCleared", true);
        server = new StandInLogServer();
        server.start(0);
        System.setProperty("olytools.server", server.getUrl());
        System.setProperty("oishare.internet.check", server.getUrl() + "/check");

        // Twelve camera logs pulled earlier, each with the phone's log header.
        app.getSharedPreferences("CameraLog", 0).edit().putString("CameraLog.DeviceId", "PHONE1").commit();
        File dir = new File(app.getCamLogDir());
        dir.mkdirs();
        for (int i = 0; i < 12; i++) {
            File log = new File(dir, "2026121" + (i % 10) + "_" + i + "_OIS_PHONE1");
            Files.write(log.toPath(), ("OLYM=1\nshots=" + i + "\n").getBytes(StandardCharsets.US_ASCII));
            log.setLastModified(1_700_000_000_000L + i * 1000L);
        }

        Phone phone = new Phone();
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2000);
        assertTrue(phone.tap("imageView_settings"));
        phone.run(1000);
        phone.home();
        assertTrue(phone.until(() -> server.getReceived().size() == 10, 30000));
        phone.run(2000);
        assertEquals(10, server.getReceived().size());
        assertEquals(2, dir.list().length);
        assertTrue(server.getReceived().keySet().iterator().next().endsWith("/20261210_0_OIS_PHONE1"));

        // Back the same day: the app starts again, but today's ten are sent.
        phone.start(new Intent(app, com.caldaro.oishare.splash.SplashActivity.class));
        phone.run(15000);
        assertEquals(10, server.getReceived().size());
        assertEquals(2, dir.list().length);
    }
}
