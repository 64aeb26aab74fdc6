package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import com.caldaro.oishare.remocon.RemoconActivity;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInCamera;

/** Remote control when it cannot go on: a camera whose remote version the app refuses, and a camera lost mid-session. */
@RunWith(RobolectricTestRunner.class)
public class RemoconErrorTest {
    private StandInCamera camera;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        camera = new StandInCamera();
        camera.start(0);
        phone = new Phone();
    }

    @After
    public void tearDown() {
        LiveviewTest.closeScreens(phone);
        camera.stop();
    }

    private static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void newerCameraVersionAsksForAnAppUpdate() throws Exception {
        // A camera with a newer remote protocol than this app knows.
        camera.setCommandListVersion("6.00");
        OIShareApplication app = LiveviewTest.joinCamera(camera);
        phone.start(new Intent(app, RemoconConnectActivity.class).putExtra("Intent:RemoconMode", "control"));
        Activity screen = phone.runUntil(RemoconActivity.class, 30000);
        assertTrue(String.valueOf(screen), screen instanceof RemoconActivity);
        Phone.realTime(() -> shownDialog() != null, 10000);
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.dialog_message_upgrade_version), message(dialog));

        // Declining closes the remote; no remote screen opened and the camera was never put into shooting.
        assertTrue(phone.tap("button2"));
        phone.run(1000);
        assertFalse(phone.top() instanceof RemoconActivity);
        assertTrue(phone.screens.stream().noneMatch(s -> s instanceof RemoconV26Activity));
        assertEquals("play", camera.getCamMode());
    }

    @Test
    public void cameraLostDuringLiveViewShowsCommunicationError() throws Exception {
        OIShareApplication app = LiveviewTest.joinCamera(camera);
        RemoconV26Activity screen = LiveviewTest.openLiveview(phone, app);
        assertTrue("frames", LiveviewTest.shownWidth(screen) > 0);

        // The camera goes away (switched off, out of range): the frames stop.
        camera.stop();
        Phone.realTime(() -> shownDialog() != null, 20000);
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.common_comm_error), message(dialog));

        // OK closes the remote screen.
        assertTrue("ok", phone.tap("button1"));
        phone.run(1000);
        assertTrue("finished " + phone.top(), screen.isFinishing() || screen.isDestroyed());
        assertFalse(phone.top() instanceof RemoconV26Activity);
    }
}
