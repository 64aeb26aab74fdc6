/*
 * Checks the track hub's recording tab while the phone records a track, under Robolectric. Setup
 * grants consent, turns location on, registers storage stats, installs TimedWork and serves
 * BleService, keeping the handle that stops it. recordThreeFixes starts logging, feeds three
 * location fixes and waits for the debug log file. The first test opens the hub, switches to the
 * GPS logger tab and checks the map and the distance and time figures. The second test turns the
 * phone while the hub opens and checks that the hub survives.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import app.devicelog.DeviceLogFragment;
import com.caldaro.oishare.service.BleService;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.track.loglist.TrackUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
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
    /**
     * Returned by phone.serve and run in teardown to stop BleService.
     */
    private Runnable endService;

    @Before
    public void consentGivenAndLocationOn() {
        app = Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.ShowGps", true);
        lm = Phone.locationOn();
        // Registers block counts for the app's external files directory, so StatFs queries on it
        // return these values during recording.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 100000, 100000, 100000);
        TimedWork.install(app);
        endService = phone.serve(BleService.class);
    }

    @After
    public void stopService() {
        // Runs before the service is stopped, and only while a log is still open; a test that
        // ended logging leaves nothing to drop.
        if (app.getTransferSession().isLogging()) app.getTransferSession().discardLog(); // dropped unsaved
        endService.run();
    }

    private void recordThreeFixes() {
        phone.startLogging();
        phone.fix(lm, 35.6812, 139.7671);
        phone.fix(lm, 35.6830, 139.7690); // about 260 m on
        phone.fix(lm, 35.6850, 139.7700);
        // Waits up to 10 s for the recording to reach storage; the null check comes first because
        // the session has no file before its first write.
        phone.until(() -> app.getTransferSession().getDebugLogFile() != null && app.getTransferSession().getDebugLogFile().exists(), 10000);
    }

    @Test
    public void recordingTabShowsTheTrackBeingRecorded() {
        recordThreeFixes();

        assertTrue(phone.tap("layout_addLocation"));
        Activity a = phone.runUntil(TrackMainActivity.class, 10000);
        assertTrue(String.valueOf(a), a instanceof TrackMainActivity);
        TrackMainActivity hub = (TrackMainActivity) a;
        // Lets the hub finish starting before the tab tap, so the radio button exists.
        phone.run(1000);
        assertTrue(phone.tap("track_main_radio_gps_logger"));

        GoogleMap map = null;
        // Polls in real time, 300 ms of looper work per round for up to 30 s; the fragment and map
        // are fetched anew each round because they may not exist yet, and the loop stops at the
        // first drawn polyline.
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
        // One point per fix: index 0 is the first fix, index 2 the last.
        assertEquals(3, points.size());
        assertEquals(35.6812, points.get(0).latitude, 1e-4);
        assertEquals(139.7700, points.get(2).longitude, 1e-4);
        // The single marker is the start pin.
        assertEquals(1, map.getMarkers().size());
        assertEquals(35.6812, map.getMarkers().get(0).getPosition().latitude, 1e-4);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.mapContainer).getVisibility());
        String header = ((TextView) hub.findViewById(R.id.txtMapHeader)).getText().toString();
        assertTrue(header, header.endsWith(" - "));
        String footer = ((TextView) hub.findViewById(R.id.txtMapFooter)).getText().toString();
        // The figures: the distance recorded so far, in the set unit, and the time span.
        float[] d1 = new float[1], d2 = new float[1];
        // The expected distance is the sum of the two legs, fix 1 to 2 plus fix 2 to 3, formatted
        // in the unit stored under settings.valUnit, so it matches whatever unit is set.
        Location.distanceBetween(35.6812, 139.7671, 35.6830, 139.7690, d1);
        Location.distanceBetween(35.6830, 139.7690, 35.6850, 139.7700, d2);
        TrackUtils.Measurement m = TrackUtils.formatDistanceLong(hub.getResources(),
                app.getPreferences().getSettingString("settings.valUnit"), d1[0] + d2[0]);
        assertTrue(footer + " / " + m.value, footer.startsWith(m.value + " " + m.unit));
        // All three fixes fall within the same minute, so the span formats as 0h 0min.
        assertTrue(footer, footer.endsWith("0h 0min"));
    }

    @Test
    public void recordingTabSurvivesATurnWhileItsMapLoads() {
        recordThreeFixes();
        // The phone is turned as the hub opens on the recording tab, while the tab still loads the track for its map.
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback((a, stage) -> {
            if (a instanceof TrackMainActivity && stage == Stage.RESUMED && a.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                RuntimeEnvironment.setQualifiers("+land");
                a.recreate();
            }
        });

        assertTrue(phone.tap("layout_addLocation"));
        phone.runUntil(TrackMainActivity.class, 10000);
        // Gives the recreation and the tab's track load 3 s to settle.
        phone.run(3000);
        // The hub, built anew for the turn, is still on screen with its tabs.
        assertTrue(String.valueOf(phone.top()), phone.top() instanceof TrackMainActivity && !phone.top().isFinishing());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, phone.top().getResources().getConfiguration().orientation);
        assertTrue(phone.top().findViewById(R.id.track_main_tab).isShown());
    }
}
