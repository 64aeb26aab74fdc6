/*
 * Drives two flows under Robolectric: updating assist data from the settings screens against a
 * StandInAgpsServer and a StandInCamera, and Home's warning when the stored send time is old. The
 * server URL reaches the app through a system property, and the camera session comes from
 * CameraGpsLogTest's helpers. Results are checked on the server's request log, the camera, the
 * cache directory and the stored send time.
 */
package com.caldaro.oishare;

import static com.caldaro.oishare.CameraGpsLogTest.dialogText;
import static com.caldaro.oishare.CameraGpsLogTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.settings.SettingsActivity;
import com.caldaro.oishare.track.gpsassistdata.GpsAssistDataActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInAgpsServer;
import standin.StandInCamera;

/**
 * A-GPS assist data: updated on the camera from the camera management settings (fetched from the assist data
 * server, sent to the camera, put in use there), and Home's warning once the data sent last has expired.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistDataTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private StandInAgpsServer server;
    private Phone phone;

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.PERMISSIONS);
        // A registered camera with the GPS link, its notice about assist data already seen.
        app.getPreferences().putBoolean("is.CameraSupportGpsLink", true);
        app.getPreferences().putBoolean("is.UpdateAGpsData", true);
        phone = new Phone();
    }

    @After
    public void stopStandIns() {
        if (camera != null) camera.stop();
        if (server != null) server.stop();
    }

    @Test
    public void settingsUpdateTheCameraAssistData() throws Exception {
        server = new StandInAgpsServer();
        server.start(0);
        // Set before the screen opens, so GpsAssistDataActivity is pointed at this server's URL.
        System.setProperty(GpsAssistDataActivity.SERVER_PROPERTY, server.getUrl());
        // Three kinds, each with distinct content, so any mix-up between kinds fails the byte
        // comparisons below.
        for (String kind : new String[]{"00020000", "00030000", "00040000"}) {
            server.put(kind, ("assist " + kind).getBytes(StandardCharsets.US_ASCII));
        }
        camera = new StandInCamera();
        camera.setGpsLink(true);
        Phone.startCamera(camera);
        CameraGpsLogTest.joinCameraWifi(app, camera);
        CameraGpsLogTest.homeConnected(phone, app);

        phone.open(new Intent(app, SettingsActivity.class));
        phone.run(500);
        assertTrue(phone.tapText("Camera management"));
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_update_gps)));
        Activity screen = phone.openStarted();
        assertTrue(String.valueOf(screen), screen instanceof GpsAssistDataActivity);
        // Taken just before the tap, so the stored send time can be bounded on both sides.
        long before = System.currentTimeMillis();
        assertTrue(phone.tapText(app.getString(R.string.track_agps_update)));
        // Waits up to 30 s for the done text; the next line asserts it, so a timeout fails with
        // the screen's texts in the message.
        until(phone, () -> Phone.texts(screen).contains(app.getString(R.string.track_agps_done)), 30000);
        assertTrue(Phone.texts(screen).toString(), Phone.texts(screen).contains(app.getString(R.string.track_agps_done)));

        // Each kind fetched from the server, cached, sent to the camera and in use there.
        assertEquals(3, server.getRequestLog().size());
        assertEquals(3, camera.getAgpsInUse().size());
        for (String kind : new String[]{"00020000", "00030000", "00040000"}) {
            byte[] expected = ("assist " + kind).getBytes(StandardCharsets.US_ASCII);
            assertArrayEquals(expected, camera.getAgpsInUse().get(kind));
            // The cached copy is named AGPS_DATA_ followed by the kind, e.g. AGPS_DATA_00030000.
            assertArrayEquals(expected, Files.readAllBytes(new File(app.getCacheDir(), "AGPS_DATA_" + kind).toPath()));
        }
        long sent = app.getPreferences().getLong("datetime.AGPSDataLastTransfered");
        // This is the send time Home's warning is based on; homeWarning below writes the same key
        // directly.
        assertTrue(sent >= before && sent <= System.currentTimeMillis());
    }

    /**
     * Stores the given send time, starts Home and waits up to 8 s for the warning. It returns
     * whatever dialog text is showing then, or null when none is, so a case with no warning costs
     * the full wait.
     */
    private String homeWarning(long lastSent) {
        app.getPreferences().putLong("datetime.AGPSDataLastTransfered", lastSent);
        phone.start(new Intent(app, HomeActivity.class));
        String warning = app.getString(R.string.IDS_GL_MSG_NOTIFY_AGPS_UPDATE);
        until(phone, () -> warning.equals(dialogText()), 8000);
        return dialogText();
    }

    @Test
    public void homeWarnsWhenTheAssistDataHasExpired() {
        // Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // Sent 13 days ago: still valid, no warning.
        String shown = homeWarning(System.currentTimeMillis() - 13 * day);
        // A negated equals rather than a null check, since Home may show some other notice.
        assertTrue(String.valueOf(shown), !app.getString(R.string.IDS_GL_MSG_NOTIFY_AGPS_UPDATE).equals(shown));
        // Sent 15 days ago: expired (after 14 days), Home says so.
        assertEquals(app.getString(R.string.IDS_GL_MSG_NOTIFY_AGPS_UPDATE), homeWarning(System.currentTimeMillis() - 15 * day));
    }
}
