/*
 * Tests release mode, where the remote only works the shutter. releaseModeChosen writes
 * preferences for the accepted privacy policy, standard start, permissions and release mode;
 * stopCameras stops whichever camera was made. The Wi-Fi test builds a connected WifiManager and a
 * StandInCamera, then presses and releases the on-screen shutter and checks the steps the camera
 * received. The BLE test sets a hands-free word in settings, installs a speech recogniser, feeds
 * it words and checks what reaches StandInBleCamera. waitFor, press, touch and back stand in for
 * waiting and the user's hand.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconReleaseActivity;
import com.caldaro.oishare.remocon.RemoconReleaseBleActivity;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import standin.StandInBleCamera;
import standin.StandInCamera;

/** Release mode (shutter only): Home's remote tile with release chosen, over Wi-Fi and over Bluetooth LE with voice. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private StandInBleCamera bleCamera;
    private final Phone phone = new Phone();

    @Before
    public void releaseModeChosen() {
        // When the start.debug system property is true, Robolectric's log goes to standard output
        // at debug level for the tag u.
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
        // Release mode chosen in Settings › Remote, and the remote's first-use guide already seen.
        app.getPreferences().putSettingString("settings.remoconMode", "release");
        app.getPreferences().putBoolean("is.remoconMode", true);
        app.getPreferences().putBoolean("is.remocon.22", true);
    }

    @After
    public void stopCameras() {
        if (camera != null) camera.stop();
        if (bleCamera != null) bleCamera.stop();
    }

    /**
     * Checks once before looping, so a condition already true costs no looper time; otherwise it
     * advances the phone 200 ms a round for up to 30 s of wall-clock time and then fails with the
     * given text. Conditions may act, as press does, so a call clicks a button as soon as its
     * dialog shows.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        boolean held = condition.getAsBoolean();
        while (System.currentTimeMillis() < end && !held) {
            phone.run(200);
            held = condition.getAsBoolean();
        }
        assertTrue(what, held);
    }

    /** The shown dialog's button (AlertDialog.BUTTON_*), clicked as a finger would, when it shows. */
    private boolean press(int button) {
        // Shown dialogs are walked newest first, and only the first showing AlertDialog is tried;
        // if that one lacks the button or it is hidden, false comes back without trying older
        // dialogs.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            View b = ((AlertDialog) d).getButton(button);
            // performClick returns true only when a click listener ran.
            return b != null && b.isShown() && b.performClick();
        }
        return false;
    }

    private static void touch(View v, int action) {
        // Events are placed at the view's centre, with the press time as the event time, so
        // separate down and up calls act like a held then lifted finger.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the pool once dispatched.
        e.recycle();
    }

    private static void back(Activity a) {
        // onKeyUp is called directly with a back key-up, so the activity's own back handling runs.
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Home, its one-time notice closed, then the remote tile tapped. */
    private void tapRemoteTile() {
        phone.start(new Intent(app, HomeActivity.class));
        phone.run(2500);
        // The result is ignored because the notice may not show; only the tile tap is asserted.
        press(AlertDialog.BUTTON_POSITIVE);
        phone.run(500);
        assertTrue(phone.tap("layout_remocon"));
    }

    @Test
    public void wifiReleaseSendsTheShutterStepsToTheCamera() throws Exception {
        camera = new StandInCamera();
        camera.start(0);
        // Set before Home starts, so the app reaches the running camera.
        System.setProperty("oishare.camera.host", camera.getHost());
        app.getPreferences().putString("str.wifi.camera.ssid", "CAM-STANDIN");
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");
        app.getPreferences().putString("str.wifi.camera.password", "12345678");
        // SSID and network id 7 equal those of the connection info set below, so the phone's
        // current Wi-Fi is the paired camera's.
        app.getPreferences().putInt("num.wifiNetId", 7);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(7);
        shadowOf(info).setSSID("CAM-STANDIN");
        // COMPLETED marks the association as finished, so the phone appears connected rather than
        // still joining.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wm).setConnectionInfo(info);

        tapRemoteTile();
        // The first release asks once about night view; the user keeps it off.
        waitFor("night-view question", () -> press(AlertDialog.BUTTON_NEGATIVE));
        Activity release = phone.runUntil(RemoconReleaseActivity.class, 30000);
        assertEquals(RemoconReleaseActivity.class, release.getClass());
        waitFor("camera in shutter mode", () -> "shutter".equals(camera.getCamMode()));
        // One open event connection is awaited before the shutter is touched.
        waitFor("event channel open", () -> camera.getEventChannel().getConnectionCount() == 1);

        View shutter = release.findViewById(R.id.btn_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        // Release is sent only after the camera reports the press, so it records two separate
        // steps.
        waitFor("shutter pressed", camera::isShutterPressed);
        touch(shutter, MotionEvent.ACTION_UP);
        waitFor("shutter released", () -> camera.getShutterSteps().size() == 2);
        // Push then release arrive in that order; one shot is taken and nothing stays pressed.
        assertEquals(Arrays.asList("1st2ndpush", "2nd1strelease"), camera.getShutterSteps());
        assertEquals(1, camera.getShots());
        assertFalse(camera.isShutterPressed());

        back(release);
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
    }

    /** The phone has a speech recogniser (Robolectric's speech shadow answers for it). */
    private void installRecogniser() {
        // The component needs only to exist and answer the recognition-service action; no real
        // service runs behind it.
        android.content.ComponentName service = new android.content.ComponentName("com.example.speech", "com.example.speech.Recognizer");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new android.content.IntentFilter(android.speech.RecognitionService.SERVICE_INTERFACE));
        shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO");
    }

    /** The recogniser hears the words. */
    private void say(String... words) {
        // Acts on the most recently created recogniser, so it must follow the screen's start of
        // listening; ready-for-speech fires first, then all words as one results list.
        android.speech.SpeechRecognizer recogniser = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recogniser).triggerOnReadyForSpeech(new android.os.Bundle());
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(Arrays.asList(words)));
        shadowOf(recogniser).triggerOnResults(results);
    }

    @Test
    public void bleReleaseShootsOnTheHandsFreeWord() throws Exception {
        // A camera registered over Bluetooth LE only, switched on, that can be a BLE release.
        app.getPreferences().putString("str.bleName", "STANDIN-BHT200001");
        app.getPreferences().putString("str.blePass", "123456");
        app.getPreferences().putBoolean("is.CameraSupportBleRelease", true);
        // Name and passcode match the stored str.bleName and str.blePass, so the app can find and
        // sign in to this camera.
        bleCamera = new StandInBleCamera("STANDIN-BHT200001", "00:11:22:33:44:55", "123456");
        bleCamera.powerOn();
        Phone.placeBleCamera(bleCamera);
        installRecogniser();

        // Settings › Remote › Release › hands-free: the word for the shutter in photo mode becomes "Cheese".
        phone.start(new Intent(app, com.caldaro.oishare.settings.SettingsRemoconReleaseHandsfreeActivity.class));
        phone.run(500);
        // The tap opens a dialog whose positive button starts listening; the word then heard is
        // confirmed in the next dialog.
        assertTrue(phone.tap("remote_btn_shutter_movie"));
        assertTrue(press(AlertDialog.BUTTON_POSITIVE));
        phone.run(300);
        say("Cheese");
        waitFor("word confirmed", () -> press(AlertDialog.BUTTON_POSITIVE));
        phone.run(300);
        // The settings screen is finished before Home starts, so it does not stay under the remote
        // screens.
        phone.top().finish();
        phone.run(300);

        tapRemoteTile();
        // BLE release notes shown once: the release interval, then night view (kept off).
        waitFor("interval note", () -> press(AlertDialog.BUTTON_POSITIVE));
        waitFor("night-view question", () -> press(AlertDialog.BUTTON_NEGATIVE));
        Activity release = phone.runUntil(RemoconReleaseBleActivity.class, 30000);
        assertEquals(RemoconReleaseBleActivity.class, release.getClass());
        // The camera does not sleep note, once.
        waitFor("sleep note", () -> press(AlertDialog.BUTTON_POSITIVE));
        // The voice part starts only once the camera reports remote mode 1.
        waitFor("camera in remote mode", () -> bleCamera.getRemoteMode() == 1);

        touch(release.findViewById(R.id.btn_voice), MotionEvent.ACTION_DOWN);
        phone.run(300);
        // A word that is not the set one must send nothing; the 500 ms run gives a wrongly sent
        // command time to arrive before the empty check.
        say("hello");
        phone.run(500);
        assertTrue(bleCamera.getMovieButtons().isEmpty());
        say("Cheese");
        waitFor("shutter over BLE", () -> bleCamera.getMovieButtons().size() == 1);
        // The photo word sends exactly one movie-button value, 1.
        assertEquals(Arrays.asList(1), bleCamera.getMovieButtons());

        // Movie mode: the movie word ("Shoot" by default) presses and releases the shutter fully.
        touch(release.findViewById(R.id.btn_movie_mode), MotionEvent.ACTION_DOWN);
        phone.run(300);
        // The movie word comes from resources, so the test follows the default string of the
        // current locale.
        say(app.getString(R.string.remote_voice_shutter));
        waitFor("movie shutter over BLE", () -> bleCamera.getReleases().size() == 2);
        // The wait counts two releases before the list is compared, so both codes must arrive, in
        // this order.
        assertEquals(Arrays.asList(5, 6), bleCamera.getReleases());

        back(release);
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
    }
}
