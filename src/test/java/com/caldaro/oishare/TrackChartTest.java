package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import app.gpslog2.GpsTrackRecorder;
import com.caldaro.oishare.track.TrackMainActivity;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

/** The recording tab's sensor chart while the phone, which has a pressure sensor, records a track from Home. */
@RunWith(RobolectricTestRunner.class)
public class TrackChartTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();
    private SensorManager sensors;

    @Before
    public void aPhoneWithAPressureSensor() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.ShowGps", true); // the location help seen
        Phone.locationOn();
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        TimedWork.install(app);
        phone.serve(com.caldaro.oishare.service.BleService.class);
    }

    /** Ten seconds on (a second of it real, for the records' clock): a GPS fix, and five pressure readings. */
    private void tenSecondsOn(double lat, float hPa) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TimedWork.runDue(app, GpsTrackRecorder.SENSOR_WORK_TAG); // the sensor logger's next round
        phone.run(1100);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(139.7671);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        for (int i = 0; i < 5; i++) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_PRESSURE), new float[] {hPa}).build());
        }
        phone.run(100);
    }

    @Test
    public void theChartShowsTheBarometricAltitudeRecorded() throws Exception {
        phone.startLogging();
        tenSecondsOn(35.6812, 900f); // 988.1 m
        tenSecondsOn(35.6830, 890f); // 1080.1 m
        phone.await("sensor log", () -> app.getTransferSession().getDebugLogFile().exists());

        assertTrue(phone.tap("layout_addLocation"));
        TrackMainActivity hub = (TrackMainActivity) phone.runUntil(TrackMainActivity.class, 10000);
        phone.run(1000);
        assertTrue(phone.tap("track_main_radio_gps_logger"));
        // Both logs are there: the map and sensor switch shows; the sensor side shows the chart.
        phone.await("map and sensor switch", () -> hub.findViewById(R.id.modeGroup) != null && hub.findViewById(R.id.modeGroup).isShown());
        assertTrue(phone.tap("btnSensor"));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.sensorContainer).getVisibility());
        assertTrue(hub.findViewById(R.id.chartPointView).isShown());
        // The figures read from the sensor log: the altitude span of the two records (in metres, the unit being km),
        // and the time between them.
        assertEquals("unit_km", app.getPreferences().getSettingString("settings.valUnit"));
        assertEquals("92.0 m\u30000h 0min", ((TextView) hub.findViewById(R.id.txtMapFooter)).getText().toString());
    }
}
