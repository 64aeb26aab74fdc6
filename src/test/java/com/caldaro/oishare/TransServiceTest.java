package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.GridView;
import com.caldaro.oishare.splash.SplashActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.trans.TransService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import standin.StandInCamera;

/** While images from the list are imported, TransService runs in the foreground; its notification reopens the app. */
@RunWith(RobolectricTestRunner.class)
public class TransServiceTest {
    private StandInCamera camera;

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    @Test
    public void importRunsInTheForegroundAndItsNotificationOpensTheApp() throws Exception {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        camera = ImageTransScreens.twoPictureCamera();

        Phone phone = new Phone();
        ImageTransListActivity list = (ImageTransListActivity) phone.start(new Intent(app, ImageTransListActivity.class));
        GridView grid = list.findViewById(R.id.trans_grid);
        // Waits up to 30 seconds for both pictures to load; selecting all before then would select
        // fewer than two.
        phone.until(() -> grid.getAdapter().getCount() == 2, 30000);
        assertEquals(2, grid.getAdapter().getCount());
        assertTrue(phone.tap("trans_select_all"));
        assertTrue(list.findViewById(R.id.trans_import).isEnabled());

        // Import: the service is started before the first image is asked for, and runs in the foreground.
        assertTrue(phone.tap("trans_import"));
        // Takes the next queued start request, so the intent must be read here, right after the
        // tap that queued it.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(TransService.class.getName(), started.getComponent().getClassName());
        assertFalse(list.findViewById(R.id.trans_import).isEnabled());
        // Robolectric does not run a started service by itself, so the test builds it from the
        // captured intent and calls onCreate and onStartCommand with flags 0 and start id 1.
        ServiceController<TransService> service = Robolectric.buildService(TransService.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("Channel_ImageTrans", notification.getChannelId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("Channel_ImageTrans"));
        assertEquals(app.getString(R.string.foreground_service), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // When the import is over, the list stops the service.
        phone.until(() -> stoppedService(app) != null, 30000);
        assertNotNull(stopped);
        assertEquals(TransService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        // Thumbnail requests are excluded, so only full-image downloads count.
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.contains("P1010001.JPG") && !r.contains("thumbnail")));
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.contains("P1010002.JPG") && !r.contains("thumbnail")));

        // A tap on the notification opens the app at its start screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, open.getAction());
        assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
        // True only when the PendingIntent was made for an activity, which a tap can open
        // directly.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        phone.start(open);
        assertTrue(phone.top() instanceof SplashActivity);
    }

    private Intent stopped;

    private Intent stoppedService(OIShareApplication app) {
        // getNextStoppedService removes the intent from Robolectric's queue, so a second call
        // would return null; caching it lets the until lambda and the assertions below see the
        // same intent.
        if (stopped == null) stopped = shadowOf(app).getNextStoppedService();
        return stopped;
    }
}
