/*
 * Runs the phone's GPS logging under Robolectric: setup sets a time zone away from UTC, grants
 * permissions, turns location on, gives the phone free space, installs TimedWork so the recorder's
 * queued work can be run on demand, and starts BleService. Each test starts logging through Phone,
 * feeds fixes or pressure events, stops through the toggle and checks the ActivityRecord read back
 * through ActivityDatabaseAdapter, the log files and the screen in front. Teardown drops a log
 * still running before it ends the service, then puts the zone back.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.ActivityDatabaseAdapter;
import activity.ActivityRecord;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.LocationManager;
import app.gpslog2.GpsTrackRecorder;
import com.caldaro.oishare.service.BleService;
import com.caldaro.oishare.track.ActivityInformationActivity;
import com.caldaro.oishare.track.loglist.TrackUtils;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;

/**
 * GPS logging on the phone from Home's log toggle: BleService runs GpsTrackRecorder, which logs the phone's fixes
 * (and the barometric altitude where there is a pressure sensor), reminds the user while it records, and on stop
 * saves the track and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class GpsRecordTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();
    private LocationManager lm;
    private Runnable endService;
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();
    /**
     * Rounded down to a whole second, so a start time stored at second precision still passes the
     * check against it: 12345 ms becomes 12000.
     */
    private final long started = System.currentTimeMillis() / 1000 * 1000;

    @Before
    public void consentGivenAndLocationOn() {
        // With the zone away from UTC, a start time kept or shown in UTC instead of local time
        // would fall outside the range that periodInLocalTime checks.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/New_York")); // a phone away from UTC
        app = Phone.consent(Phone.PERMISSIONS);
        lm = Phone.locationOn();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000); // free space on the phone
        // With TimedWork installed, the recorder's reminder and sensor work wait until a test runs
        // them with runDue.
        TimedWork.install(app);
        endService = phone.serve(BleService.class);
    }

    @After
    public void stopService() {
        // Only a log still running, for example when a test failed before saving, is discarded;
        // otherwise the service is simply ended.
        if (app.getTransferSession().isLogging()) app.getTransferSession().discardLog(); // dropped unsaved
        endService.run();
        java.util.TimeZone.setDefault(zone);
    }

    /** The information screen's period starts at the recording's start in the phone's own time. */
    private void periodInLocalTime(ActivityRecord saved) {
        java.util.Date start = TrackUtils.parseTimestamp(saved.getStartDateLocal());
        // The parsed local start must lie between the whole-second start of the test and now; on
        // failure the stored string is the message.
        assertTrue(saved.getStartDateLocal(), start.getTime() >= started && start.getTime() <= System.currentTimeMillis());
        // The information screen shows the period as the formatted start followed by " - ".
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).toString().contains(TrackUtils.formatDateTime(phone.top(), start) + " - "));
    }

    private static boolean dialogSays(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing counts, and its whole window's texts are searched.
        return d != null && d.isShowing() && Phone.texts(d.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void toggleRecordsTheFixesAndStopSavesTheTrack() throws Exception {
        phone.startLogging();
        // Fixes a second apart by the phone's clock, which times the logged sentences: about 260 m, then 33 m on.
        for (double[] at : new double[][] {{35.6812, 139.7671}, {35.6830, 139.7690}, {35.6833, 139.7690}}) {
            // Sleeps until about 100 ms past the next whole second: at 300 ms into a second it
            // sleeps 1100 - 300 = 800 ms, so each fix falls in its own second.
            Thread.sleep(1100 - System.currentTimeMillis() % 1000);
            phone.fix(lm, at[0], at[1]);
        }
        File log = app.getTransferSession().getDebugLogFile();
        assertNotNull(log);
        phone.until(log::exists, 10000);
        String nmea = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // NMEA degrees and minutes: 35.6812° is 35° plus 0.6812 × 60 = 40.872', written 3540.8720;
        // 139.7671° gives 139° 46.026', written 13946.0260.
        assertTrue(nmea, nmea.contains(",3540.8720,N,13946.0260,E,"));
        // The second fix: 0.6830 × 60 = 40.98' and 0.7690 × 60 = 46.14'.
        assertTrue(nmea, nmea.contains(",3540.9800,N,13946.1400,E,"));

        // Toggle off: the app asks whether to stop and save; saving stores the track and opens it.
        assertTrue(phone.tap("toggleButton_logging"));
        Phone.settle();
        // tapWhenShown keeps trying until the stop dialog is up and its save choice is tapped.
        assertTrue(phone.tapWhenShown(() -> phone.tapText(app.getString(R.string.IDS_STOP_LOG_RECORDING_AND_SAVE))));
        phone.until(() -> phone.top() instanceof ActivityInformationActivity, 20000);
        assertTrue(phone.top() instanceof ActivityInformationActivity);
        // The saved track's id comes in the opened screen's intent; -1 stands for no id.
        int id = phone.top().getIntent().getIntExtra("ACTIVITY_ID", -1);
        assertFalse(app.getTransferSession().isLogging());
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        ActivityRecord saved = db.getActivity(id);
        db.close();
        assertNotNull(saved);
        assertTrue("the day's first log: " + saved.getTitle(), saved.getTitle().contains("01("));
        periodInLocalTime(saved);
        // The figures from the fixes: the distance, shown on the information screen; the phone logs no altitude.
        float[] metres = new float[1];
        android.location.Location.distanceBetween(35.6812, 139.7671, 35.6830, 139.7690, metres);
        float first = metres[0];
        android.location.Location.distanceBetween(35.6830, 139.7690, 35.6833, 139.7690, metres);
        // The moving distance must equal the two legs added, within 1 m.
        assertEquals(first + metres[0], saved.getMovingDistance(), 1f);
        assertTrue(Phone.texts(phone.top()).contains(String.format(java.util.Locale.US, "%.1f", saved.getMovingDistance())));
        // The fixes are a second apart, so the first, longer leg in metres is also the top speed
        // in metres per second.
        assertEquals(first, saved.getMaxSpeed(), 0.5f); // top speed: the fastest leg, the first, in 1 s
        assertNull(saved.getMaxAltitude());
        assertEquals(0f, saved.getAvgVerticalSpeed(), 0f);
        // Saving moves the log into GPSLog under the app's files directory under the same name,
        // and the temporary file goes.
        assertTrue(new File(app.getFilesDir(), "GPSLog/" + log.getName()).exists());
        assertFalse("temporary log removed", log.exists());
    }

    @Test
    public void stopBeforeAnyFixSaysThereIsNoLogAndKeepsNothing() throws Exception {
        phone.startLogging();
        assertTrue(phone.tap("toggleButton_logging"));
        Phone.settle();
        String noData = app.getString(R.string.IDS_MSG_SAVE_LOG_NO_LOG_DATA);
        phone.until(() -> dialogSays(noData), 20000);
        assertTrue(dialogSays(noData));
        assertTrue(phone.tap("button1")); // finish
        phone.until(() -> !app.getTransferSession().isLogging(), 10000);
        assertFalse(app.getTransferSession().isLogging());
        File saved = new File(app.getFilesDir(), "GPSLog");
        // Nothing kept: GPSLog is either absent or empty.
        assertTrue(!saved.exists() || saved.list().length == 0);
        assertFalse(phone.top() instanceof ActivityInformationActivity);
    }

    @Test
    public void reminderShowsAfterTheSetInterval() throws Exception {
        // Both settings are stored as strings: a reminder after 4, and just one reminder.
        app.getPreferences().putSettingString("settings.recording.notify.interval", "4");
        app.getPreferences().putSettingString("settings.recording.notify.count", "1");
        phone.startLogging();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder's notification id is Integer.MAX_VALUE - 4; none is posted before its work
        // runs.
        assertNull(shadowOf(nm).getNotification(Integer.MAX_VALUE - 4));

        // runDue gives the number of queued works it ran, here exactly the one reminder.
        assertEquals(1, TimedWork.runDue(app, GpsTrackRecorder.NOTIFY_WORK_TAG));
        phone.until(() -> shadowOf(nm).getNotification(Integer.MAX_VALUE - 4) != null, 10000);
        Notification n = shadowOf(nm).getNotification(Integer.MAX_VALUE - 4);
        assertNotNull(n);
        assertEquals("Channel_RecordingLog", n.getChannelId());
        // The text carries the interval, 4.
        assertEquals(app.getString(R.string.loglist_notify, 4), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Count 1: no further reminder is waiting.
        assertEquals(0, TimedWork.runDue(app, GpsTrackRecorder.NOTIFY_WORK_TAG));
    }

    @Test
    public void pressureSensorAddsTheBarometricAltitude() throws Exception {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // With a pressure sensor the recorder names a sensor log, which is null without one.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        phone.startLogging();
        File sns = app.getTransferSession().getLogFile();
        assertNotNull("sensor log named where the phone has a pressure sensor", sns);
        // Each pressure is sent five times, then one run of the sensor work writes one record for
        // it.
        for (float hPa : new float[] {900f, 1000f}) { // a record each round of the sensor work, a second apart
            for (int i = 0; i < 5; i++) {
                SensorEvent e = SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_PRESSURE), new float[] {hPa}).build();
                shadowOf(sm).sendSensorEventToListeners(e);
            }
            phone.until(sns::exists, 10000);
            assertEquals(1, TimedWork.runDue(app, GpsTrackRecorder.SENSOR_WORK_TAG));
            Phone.settle();
            Thread.sleep(1000);
        }
        String data = new String(Files.readAllBytes(sns.toPath()), StandardCharsets.UTF_8);
        // Each record ends in CR LF; the one for 900 hPa must read 900,988.1,3241.6 and the one
        // for 1000 hPa must begin 1000,110.8.
        assertTrue(data, data.contains("$OMPRE,900,988.1,3241.6\r\n") && data.contains("$OMPRE,1000,110.8,"));

        // Saved with the track.
        assertTrue(phone.tap("toggleButton_logging"));
        Phone.settle();
        assertTrue(phone.tapWhenShown(() -> phone.tapText(app.getString(R.string.IDS_STOP_LOG_RECORDING_AND_SAVE))));
        phone.until(() -> phone.top() instanceof ActivityInformationActivity, 20000);
        assertTrue(phone.top() instanceof ActivityInformationActivity);
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        ActivityRecord saved = db.getActivity(phone.top().getIntent().getIntExtra("ACTIVITY_ID", -1));
        db.close();
        periodInLocalTime(saved);
        // 950 is the mean of 900 and 1000; the lowest altitude, 110.8, comes from 1000 hPa and the
        // highest, 988.1, from 900 hPa.
        assertEquals(Integer.valueOf(950), saved.getAvgPressure());
        assertEquals(110.8f, saved.getMinAltitude(), 0.01);
        assertEquals(988.1f, saved.getMaxAltitude(), 0.01);
        // TrackInfoTest.figuresShown checks that the altitude range row shows its minimum, average
        // and maximum.
        TrackInfoTest.figuresShown(phone.top(), R.id.track_info_altitude_range, R.id.min, R.id.avg, R.id.max);
    }
}
