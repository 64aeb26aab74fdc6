package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInCamera;

/** The timers of the live-view remote: self-timer countdown, interval shooting, live bulb, movie recording. */
@RunWith(RobolectricTestRunner.class)
public class RemoconTimerTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private final Phone phone = new Phone();
    private Activity remote;

    @Before
    public void liveViewOnTheCamerasWifi() throws Exception {
        if (Boolean.getBoolean("start.debug")) { org.robolectric.shadows.ShadowLog.stream = System.out; org.robolectric.shadows.ShadowLog.setLoggable("u", android.util.Log.DEBUG); }
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        app.getPreferences().putBoolean("is.remocon.22", true);
        // No review after a shot: the live view stays.
        app.getPreferences().putSettingString("settings.imgChk", "0");
        camera = new StandInCamera();
        camera.start(0);
        System.setProperty("oishare.camera.host", camera.getHost());
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");
        app.getPreferences().putInt("num.wifiNetId", 7);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("CAM-STANDIN");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);

        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        press(AlertDialog.BUTTON_POSITIVE);
        phone.run(500);
        assertTrue(phone.tap("layout_remocon"));
        remote = phone.runUntil(RemoconV26Activity.class, 30000);
        assertTrue(remote instanceof RemoconV26Activity);
        waitFor("live view", camera::isLiveviewSending);
    }

    @After
    public void leave() {
        if (remote != null && !remote.isFinishing()) {
            remote.onKeyUp(android.view.KeyEvent.KEYCODE_BACK,
                    new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            phone.run(1000);
        }
        camera.stop();
    }

    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        boolean held = condition.getAsBoolean();
        while (System.currentTimeMillis() < end && !held) {
            phone.run(100);
            held = condition.getAsBoolean();
        }
        assertTrue(what, held);
    }

    private static boolean press(int button) {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            View b = ((AlertDialog) d).getButton(button);
            return b != null && b.isShown() && b.performClick();
        }
        return false;
    }

    private boolean shows(String idName) {
        View v = remote.findViewById(remote.getResources().getIdentifier(idName, "id", remote.getPackageName()));
        return v != null && v.isShown();
    }

    /** Taps the take-mode button until the mode line reads the given mode. */
    private void takeMode(int mode) {
        String name = app.getString(mode);
        for (int i = 0; i < 4 && !String.valueOf(((android.widget.TextView) remote.findViewById(R.id.textView_takeMode_v21)).getText()).endsWith(name); i++) {
            assertTrue(phone.tap("imageView_takeMode_v21"));
            phone.run(100);
        }
        assertTrue(String.valueOf(((android.widget.TextView) remote.findViewById(R.id.textView_takeMode_v21)).getText()).endsWith(name));
    }

    @Test
    public void selfTimerCountsDownThenShoots() {
        takeMode(R.string.remocon_mode_self_timer);
        assertTrue(phone.tap("imageView_shutter_v21"));
        // The shutter label counts the two seconds down in half seconds: "2.0s", "1.5s", ...
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && camera.getRemoteShots().isEmpty()) {
            android.widget.TextView label = remote.findViewById(R.id.textView_shutter_v21);
            if (label.isShown()) seen.add(label.getText().toString());
            phone.run(50);
        }
        assertEquals(1, camera.getRemoteShots().size());
        assertTrue(seen.toString(), seen.contains("2.0s\nStop"));
        assertTrue(seen.toString(), seen.size() >= 2 && seen.stream().allMatch(t -> t.matches("[0-2]\\.[05]s\nStop")));
        waitFor("shutter button back", () -> shows("imageView_shutter_v21"));
        assertTrue(!shows("textView_shutter_v21"));
    }

    @Test
    public void intervalShootingTakesTheSetNumberOfShots() {
        app.getPreferences().putSettingString("settings.intervalCountNormal", "3");
        app.getPreferences().putSettingString("settings.intervalTimeNormal", "1");
        takeMode(R.string.remocon_mode_interval);
        assertTrue(phone.tap("imageView_shutter_v21"));
        waitFor("first shot", () -> camera.getRemoteShots().size() == 1);
        waitFor("waiting for the next shot", () -> shows("layout_intervalWait_v21"));
        waitFor("all shots", () -> camera.getRemoteShots().size() == 3);
        phone.run(3000);
        assertEquals(3, camera.getRemoteShots().size());
        assertTrue(shows("imageView_shutter_v21"));
    }

    @Test
    public void liveBulbShowsTheExposureTimeUntilStopped() {
        // The camera's exposure mode set to B (bulb) with the remote's mode control: P, A, S, M, B.
        for (String mode : new String[] {"A", "S", "M", "B"}) {
            waitFor("mode control", () -> shows("textView_propTakemode_v21"));
            assertTrue(phone.tap("textView_propTakemode_v21"));
            waitFor("mode " + mode, () -> mode.equals(camera.getProperty("takemode")));
        }
        phone.run(500);
        assertTrue(phone.tap("imageView_shutter_v21"));
        android.widget.TextView time = remote.findViewById(R.id.textView_livebulbTime_v21);
        waitFor("exposure time shown", () -> time.isShown() && time.getText().toString().matches("\\d\\d:\\d\\d\\.\\d"));
        String first = time.getText().toString();
        waitFor("exposure time running", () -> !time.getText().toString().equals(first));
        assertEquals(0, camera.getRemoteShots().size());

        assertTrue(phone.tap("textView_shutter_v21"));
        waitFor("exposure ended", () -> camera.getRemoteShots().size() == 1);
        waitFor("shutter button back", () -> shows("imageView_shutter_v21"));
        assertTrue(!shows("layout_livebulb_v21"));
    }

    @Test
    public void movieRecordingShowsItsTimeUntilStopped() {
        takeMode(R.string.remocon_mode_movie);
        assertTrue(phone.tap("imageView_shutter_v21"));
        waitFor("recording", camera::isMovieRecording);
        // A full-length movie: the recording time as hours:minutes:seconds.
        android.widget.TextView time = remote.findViewById(R.id.textView_restNum_v21);
        waitFor("recording time shown", () -> time.isShown() && time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        String first = time.getText().toString();
        waitFor("recording time running (" + first + ")", () -> !time.getText().toString().equals(first));

        assertTrue(phone.tap("textView_shutter_v21"));
        waitFor("recording stopped", () -> !camera.isMovieRecording());
        assertEquals(1, camera.getRemoteMovies().size());
        assertEquals(0, camera.getRemoteShots().size());
        waitFor("shutter button back", () -> shows("imageView_shutter_v21"));
    }
}
