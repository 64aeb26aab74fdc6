package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import app.settings.CameraConnector;
import app.wifi.WifiConnector;
import com.caldaro.oishare.guide.ConnectGuideActivity;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.trans.ImageTransListActivity;
import com.caldaro.oishare.trans.MoviePlayActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import java.time.Duration;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInCamera;

/**
 * Connecting Home to a registered camera whose Wi-Fi the phone is not on: the app joins the camera's network, sets up the
 * session with the camera and shows it connected; with no camera answering, the connection guide opens. Then, with the
 * camera connected: the image list keeps a play-only session alive, a movie stream wakes the camera's Wi-Fi when its
 * frames stop, and Home's slider turns the camera off. Turning the phone's Wi-Fi on is reported once, and a camera
 * connector that is cancelled stops watching the Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private WifiManager wm;
    private Phone phone;

    @Before
    public void registeredCamera() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        camera = Phone.startCamera(new StandInCamera());

        // Registered as the pairing screens leave it: the camera's Wi-Fi in the settings and a row in the camera list.
        app.getPreferences().putInt("str.wifi.Security.Type", 1);
        Phone.registerCamera(app, camera);

        // The phone's Wi-Fi is on, not on the camera's network; the camera's access point is in range.
        wm = Phone.cameraInRange(camera.getSsid());
        phone = new Phone();
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /**
     * Plays the phone's Wi-Fi: once the app asks to join a network, the phone is on it and says so; when the camera is
     * turned off its network goes away and the phone drops it.
     */
    private boolean joined, dropped;

    private void wifiFollows() {
        if (joined && !dropped && !camera.isPowered()) {
            dropped = true;
            WifiInfo none = ShadowWifiInfo.newInstance();
            shadowOf(none).setSupplicantState(SupplicantState.DISCONNECTED);
            shadowOf(wm).setConnectionInfo(none);
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            return;
        }
        Pair<Integer, Boolean> asked = shadowOf(wm).getLastEnabledNetwork();
        if (joined || asked == null) return;
        joined = true;
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(asked.first);
        shadowOf(info).setSSID(shadowOf(wm).getWifiConfiguration(asked.first).SSID.replace("\"", ""));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);
        Intent changed = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        app.sendBroadcast(changed);
    }

    private Activity runUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            phone.run(200);
            wifiFollows();
        }
        return phone.top();
    }

    private HomeActivity home() {
        return phone.openHome();
    }

    private static String drawable(ImageView v) {
        return v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void homeJoinsTheCameraAndSetsUpTheSession() throws Exception {
        HomeActivity home = home();
        assertEquals("hm_device_off", drawable(home.findViewById(R.id.imageView_device)));

        // The image tile with the camera's Wi-Fi saved but not joined: the app joins it first.
        assertTrue(phone.tap("layout_imgTrans"));
        runUntil(() -> "hm_device_on".equals(drawable(home.findViewById(R.id.imageView_device))), 60000);
        assertEquals("hm_device_on", drawable(home.findViewById(R.id.imageView_device)));
        assertEquals(camera.getModel(), ((TextView) home.findViewById(R.id.textView_deviceName)).getText().toString());
        assertEquals(camera.getSsid(), wm.getConnectionInfo().getSSID().replace("\"", ""));

        // The network the app asked the phone to join is the camera's, with its password.
        WifiConfiguration joinedNetwork = shadowOf(wm).getWifiConfiguration(shadowOf(wm).getLastEnabledNetwork().first);
        assertEquals("\"" + camera.getSsid() + "\"", joinedNetwork.SSID);
        assertEquals("\"12345678\"", joinedNetwork.preSharedKey);

        // The session set-up, in the code's order.
        List<String> log = camera.getRequestLog();
        int mode = indexOf(log, "/get_connectmode.cgi"), info = indexOf(log, "/get_caminfo.cgi"),
                list = indexOf(log, "/get_commandlist.cgi"), time = indexOf(log, "/set_utctimediff.cgi?utctime="),
                play = indexOf(log, "/switch_cammode.cgi?mode=play");
        assertTrue(log.toString(), 0 <= mode && mode < info && info < list && list < time && 0 <= play);
        assertEquals("play", camera.getCamMode());
        assertNotNull(camera.getUtcTime());

        // Then the tap goes on where it was headed: the camera's image list.
        runUntil(() -> phone.top() instanceof ImageTransListActivity, 30000);
        assertTrue(phone.top() instanceof ImageTransListActivity);
    }

    @Test
    public void noCameraAnsweringShowsTheConnectionError() throws Exception {
        // The phone joins the camera's network but nothing answers there: after the code's connect timeout Home gives up
        // and opens the connection guide.
        camera.stop();
        HomeActivity home = home();
        assertTrue(phone.tap("layout_imgTrans"));
        runUntil(() -> phone.top() instanceof ConnectGuideActivity, 180000);
        assertTrue(joined);
        assertTrue(phone.top() instanceof ConnectGuideActivity);
        assertEquals("hm_device_off", drawable(home.findViewById(R.id.imageView_device)));
    }

    /** The phone is already on the camera's Wi-Fi when Home opens, as after an earlier join. */
    private void onCameraWifi() {
        Phone.joinWifi(camera.getSsid(), 7);
        app.getPreferences().putInt("num.wifiNetId", 7);
        joined = true;
    }

    @Test
    public void sliderOnHomePowersTheCameraOff() throws Exception {
        onCameraWifi();
        HomeActivity home = home();
        runUntil(() -> "hm_device_on".equals(drawable(home.findViewById(R.id.imageView_device))), 30000);
        assertEquals("hm_device_on", drawable(home.findViewById(R.id.imageView_device)));

        // The user opens the device drawer, pulls the slider all the way across and lets go.
        phone.run(2000);
        ((SlidingDrawer) home.findViewById(R.id.slidingDrawer_device)).open();
        SeekBar slider = home.findViewById(R.id.seekBar_deviceUnconnectBar);
        assertTrue(slider.isShown());
        slider.setProgress(slider.getMax());
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        runUntil(() -> !camera.isPowered(), 30000);
        assertFalse(camera.isPowered());
        assertTrue(camera.getRequestLog().toString(), indexOf(camera.getRequestLog(), "/exec_pwoff.cgi") >= 0);
        // Its network gone, Home shows no camera.
        runUntil(() -> "hm_device_off".equals(drawable(home.findViewById(R.id.imageView_device))), 30000);
        assertEquals("hm_device_off", drawable(home.findViewById(R.id.imageView_device)));
    }

    @Test
    public void imageListKeepsThePlayOnlySessionAlive() throws Exception {
        camera.setConnectMode("playmodeonly_private");
        onCameraWifi();
        HomeActivity home = home();
        runUntil(() -> "hm_device_on".equals(drawable(home.findViewById(R.id.imageView_device))), 30000);
        assertTrue(phone.tap("layout_imgTrans"));
        runUntil(() -> phone.top() instanceof ImageTransListActivity, 30000);
        assertTrue(phone.top() instanceof ImageTransListActivity);

        // While the list is open the camera's session timeout is renewed: at once or, with the list still loading, soon
        // after, then every five minutes.
        for (int i = 0; i < 40 && count("/set_timeout.cgi?timeoutsec=1800") == 0; i++) later(10);
        int first = count("/set_timeout.cgi?timeoutsec=1800");
        assertTrue(camera.getRequestLog().toString(), first > 0);
        assertEquals(1800, camera.getTimeoutSec());
        for (int i = 0; i < 31 && count("/set_timeout.cgi?timeoutsec=1800") == first; i++) later(10);
        assertEquals(first + 1, count("/set_timeout.cgi?timeoutsec=1800"));

        // Once the list is closed, no more.
        phone.top().onBackPressed();
        runUntil(() -> phone.top() instanceof HomeActivity, 30000);
        int closed = count("/set_timeout.cgi?timeoutsec=1800");
        for (int i = 0; i < 60; i++) later(10);
        assertEquals(closed, count("/set_timeout.cgi?timeoutsec=1800"));
    }

    @Test
    public void movieStreamWakesTheCameraWifiWhenFramesStop() throws Exception {
        // A camera whose Wi-Fi needs waking when UDP stops, with a 3-second movie (10 frames a second) on its card.
        camera.setWifiWakeupAtUdpStop(true);
        camera.setMovieSound(false);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 30; i++) frames.add(jpeg(20 + i));
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P1010003.MOV", frames, 0x5a21, 0x6000));
        app.getPreferences().putBoolean("settings.is.showMovie", true);
        onCameraWifi();
        HomeActivity home = home();
        runUntil(() -> "hm_device_on".equals(drawable(home.findViewById(R.id.imageView_device))), 30000);
        // The camera holds the movie for sending to the phone, so Home opens the image list by itself.
        runUntil(() -> phone.top() instanceof ImageTransListActivity, 30000);
        assertTrue(phone.top() instanceof ImageTransListActivity);

        // The movie's full view, then play.
        GridView grid = phone.top().findViewById(R.id.trans_grid);
        Phone.realTime(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 30000);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        Phone.realTime(() -> grid.getChildCount() == 1, 30000);
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        phone.run(200);
        assertTrue(phone.tap("trans_movie_play"));
        phone.runUntil(MoviePlayActivity.class, 10000);
        assertTrue(phone.top() instanceof MoviePlayActivity);
        MoviePlayActivity player = (MoviePlayActivity) phone.top();

        // Frames come; then the camera's Wi-Fi dozes and they stop. The app pokes the camera, which wakes it.
        Phone.realTime(() -> shownWidth(player) > 0, 30000);
        assertTrue(camera.dozeMovieWifi());
        int dozed = camera.getRequestLog().size();
        Phone.realTime(() -> camera.getRequestLog().size() > dozed, 30000);
        assertTrue(camera.getRequestLog().toString(), camera.getRequestLog().size() > dozed);
        assertTrue(camera.getRequestLog().get(dozed).startsWith("GET /get_connectmode.cgi"));

        // The movie goes on to its last frame and the stream ends.
        Phone.realTime(() -> indexOf(camera.getRequestLog(), "/exit_moviestream.cgi") >= 0, 30000);
        assertEquals(20 + 29, shownWidth(player));
    }

    @Test
    public void wifiTurnedOnIsReportedOnce() {
        wm.setWifiEnabled(false);
        int[] reported = {0};
        app.getWifiSwitcher().setWifiEnable(true, () -> reported[0]++);
        // The radio comes on and the phone says so twice within the second the switcher waits.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        later(3);
        assertEquals(1, reported[0]);
    }

    @Test
    public void cameraConnectorLetsGoOfTheWifiItWatched() {
        app.getRemoteControl(); // up already, as when the app runs (cancelling reaches it)
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        CameraConnector connector = new CameraConnector(app, null);
        connector.connectWifi(new WifiConnector.WifiConnectListener() {});
        connector.cancelConnect();
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }

    private static int shownWidth(MoviePlayActivity player) {
        ImageView view = player.findViewById(R.id.movie_frame);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static byte[] jpeg(int width) throws Exception {
        BufferedImage img = new BufferedImage(width, 12, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Lets the given number of seconds pass on the phone. */
    private void later(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        phone.run(100);
    }

    private int count(String request) {
        int n = 0;
        for (String r : camera.getRequestLog()) {
            if (r.startsWith("GET " + request)) n++;
        }
        return n;
    }

    private static int indexOf(List<String> log, String request) {
        for (int i = 0; i < log.size(); i++) {
            if (log.get(i).startsWith("GET " + request)) return i;
        }
        return -1;
    }
}
