package com.caldaro.oishare;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.TextView;
import com.caldaro.oishare.guide.ConnectGuideActivity;
import com.caldaro.oishare.settings.firmup.FirmupCameraInfoActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import standin.StandInCamera;

/** The connection guide opens where the code shows it: a camera update that cannot reach the paired camera. */
@RunWith(RobolectricTestRunner.class)
public class ConnectGuideTest {
    private OIShareApplication app;
    private StandInCamera camera;

    /** A camera was paired (as the pairing screens leave it), and the phone has room for a firmware download. */
    @Before
    public void pairedCamera() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        camera = Phone.startCamera(new StandInCamera());
        app.getPreferences().putBoolean("is.CameraSupportFirmup", true);
        Phone.registerCamera(app, camera);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    @Test
    public void cameraUpdateWithoutTheCameraShowsTheGuide() throws Exception {
        Phone phone = new Phone();
        phone.openHome();
        assertTrue(phone.tap("imageView_settings"));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_camera_manage)));
        phone.run(1000);
        assertTrue(phone.tapText(app.getString(R.string.settings_pref_camera_update)));
        assertTrue(phone.runUntil(FirmupCameraInfoActivity.class, 10000) instanceof FirmupCameraInfoActivity);

        // The phone never sees the camera's network: the update screen gives up waiting and shows the guide.
        Activity guide = phone.runUntil(ConnectGuideActivity.class, 120000);
        assertTrue(guide instanceof ConnectGuideActivity);
        phone.run(500);
        String shown = ((TextView) guide.findViewById(R.id.help_pairing_instruction)).getText().toString();
        assertTrue(shown, !shown.isEmpty());
        assertTrue(phone.tap("closebutton"));
        assertTrue(phone.runUntil(com.caldaro.oishare.settings.SettingsActivity.class, 10000)
                instanceof com.caldaro.oishare.settings.SettingsActivity);
    }
}
