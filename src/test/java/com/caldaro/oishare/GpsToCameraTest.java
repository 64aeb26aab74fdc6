package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.track.ActivityInformationActivity;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import standin.StandInBleCamera;

/**
 * A camera that takes the phone's position over Bluetooth LE: while the phone records its GPS log, GpsTrackRecorder
 * links to the camera, switches its location link on and sends each fix as RMC data; stopping the log, or the
 * phone's GPS being switched off, ends the link.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsToCameraTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();
    private LocationManager lm;
    private BleServiceHost service;
    private StandInBleCamera bleCamera;

    @Before
    public void cameraThatTakesThePosition() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        TimedWork.install(app);
        service = new BleServiceHost(app);
        // The registered camera: its BLE name and passcode, and that it takes the phone's position over BLE.
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        app.getPreferences().putString("str.blePass", "123456");
        app.getPreferences().putBoolean("is.CameraSupportBleLocation", true);
        bleCamera = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        bleCamera.setLocationRequest(true);
        Phone.placeBleCamera(bleCamera);
    }

    @After
    public void stop() {
        service.destroy();
        bleCamera.stop();
    }

    private void waitFor(BooleanSupplier condition, long ms) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            phone.run(100);
            service.play();
        }
    }

    /** Taps as soon as it shows (the tap returns true), within a generous limit. */
    private boolean tapWhenShown(BooleanSupplier tap) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            if (tap.getAsBoolean()) return true;
            phone.run(100);
        }
        return false;
    }

    /** Lets the phone's clock run on (the toggle's slide and its listener). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Closes the notice in front (its positive button), if one shows. */
    private static void closeNotice() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Home's log toggle on, through its notices, until the camera's location link is on. */
    private void startLoggingLinked() {
        phone.start(new Intent(app, HomeActivity.class));
        settle();
        closeNotice();
        assertTrue(phone.tap("toggleButton_logging"));
        settle();
        // The battery notice, and the notice about sending the position to the camera.
        waitFor(() -> {
            closeNotice();
            return app.getTransferSession().isLogging();
        }, 20000);
        assertTrue(app.getTransferSession().isLogging());
        waitFor(bleCamera::isLocationLink, 60000);
        assertTrue("camera's location link switched on", bleCamera.isLocationLink());
        assertTrue(bleCamera.isAuthenticated());
    }

    @Test
    public void recordingSendsEachFixToTheCameraAsRmcData() throws Exception {
        startLoggingLinked();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(37.7749);
        l.setLongitude(-122.4194);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        waitFor(() -> bleCamera.getLocation() != null, 30000);

        // RMC data: mode, latitude (degrees, minutes in 1/100000 low byte first, 0 north), longitude (same, 1 west).
        byte[] rmc = bleCamera.getLocation();
        assertNotNull(rmc);
        assertEquals(11, rmc.length);
        assertEquals(0, rmc[0]);
        assertEquals(37.7749, position(rmc, 1), 1e-6);
        assertEquals(0, rmc[5]);
        assertEquals(122.4194, position(rmc, 6), 1e-6);
        assertEquals(1, rmc[10]);
        assertArrayEquals(new byte[] {0, 37, (byte) 0xB8, (byte) 0xF1, 0x46, 0, 122, (byte) 0xAF, 0x65, 0x26, 1}, rmc);

        // Stopping the log (and saving it) switches the camera's location link off.
        assertTrue(phone.tap("toggleButton_logging"));
        settle();
        assertTrue(tapWhenShown(() -> phone.tapText(app.getString(R.string.IDS_STOP_LOG_RECORDING_AND_SAVE))));
        waitFor(() -> !bleCamera.isLocationLink() && phone.top() instanceof ActivityInformationActivity, 30000);
        assertFalse(bleCamera.isLocationLink());
        assertFalse(app.getTransferSession().isLogging());
    }

    @Test
    public void switchingGpsOffEndsTheCamerasLocationLink() throws Exception {
        startLoggingLinked();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        waitFor(() -> !bleCamera.isLocationLink() && !bleCamera.isConnected(), 30000);
        assertFalse(bleCamera.isLocationLink());
        assertFalse("BLE link dropped", bleCamera.isConnected());
        assertTrue("the log goes on", app.getTransferSession().isLogging());
    }

    /** Degrees from the packet's degree byte and three minute bytes (1/100000 minute, low byte first). */
    private static double position(byte[] p, int at) {
        int minutes = (p[at + 1] & 0xFF) | (p[at + 2] & 0xFF) << 8 | (p[at + 3] & 0xFF) << 16;
        return (p[at] & 0xFF) + minutes / 6000000.0;
    }
}
