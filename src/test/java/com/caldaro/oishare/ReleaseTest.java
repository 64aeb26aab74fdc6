package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.remocon.RemoconReleaseActivity;
import com.caldaro.oishare.remocon.RemoconReleaseBleActivity;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        app = Phone.consent(Phone.PERMISSIONS);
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

    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getWidth() / 2f, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void back(Activity a) {
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Home, its one-time notice closed, then the remote tile tapped. */
    private void tapRemoteTile() {
        phone.openHome();
        assertTrue(phone.tap("layout_remocon"));
    }

    @Test
    public void wifiReleaseSendsTheShutterStepsToTheCamera() throws Exception {
        camera = Phone.startCamera(new StandInCamera());
        Phone.onCameraWifi(app, "CAM-STANDIN");
        app.getPreferences().putString("str.PairingCameraSsid", "CAM-STANDIN");

        tapRemoteTile();
        // The first release asks once about night view; the user keeps it off.
        phone.await("night-view question", () -> Phone.press(AlertDialog.BUTTON_NEGATIVE));
        Activity release = phone.runUntil(RemoconReleaseActivity.class, 30000);
        assertEquals(RemoconReleaseActivity.class, release.getClass());
        phone.await("camera in shutter mode", () -> "shutter".equals(camera.getCamMode()));
        phone.await("event channel open", () -> camera.getEventChannel().getConnectionCount() == 1);

        View shutter = release.findViewById(R.id.btn_shutter);
        touch(shutter, MotionEvent.ACTION_DOWN);
        phone.await("shutter pressed", camera::isShutterPressed);
        touch(shutter, MotionEvent.ACTION_UP);
        phone.await("shutter released", () -> camera.getShutterSteps().size() == 2);
        assertEquals(Arrays.asList("1st2ndpush", "2nd1strelease"), camera.getShutterSteps());
        assertEquals(1, camera.getShots());
        assertFalse(camera.isShutterPressed());

        back(release);
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
    }

    /** The phone has a speech recogniser (Robolectric's speech shadow answers for it). */
    private void installRecogniser() {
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
        android.speech.SpeechRecognizer recogniser = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recogniser).triggerOnReadyForSpeech(new android.os.Bundle());
        android.os.Bundle results = new android.os.Bundle();
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, new java.util.ArrayList<>(Arrays.asList(words)));
        shadowOf(recogniser).triggerOnResults(results);
    }

    @Test
    public void bleReleaseShootsOnTheHandsFreeWord() throws Exception {
        // A camera registered over Bluetooth LE only, switched on, that can be a BLE release.
        app.getPreferences().putBoolean("is.CameraSupportBleRelease", true);
        bleCamera = Phone.bleCamera(app, "123456");
        bleCamera.powerOn();
        Phone.placeBleCamera(bleCamera);
        installRecogniser();

        // Settings › Remote › Release › hands-free: the word for the shutter in photo mode becomes "Cheese".
        phone.start(new Intent(app, com.caldaro.oishare.settings.SettingsRemoconReleaseHandsfreeActivity.class));
        phone.run(500);
        assertTrue(phone.tap("remote_btn_shutter_movie"));
        assertTrue(Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.run(300);
        say("Cheese");
        phone.await("word confirmed", () -> Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.run(300);
        phone.top().finish();
        phone.run(300);

        tapRemoteTile();
        // BLE release notes shown once: the release interval, then night view (kept off).
        phone.await("interval note", () -> Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.await("night-view question", () -> Phone.press(AlertDialog.BUTTON_NEGATIVE));
        Activity release = phone.runUntil(RemoconReleaseBleActivity.class, 30000);
        assertEquals(RemoconReleaseBleActivity.class, release.getClass());
        // The camera does not sleep note, once.
        phone.await("sleep note", () -> Phone.press(AlertDialog.BUTTON_POSITIVE));
        phone.await("camera in remote mode", () -> bleCamera.getRemoteMode() == 1);

        touch(release.findViewById(R.id.btn_voice), MotionEvent.ACTION_DOWN);
        phone.run(300);
        say("hello");
        phone.run(500);
        assertTrue(bleCamera.getMovieButtons().isEmpty());
        say("Cheese");
        phone.await("shutter over BLE", () -> bleCamera.getMovieButtons().size() == 1);
        assertEquals(Arrays.asList(1), bleCamera.getMovieButtons());

        // Movie mode: the movie word ("Shoot" by default) presses and releases the shutter fully.
        touch(release.findViewById(R.id.btn_movie_mode), MotionEvent.ACTION_DOWN);
        phone.run(300);
        say(app.getString(R.string.remote_voice_shutter));
        phone.await("movie shutter over BLE", () -> bleCamera.getReleases().size() == 2);
        assertEquals(Arrays.asList(5, 6), bleCamera.getReleases());

        back(release);
        assertTrue(phone.runUntil(HomeActivity.class, 30000) instanceof HomeActivity);
    }
}
