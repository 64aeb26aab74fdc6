package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;
import com.caldaro.oishare.remocon.RemoconConnectActivity;
import com.caldaro.oishare.remocon.RemoconV26Activity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInCamera;

/**
 * Remote control with the live view, on the stand-in camera's Wi-Fi: the camera's frames show on the screen; touch AF,
 * property changes and the shutter reach the camera, which keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveviewTest {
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
        closeScreens(phone);
        camera.stop();
    }

    /**
     * Leaves the remote as the user does, so the live view closes: the live-view receiver holds the one thread the
     * app runs live views on until its screen pauses.
     */
    static void closeScreens(Phone phone) {
        for (Activity screen : phone.screens) {
            if (!screen.isFinishing()) screen.finish();
        }
        phone.run(500);
    }

    /** The phone on the camera's Wi-Fi, connected as the app's connection does it (the camera's command list). */
    static OIShareApplication joinCamera(StandInCamera camera) throws Exception {
        OIShareApplication app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        // The remote's one-time guide has been shown before.
        app.getPreferences().putBoolean("is.remocon.22", true);
        System.setProperty("oishare.camera.host", camera.getHost());
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putInt("num.wifiNetId", 7);
        Phone.joinWifi("CAM-STANDIN", 7);
        Phone.readCommandList(app, camera);
        return app;
    }

    /** Width of the live-view frame the screen shows, 0 for none. */
    static int shownWidth(Activity screen) {
        ImageView view = screen.findViewById(R.id.imageView_liveview_v21);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /** The control-mode remote from its connect screen, up to the live view showing the camera's frames. */
    static RemoconV26Activity openLiveview(Phone phone, OIShareApplication app) {
        phone.start(new Intent(app, RemoconConnectActivity.class).putExtra("Intent:RemoconMode", "control"));
        Activity screen = phone.runUntil(RemoconV26Activity.class, 30000);
        assertTrue(String.valueOf(screen), screen instanceof RemoconV26Activity);
        Phone.realTime(() -> shownWidth(screen) > 0, 30000);
        return (RemoconV26Activity) screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a property control until the camera reports the wanted value on the screen. */
    private void setProperty(RemoconV26Activity screen, String idName, int id, String value) {
        for (int i = 0; i < 20 && !text(screen, id).endsWith(" " + value); i++) {
            String before = text(screen, id);
            assertTrue(phone.tap(idName));
            Phone.realTime(() -> !text(screen, id).equals(before), 10000);
        }
        assertTrue(text(screen, id), text(screen, id).endsWith(" " + value));
    }

    @Test
    public void liveViewShowsFramesAndShotsUseTheScreensSettings() throws Exception {
        OIShareApplication app = joinCamera(camera);
        RemoconV26Activity screen = openLiveview(phone, app);

        // The camera's frames, at the live-view size the screen asked for, are on the screen.
        assertEquals("rec", camera.getCamMode());
        assertTrue(camera.isLiveviewSending());
        assertEquals(640, shownWidth(screen));

        // The camera's properties show with the values it holds; changing them on the screen changes the camera.
        Phone.realTime(() -> screen.findViewById(R.id.textView_propIso_v21).isShown(), 10000);
        assertEquals("ISO Auto", text(screen, R.id.textView_propIso_v21));
        setProperty(screen, "textView_propTakemode_v21", R.id.textView_propTakemode_v21, "A");
        setProperty(screen, "textView_propIso_v21", R.id.textView_propIso_v21, "400");
        setProperty(screen, "textView_propExpcomp_v21", R.id.textView_propExpcomp_v21, "+0.3");
        setProperty(screen, "textView_propArtfilter_v21", R.id.textView_propArtfilter_v21, "daydream");
        assertEquals("A", camera.getProperty("takemode"));
        assertEquals("400", camera.getProperty("isospeedvalue"));
        assertEquals("+0.3", camera.getProperty("expcomp"));
        assertEquals("daydream", camera.getProperty("artfilter"));
        assertTrue(text(screen, R.id.textView_takeMode_v21).startsWith("A "));
        // The mode shows on one line, with the camera's properties showing.
        assertEquals(1, ((TextView) screen.findViewById(R.id.textView_takeMode_v21)).getLineCount());

        // Touch AF: a touch in the middle of the live view focuses the camera on the middle of its frame.
        ImageView liveview = screen.findViewById(R.id.imageView_liveview_v21);
        assertTrue(liveview.getWidth() > 0);
        float x = liveview.getWidth() / 2f, y = liveview.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        liveview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        liveview.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Phone.realTime(() -> camera.getAfPoint() != null, 10000);
        String af = camera.getAfPoint();
        assertNotNull(af);
        assertTrue(af, Math.abs(Integer.parseInt(af.substring(0, 4)) - 320) <= 2);
        assertTrue(af, Math.abs(Integer.parseInt(af.substring(5)) - 240) <= 2);

        // The shutter: the camera takes one picture with those settings, focused on the touched point.
        assertTrue(phone.tap("imageView_shutter_v21"));
        Phone.realTime(() -> camera.getRemoteShots().size() == 1, 10000);
        assertEquals(1, camera.getRemoteShots().size());
        StandInCamera.Shot shot = camera.getRemoteShots().get(0);
        assertEquals("400", shot.properties.get("isospeedvalue"));
        assertEquals("+0.3", shot.properties.get("expcomp"));
        assertEquals("daydream", shot.properties.get("artfilter"));
        assertEquals("A", shot.properties.get("takemode"));
        assertEquals(af, shot.afPoint);

        // The live view goes on after the shot.
        Phone.realTime(() -> false, 500);
        assertFalse(screen.isFinishing());
        assertTrue(camera.isLiveviewSending());
    }
}
