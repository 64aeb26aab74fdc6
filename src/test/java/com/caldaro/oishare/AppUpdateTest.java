package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.caldaro.oishare.remocon.RemoconActivity;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import standin.StandInCamera;
import standin.StandInLogServer;

/**
 * A camera that needs a newer app: the remote says so, and its Update button opens the app's store page once the
 * internet answers, or after the code's 10 retries (a second apart) when it does not.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private static final String STORE_PAGE = "market://details?id=com.caldaro.oishare";
    private OIShareApplication app;
    private final StandInCamera camera = new StandInCamera();
    private final StandInLogServer internet = new StandInLogServer();
    private final Phone phone = new Phone();

    @Before
    public void newerCamera() throws Exception {
        camera.setCommandListVersion("6.00");
        camera.start(0);
        app = LiveviewTest.joinCamera(camera);
        internet.start(0);
        System.setProperty("oishare.internet.check", internet.getUrl() + "/check");
    }

    @After
    public void stop() {
        LiveviewTest.closeScreens(phone);
        camera.stop();
        internet.stop();
        System.clearProperty("oishare.internet.check");
    }

    /** The remote with the newer camera: the code's message, and its Update button; the time it was tapped. */
    private long tapUpdate() {
        phone.start(new Intent(app, RemoconConnectActivity.class).putExtra("Intent:RemoconMode", "control"));
        Activity remote = phone.runUntil(RemoconActivity.class, 30000);
        assertTrue(String.valueOf(remote), remote instanceof RemoconActivity);
        phone.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        assertEquals(app.getString(R.string.dialog_message_upgrade_version),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        shadowOf(app).clearNextStartedActivities();
        assertTrue(phone.tap("button1"));
        return System.currentTimeMillis();
    }

    /** Lets the app run until it opens a page outside the app; that page's intent. */
    private Intent pageOpened(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (next != null && Intent.ACTION_VIEW.equals(next.getAction())) return next;
        }
        return null;
    }

    @Test
    public void storeReachedOpensTheStorePage() throws Exception {
        tapUpdate();
        Intent store = pageOpened(10000);
        assertNotNull(store);
        assertEquals(STORE_PAGE, store.getDataString());
    }

    @Test
    public void storeUnreachableOpensItAfterTheRetries() throws Exception {
        internet.stop();
        long tapped = tapUpdate();
        Intent store = pageOpened(60000);
        assertNotNull(store);
        assertEquals(STORE_PAGE, store.getDataString());
        assertTrue(System.currentTimeMillis() - tapped >= 10000);
    }
}
