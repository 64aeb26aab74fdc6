package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        app = Phone.consent(Phone.PERMISSIONS);
        // Skips the first-time control-mode guide so the tile leads straight to the live-view
        // screen.
        app.getPreferences().putBoolean("is.remocon.22", true);
        // No review after a shot: the live view stays.
        app.getPreferences().putSettingString("settings.imgChk", "0");
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
        // The paired SSID matches the network just joined.
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");

        phone.openHome();
        assertTrue(phone.tap("layout_remocon"));
        remote = phone.runUntil(RemoconV26Activity.class, 30000);
        assertTrue(remote instanceof RemoconV26Activity);
        // Tests tap the shutter only after frames flow; earlier taps could land before the screen
        // is ready.
        phone.await("live view", camera::isLiveviewSending);
    }

    @After
    public void leave() {
        // Only a screen still open is backed out of. BACK is sent through onKeyUp, then 1 s is run
        // so the screen can wind down before the camera is stopped.
        if (remote != null && !remote.isFinishing()) {
            remote.onKeyUp(android.view.KeyEvent.KEYCODE_BACK,
                    new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
            phone.run(1000);
        }
        camera.stop();
    }

    /**
     * Looks up the id by its resource name at run time. isShown is true only when the view and
     * every ancestor are visible, so a hidden parent layout counts as not shown.
     */
    private boolean shows(String idName) {
        View v = remote.findViewById(remote.getResources().getIdentifier(idName, "id", remote.getPackageName()));
        return v != null && v.isShown();
    }

    /** Taps the take-mode button until the mode line reads the given mode. */
    private void takeMode(int mode) {
        // Matches the mode line by suffix and allows at most four taps; a mode never reached fails
        // the assert after the loop instead of looping forever.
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
        // Samples the shutter label every 50 ms until the camera reports its first remote shot, or
        // until 30 s pass.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end && camera.getRemoteShots().isEmpty()) {
            android.widget.TextView label = remote.findViewById(R.id.textView_shutter_v21);
            if (label.isShown()) seen.add(label.getText().toString());
            phone.run(50);
        }
        assertEquals(1, camera.getRemoteShots().size());
        // The label carries "\nStop" because, while counting, it is also the control that cancels.
        assertTrue(seen.toString(), seen.contains("2.0s\nStop"));
        // Each sampled label must be a half-second step such as "1.5s\nStop", and at least two
        // distinct values must appear, which proves the count moved.
        assertTrue(seen.toString(), seen.size() >= 2 && seen.stream().allMatch(t -> t.matches("[0-2]\\.[05]s\nStop")));
        phone.await("shutter button back", () -> shows("imageView_shutter_v21"));
        assertTrue(!shows("textView_shutter_v21"));
    }

    @Test
    public void intervalShootingTakesTheSetNumberOfShots() {
        // Three shots at an interval setting of "1"; the wait layout between shots is checked
        // after the first.
        app.getPreferences().putSettingString("settings.intervalCountNormal", "3");
        app.getPreferences().putSettingString("settings.intervalTimeNormal", "1");
        takeMode(R.string.remocon_mode_interval);
        assertTrue(phone.tap("imageView_shutter_v21"));
        phone.await("first shot", () -> camera.getRemoteShots().size() == 1);
        phone.await("waiting for the next shot", () -> shows("layout_intervalWait_v21"));
        phone.await("all shots", () -> camera.getRemoteShots().size() == 3);
        // Running 3 s more after the third shot, then recounting, shows that no fourth shot
        // follows.
        phone.run(3000);
        assertEquals(3, camera.getRemoteShots().size());
        assertTrue(shows("imageView_shutter_v21"));
    }

    @Test
    public void liveBulbShowsTheExposureTimeUntilStopped() {
        // The camera's exposure mode set to B (bulb) with the remote's mode control: P, A, S, M, B.
        for (String mode : new String[] {"A", "S", "M", "B"}) {
            // Each tap steps the exposure mode once, from P through A, S and M to B. The next tap
            // waits until both the camera's property and the label show the new mode.
            phone.await("mode control", () -> shows("textView_propTakemode_v21"));
            assertTrue(phone.tap("textView_propTakemode_v21"));
            // The control takes the next tap once it shows what the camera reports.
            phone.await("mode " + mode, () -> mode.equals(camera.getProperty("takemode")) && String.valueOf(
                    ((android.widget.TextView) remote.findViewById(R.id.textView_propTakemode_v21)).getText()).endsWith(" " + mode));
        }
        phone.run(500);
        assertTrue(phone.tap("imageView_shutter_v21"));
        android.widget.TextView time = remote.findViewById(R.id.textView_livebulbTime_v21);
        // Elapsed exposure is shown as minutes, seconds and tenths, for example "00:01.5".
        phone.await("exposure time shown", () -> time.isShown() && time.getText().toString().matches("\\d\\d:\\d\\d\\.\\d"));
        String first = time.getText().toString();
        phone.await("exposure time running", () -> !time.getText().toString().equals(first));
        // While the bulb is open no shot has been recorded yet; the shot only appears when the
        // exposure ends.
        assertEquals(0, camera.getRemoteShots().size());

        // During the exposure the shutter button is replaced by its label, so stopping means
        // tapping textView_shutter_v21.
        assertTrue(phone.tap("textView_shutter_v21"));
        phone.await("exposure ended", () -> camera.getRemoteShots().size() == 1);
        phone.await("shutter button back", () -> shows("imageView_shutter_v21"));
        assertTrue(!shows("layout_livebulb_v21"));
    }

    @Test
    public void movieRecordingShowsItsTimeUntilStopped() {
        takeMode(R.string.remocon_mode_movie);
        assertTrue(phone.tap("imageView_shutter_v21"));
        phone.await("recording", camera::isMovieRecording);
        // A full-length movie: the recording time as hours:minutes:seconds.
        android.widget.TextView time = remote.findViewById(R.id.textView_restNum_v21);
        // Recording time is shown as hours, minutes and seconds, for example "00:00:03".
        phone.await("recording time shown", () -> time.isShown() && time.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
        String first = time.getText().toString();
        phone.await("recording time running (" + first + ")", () -> !time.getText().toString().equals(first));

        assertTrue(phone.tap("textView_shutter_v21"));
        phone.await("recording stopped", () -> !camera.isMovieRecording());
        // Stopping leaves exactly one movie and no still shots on the camera.
        assertEquals(1, camera.getRemoteMovies().size());
        assertEquals(0, camera.getRemoteShots().size());
        phone.await("shutter button back", () -> shows("imageView_shutter_v21"));
    }
}
