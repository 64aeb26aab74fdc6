package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.caldaro.oishare.home.HomeActivity;
import com.caldaro.oishare.track.TrackMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import standin.StandInCamera;

/**
 * The GPS logs the camera recorded: the track hub's camera tab lists them from the camera, and the chosen one is
 * downloaded and saved as a track; a log the parser refuses ends with the code's message and no track.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraGpsLogTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private Phone phone;

    /** A GPS log as the camera writes it: a header with the time offsets, then NMEA sentences. */
    static final String GOOD_LOG = "@StandIn/+0900/+0900\r\n"
            + "$GPGGA,010000.00,3540.0000,N,13945.0000,E,1,08,1.0,40.0,M,0.0,M,,*00\r\n"
            + "$GPRMC,010000.00,A,3540.0000,N,13945.0000,E,0.0,0.0,160426,,,A*00\r\n"
            + "$GPGGA,010100.00,3540.1000,N,13945.0000,E,1,08,1.0,42.0,M,0.0,M,,*00\r\n"
            + "$GPRMC,010100.00,A,3540.1000,N,13945.0000,E,0.0,0.0,160426,,,A*00\r\n"
            + "$GPGGA,010200.00,3540.1500,N,13945.0000,E,1,08,1.0,44.0,M,0.0,M,,*00\r\n"
            + "$GPRMC,010200.00,A,3540.1500,N,13945.0000,E,0.0,0.0,160426,,,A*00\r\n";

    /** The sensor log of the same recording: time, compass, pressure and altitude, temperature records. */
    static final String SENSOR_LOG = "@StandIn/+0900/+0900\r\n"
            + "$OLTIM,20260416,010000\r\n$OLCMP,90.0\r\n$OLPRE,1013,40.0,131.2\r\n$OLTMP,20.5,0,0\r\n"
            + "$OLTIM,20260416,010100\r\n$OLCMP,91.0\r\n$OLPRE,1012,45.0,147.6\r\n$OLTMP,20.0,0,0\r\n"
            + "$OLTIM,20260416,010200\r\n$OLCMP,92.0\r\n$OLPRE,1011,44.0,144.4\r\n$OLTMP,19.5,0,0\r\n";

    @Before
    public void cameraOnItsWifi() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        camera = new StandInCamera();
        camera.setGpsLink(true);
        Phone.startCamera(camera);
        joinCameraWifi(app, camera);
        // The phone has room for the logs (about 4 GB free).
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getFilesDir(), 1000000, 1000000, 1000000);
        phone = new Phone();
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    /** The camera's Wi-Fi is saved (as pairing leaves it) and the phone is on it. */
    static void joinCameraWifi(OIShareApplication app, StandInCamera camera) {
        app.getPreferences().putInt("str.wifi.Security.Type", 1);
        app.getPreferences().putString("str.PairingCameraSsid", camera.getSsid());
        app.getPreferences().putString("str.PairingCameraName", camera.getModel());
        Phone.onCameraWifi(app, camera.getSsid());
    }

    static boolean until(Phone phone, BooleanSupplier done, long millis) {
        return phone.until(done, millis);
    }

    /** Home sets up the session with the camera (caminfo, command list); its notices are closed. */
    static void homeConnected(Phone phone, OIShareApplication app) {
        phone.start(new Intent(app, HomeActivity.class));
        until(phone, () -> app.getCameraConfig() != null, 30000);
        assertNotNull(app.getCameraConfig());
        phone.run(1500);
        for (int i = 0; i < 5; i++) {
            Dialog notice = ShadowDialog.getLatestDialog();
            if (!(notice instanceof AlertDialog) || !notice.isShowing()) break;
            ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            phone.run(1000);
        }
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private ListView openCameraTab() {
        homeConnected(phone, app);
        TrackMainActivity hub = (TrackMainActivity) phone.open(new Intent(app, TrackMainActivity.class));
        phone.run(1000);
        assertTrue(phone.tap("track_main_radio_libre"));
        until(phone, () -> {
            ListView l = hub.findViewById(R.id.gpslog_id_list_view);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
        }, 30000);
        return hub.findViewById(R.id.gpslog_id_list_view);
    }

    /** Checks the row of the log (newest first) and taps the download button. */
    private void download(ListView list, int row) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(800, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.getChildAt(row).performClick());
        phone.run(300);
        shadowOf(phone.top()).clickMenuItem(1); // the fragment starts the download (and answers false)
    }

    private List<ActivityInfo> tracks() {
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        List<ActivityInfo> all = new ArrayList<>(db.getAllActivities());
        db.close();
        return all;
    }

    @Test
    public void cameraLogIsDownloadedAndSavedAsATrack() throws Exception {
        camera.addGpsLog(new StandInCamera.GpsLog(1, "/GPSLOG", "26041601.LOG", "20260416010000", "20260416010200",
                "+0900", GOOD_LOG.getBytes(StandardCharsets.US_ASCII)));
        camera.addGpsLog(new StandInCamera.GpsLog(1, "/GPSLOG", "26041601.SNS", "20260416010000", "20260416010200",
                "+0900", SENSOR_LOG.getBytes(StandardCharsets.US_ASCII)));
        camera.addGpsLog(new StandInCamera.GpsLog(1, "/GPSLOG", "26041502.LOG", "20260415030000", "20260415040000",
                "+0900", GOOD_LOG.replace("160426", "150426").getBytes(StandardCharsets.US_ASCII)));
        ListView list = openCameraTab();
        // Both recordings listed (the GPS and sensor logs of one recording in one row), from the camera's lists.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(camera.getRequestLog().toString(), camera.getRequestLog().stream().anyMatch(r -> r.contains("/get_gpsloglist.cgi")));

        download(list, 0);
        until(phone, () -> dialogText() != null && dialogText().contains("saved on this phone"), 30000);
        assertEquals(app.getString(R.string.gpslog_msg_allaccept_error_api29), dialogText());

        // The log file is on the phone and a track points at it.
        File saved = new File(app.getFilesDir(), "GPSLog");
        List<ActivityInfo> tracks = tracks();
        assertEquals(1, tracks.size());
        File file = new File(tracks.get(0).getGpsLogFilePath());
        assertEquals(saved.getAbsolutePath(), file.getParent());
        assertEquals(GOOD_LOG, new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
        assertTrue(camera.getRequestLog().stream().anyMatch(r -> r.startsWith("GET /GPSLOG/26041601.LOG")));
        // With its sensor log, read by the log parser: the altitudes 40 to 45 m average 43 m.
        File sensor = new File(tracks.get(0).getSnsLogFilePath());
        assertEquals(SENSOR_LOG, new String(java.nio.file.Files.readAllBytes(sensor.toPath()), StandardCharsets.US_ASCII));
        assertEquals(40f, tracks.get(0).getMinAltitude(), 0.01f);
        assertEquals(43f, tracks.get(0).getAvgAltitude(), 0.01f);
        assertEquals(45f, tracks.get(0).getMaxAltitude(), 0.01f);
        // Its temperatures 20.5, 20.0 and 19.5 and its climb (5 m up in 60 s, then 1 m down) as saved for the track.
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        activity.ActivityRecord record = db.getActivity(tracks.get(0).getId());
        db.close();
        assertEquals(19.5f, record.getMinTemperature(), 0.01f);
        assertEquals(20.0f, record.getAvgTemperature(), 0.01f);
        assertEquals(20.5f, record.getMaxTemperature(), 0.01f);
        assertEquals(5f, record.getTotalPlusElevation(), 0.01f);
        assertEquals(1f, record.getTotalMinusElevation(), 0.01f);
        assertEquals(5f / 60, record.getMaxVerticalSpeed(), 0.001f);
        // From the GPS log's fixes: 0.15' of latitude (about 278 m), top speed the first 0.1' in 60 s, 4 m climbed in 120 s.
        float[] metres = new float[1];
        android.location.Location.distanceBetween(35 + 40.0 / 60, 139.75, 35 + 40.15 / 60, 139.75, metres);
        assertEquals(metres[0], tracks.get(0).getMovingDistance(), 1f);
        android.location.Location.distanceBetween(35 + 40.0 / 60, 139.75, 35 + 40.1 / 60, 139.75, metres);
        assertEquals(metres[0] / 60, tracks.get(0).getMaxSpeed(), 0.01f);
        assertEquals(4f / 120, tracks.get(0).getAvgVerticalSpeed(), 0.001f);
        // Its period in the log's local time (+0900), as the camera's list shows it.
        assertEquals("20260416100000", tracks.get(0).getStartDateLocalTime());
        assertEquals("20260416100200", tracks.get(0).getEndDateLocalTime());
    }

    @Test
    public void logTheParserRefusesShowsTheMessage() throws Exception {
        // A fix whose latitude is not a number.
        String bad = GOOD_LOG.replace("3540.1000,N", "35x0.1000,N");
        camera.addGpsLog(new StandInCamera.GpsLog(1, "/GPSLOG", "26041601.LOG", "20260416010000", "20260416010200",
                "+0900", bad.getBytes(StandardCharsets.US_ASCII)));
        ListView list = openCameraTab();
        assertEquals(1, list.getAdapter().getCount());
        download(list, 0);
        until(phone, () -> app.getString(R.string.passtrack_err_msg).equals(dialogText()), 30000);
        assertEquals(app.getString(R.string.passtrack_err_msg), dialogText());
        assertEquals(0, tracks().size());
    }
}
