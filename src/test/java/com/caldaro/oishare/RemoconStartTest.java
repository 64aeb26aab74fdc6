package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.caldaro.oishare.remocon.RemoconActivity;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCamera;

/** Remote control in control mode, on the stand-in camera's Wi-Fi: connect screen, remote screen, live view. */
@RunWith(RobolectricTestRunner.class)
public class RemoconStartTest {
    /**
     * Set by each test once its camera starts; it stays null if a test fails earlier, which is why
     * stopCamera checks it.
     */
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /**
     * Runs the activity through setup() and then idles for the given milliseconds so the work it
     * posts can run. The activity is returned even if it is already finishing, which the
     * first-launch case needs.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent, int ms) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Phone.idle(ms);
        return activity;
    }

    @Test
    public void controlModeSurvivesRecreation() throws Exception {
        OIShareApplication app = (OIShareApplication) org.robolectric.RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        // With this flag already true the connect screen skips the first-time guide that
        // controlModeReachesLiveView sees, so it goes straight on to the remote.
        app.getPreferences().putBoolean("is.remocon.22", true);
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
        Intent control = new Intent(app, RemoconConnectActivity.class).putExtra("Intent:RemoconMode", "control");
        org.robolectric.android.controller.ActivityController<RemoconConnectActivity> screen =
                Robolectric.buildActivity(RemoconConnectActivity.class, control).setup();
        Phone.idle(500);
        // getNextStartedActivity pops the intent, so the one read after recreate() comes from the
        // rebuilt screen rather than the first one.
        assertEquals("control", shadowOf(screen.get()).getNextStartedActivity().getStringExtra("Intent:RemoconMode"));

        // Turning the phone rebuilds the connect screen, which goes on to the remote in the same mode.
        screen.recreate();
        Phone.idle(500);
        Intent remocon = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(RemoconActivity.class.getName(), remocon.getComponent().getClassName());
        assertEquals("control", remocon.getStringExtra("Intent:RemoconMode"));
    }

    @Test
    public void controlModeReachesLiveView() throws Exception {
        OIShareApplication app = (OIShareApplication) org.robolectric.RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
        // Version 4.20 is the camera version that, by the test's own comment, makes the remote
        // open RemoconV26Activity.
        app.setCameraSupportVersion("4.20");
        Intent control = new Intent(app, RemoconConnectActivity.class).putExtra("Intent:RemoconMode", "control");

        // The first time with a 2.2+ camera, the connect screen hands back "show the control-mode guide" and closes.
        RemoconConnectActivity first = start(RemoconConnectActivity.class, new Intent(control), 500);
        assertTrue(first.isFinishing());
        // Result code 2 together with keyTrans 10 is the pair the caller reads as "show the
        // control-mode guide".
        assertEquals(2, shadowOf(first).getResultCode());
        assertEquals(10, shadowOf(first).getResultIntent().getIntExtra("keyTrans", -1));
        // The connect screen sets this flag itself, which is why the second start below goes on to
        // the remote.
        assertTrue(app.getPreferences().getBoolean("is.remocon.22"));

        // From then on it goes on to the remote screen, which opens the live-view screen for version 4.20.
        RemoconConnectActivity connect = start(RemoconConnectActivity.class, new Intent(control), 500);
        assertFalse(connect.isFinishing());
        Intent remocon = shadowOf(connect).getNextStartedActivity();
        assertEquals(RemoconActivity.class.getName(), remocon.getComponent().getClassName());
        assertEquals("control", remocon.getStringExtra("Intent:RemoconMode"));
        RemoconActivity remote = start(RemoconActivity.class, remocon, 500);
        Intent liveView = shadowOf(remote).getNextStartedActivity();
        // The remote starts live view asynchronously, so this polls every 200 ms of idling for up
        // to 30 s of wall time; a null here fails on getComponent below.
        for (long end = System.currentTimeMillis() + 30000; liveView == null && System.currentTimeMillis() < end; ) {
            Phone.idle(200);
            liveView = shadowOf(remote).getNextStartedActivity();
        }
        assertEquals(RemoconV26Activity.class.getName(), liveView.getComponent().getClassName());
        RemoconV26Activity v26 = start(RemoconV26Activity.class, liveView, 500);
        // Waits for the camera's own request log rather than screen state, since the live view
        // start is only visible on the camera side.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !camera.getRequestLog().stream().anyMatch(r -> r.contains("startliveview")); ) {
            Phone.idle(200);
        }
        assertFalse(v26.isFinishing());
        // "rec" is the shooting mode; RemoconErrorTest expects "play" when the camera was never
        // put into shooting.
        assertEquals("rec", camera.getCamMode());
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.contains("startliveview")));
        // Leaving the screen frees the one thread the app runs live views on, for the tests after this one.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(v26);
    }
}
