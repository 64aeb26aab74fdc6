package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import app.devicelog.DeviceLogFragment;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.track.loglist.TrackUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The track hub's recording tab while the phone records a track from Home's log toggle: the live path on the map. */
@RunWith(RobolectricTestRunner.class)
public class LiveLogTest {
    private OIShareApplication app;
    private final Phone phone = new Phone();
    private LocationManager lm;
    private BleServiceHost service;

    @Before
    public void consentGivenAndLocationOn() {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().putInt("is.privacyPolicyState", 1);
        app.getPreferences().putInt("is.privacyPolicyVer", 2);
        app.getPreferences().putInt("is.privacyPolicyCheckedVer", 1);
        app.getPreferences().putBoolean("is.startStandard", true);
        app.getPreferences().putBoolean("is.ShowGps", true);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.POST_NOTIFICATIONS",
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                "android.permission.ACCESS_MEDIA_LOCATION", "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_SCAN");
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        TimedWork.install(app);
        service = new BleServiceHost(app);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    private void waitFor(BooleanSupplier condition, long ms) {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            phone.run(100);
            service.play();
        }
    }

    private void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** A 5 m accurate GPS fix, after the 10 s the app asks between fixes. */
    private void fix(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        phone.run(100);
    }

    @Test
    public void recordingTabShowsTheTrackBeingRecorded() {
        phone.start(new Intent(app, HomeActivity.class));
        settle();
        assertTrue(phone.tap("toggleButton_logging"));
        settle();
        boolean noticed = false;
        for (long end = System.currentTimeMillis() + 20000; !noticed && System.currentTimeMillis() < end; phone.run(100)) {
            noticed = phone.tap("button1"); // the one-time battery notice
        }
        assertTrue("battery notice", noticed);
        waitFor(() -> app.getTransferSession().isLogging(), 20000);
        assertTrue(app.getTransferSession().isLogging());
        fix(35.6812, 139.7671);
        fix(35.6830, 139.7690); // about 260 m on
        fix(35.6850, 139.7700);
        waitFor(() -> app.getTransferSession().getDebugLogFile() != null && app.getTransferSession().getDebugLogFile().exists(), 10000);

        assertTrue(phone.tap("layout_addLocation"));
        Activity a = phone.runUntil(TrackMainActivity.class, 10000);
        assertTrue(String.valueOf(a), a instanceof TrackMainActivity);
        TrackMainActivity hub = (TrackMainActivity) a;
        phone.run(1000);
        assertTrue(phone.tap("track_main_radio_gps_logger"));

        GoogleMap map = null;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; phone.run(300)) {
            Fragment f = hub.getSupportFragmentManager().findFragmentById(R.id.logPhotoMapFragment);
            map = f instanceof SupportMapFragment ? ((SupportMapFragment) f).getStandInMap() : null;
            if (map != null && !map.getPolylines().isEmpty()) break;
        }
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.track_main_fragment_container) instanceof DeviceLogFragment);
        assertNotNull(map);
        // The path runs through the recorded fixes, and the start pin sits on the first.
        assertEquals(1, map.getPolylines().size());
        List<LatLng> points = map.getPolylines().get(0).getPoints();
        assertEquals(3, points.size());
        assertEquals(35.6812, points.get(0).latitude, 1e-4);
        assertEquals(139.7700, points.get(2).longitude, 1e-4);
        assertEquals(1, map.getMarkers().size());
        assertEquals(35.6812, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.mapContainer).getVisibility());
        String header = ((TextView) hub.findViewById(R.id.txtMapHeader)).getText().toString();
        assertTrue(header, header.endsWith(" - "));
        String footer = ((TextView) hub.findViewById(R.id.txtMapFooter)).getText().toString();
        // The figures: the distance recorded so far, in the set unit, and the time span.
        float[] d1 = new float[1], d2 = new float[1];
        Location.distanceBetween(35.6812, 139.7671, 35.6830, 139.7690, d1);
        Location.distanceBetween(35.6830, 139.7690, 35.6850, 139.7700, d2);
        TrackUtils.Measurement m = TrackUtils.formatDistanceLong(hub.getResources(),
                app.getPreferences().getSettingString("settings.valUnit"), d1[0] + d2[0]);
        assertTrue(footer + " / " + m.value, footer.startsWith(m.value + " " + m.unit));
        assertTrue(footer, footer.endsWith("0h 0min"));
    }
}
