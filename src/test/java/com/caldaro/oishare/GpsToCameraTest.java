package com.caldaro.oishare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.service.BleService;
import com.caldaro.oishare.track.ActivityInformationActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
    private Runnable endService;
    private StandInBleCamera bleCamera;

    @Before
    public void cameraThatTakesThePosition() {
        app = Phone.consent(Phone.PERMISSIONS);
        lm = Phone.locationOn();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        TimedWork.install(app);
        endService = phone.serve(BleService.class);
        // The registered camera: its BLE name and passcode, and that it takes the phone's position over BLE.
        app.getPreferences().putBoolean("is.CameraSupportBleLocation", true);
        bleCamera = Phone.bleCamera(app, "123456");
        bleCamera.setLocationRequest(true);
        Phone.placeBleCamera(bleCamera);
    }

    @After
    public void stop() {
        if (app.getTransferSession().isLogging()) app.getTransferSession().discardLog(); // dropped unsaved
        endService.run();
        bleCamera.stop();
    }

    /** Closes the notice in front (its positive button), if one shows. */
    private static void closeNotice() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog && d.isShowing()) ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Home's log toggle on, through its notices, until the camera's location link is on. */
    private void startLoggingLinked() {
        phone.start(new Intent(app, HomeActivity.class));
        Phone.settle();
        closeNotice();
        assertTrue(phone.tap("toggleButton_logging"));
        Phone.settle();
        // The battery notice, and the notice about sending the position to the camera.
        phone.until(() -> {
            closeNotice();
            return app.getTransferSession().isLogging();
        }, 20000);
        assertTrue(app.getTransferSession().isLogging());
        phone.until(bleCamera::isLocationLink, 60000);
        assertTrue("camera's location link switched on", bleCamera.isLocationLink());
        assertTrue(bleCamera.isAuthenticated());
    }

    @Test
    public void recordingSendsEachFixToTheCameraAsRmcData() throws Exception {
        startLoggingLinked();
        phone.fix(lm, 37.7749, -122.4194);
        phone.until(() -> bleCamera.getLocation() != null, 30000);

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
        Phone.settle();
        assertTrue(phone.tapWhenShown(() -> phone.tapText(app.getString(R.string.IDS_STOP_LOG_RECORDING_AND_SAVE))));
        phone.until(() -> !bleCamera.isLocationLink() && phone.top() instanceof ActivityInformationActivity, 30000);
        assertFalse(bleCamera.isLocationLink());
        assertFalse(app.getTransferSession().isLogging());
    }

    @Test
    public void switchingGpsOffEndsTheCamerasLocationLink() throws Exception {
        startLoggingLinked();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.until(() -> !bleCamera.isLocationLink() && !bleCamera.isConnected(), 30000);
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
