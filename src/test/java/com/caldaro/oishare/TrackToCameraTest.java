package com.caldaro.oishare;

import static com.caldaro.oishare.CameraGpsLogTest.dialogText;
import static com.caldaro.oishare.CameraGpsLogTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import com.caldaro.oishare.track.TrackMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInCamera;

/**
 * A track recorded on the phone, sent to the camera from the saved-track list's menu: the camera's file count and
 * free space are checked, the log goes over in chunks, the camera geotags its pictures and stores the log; with too
 * little free space on the card the code's message shows and nothing is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackToCameraTest {
    private OIShareApplication app;
    private StandInCamera camera;
    private Phone phone;
    private File log;

    @Before
    public void cameraAndATrack() throws Exception {
        app = Phone.consent(Phone.PERMISSIONS);
        camera = new StandInCamera();
        camera.setGpsLink(true);
        camera.setGpsDivUnit(2);
        // A picture taken on the day of the track (DOS date 2026-04-16) and one from the day before.
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P4160001.JPG", new byte[2000], dos(2026, 4, 16), 0x0800));
        camera.addImage(1, new StandInCamera.Image("/DCIM/100STAND", "P4150001.JPG", new byte[2000], dos(2026, 4, 15), 0x0800));
        Phone.startCamera(camera);
        CameraGpsLogTest.joinCameraWifi(app, camera);

        // The phone's recording: a header and three fixes (GGA + RMC each).
        log = new File(new File(app.getFilesDir(), "GPSLog"), "20260416100000.LOG");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), CameraGpsLogTest.GOOD_LOG.getBytes(StandardCharsets.US_ASCII));
        ActivityInfo track = new ActivityInfo();
        track.setGpsLogFilePath(log.getAbsolutePath());
        track.setStartDateTime("20260416010000");
        track.setStartDateLocal("20260416100000");
        track.setGpsLogPath("20260416100200");
        track.setSnsLogPath("20260416010200");
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        assertTrue(db.insertActivity(track));
        db.close();
        phone = new Phone();
    }

    @After
    public void stopCamera() {
        if (camera != null) camera.stop();
    }

    private static int dos(int y, int m, int d) {
        return ((y - 1980) << 9) | (m << 5) | d;
    }

    /** Home sets up the session; the track hub opens on the saved tracks; the track's menu: "to camera". */
    private void sendFromTheList() {
        CameraGpsLogTest.homeConnected(phone, app);
        TrackMainActivity hub = (TrackMainActivity) phone.open(new Intent(app, TrackMainActivity.class));
        until(phone, () -> {
            ExpandableListView l = hub.findViewById(R.id.logList);
            return l != null && l.getExpandableListAdapter() != null && l.getExpandableListAdapter().getGroupCount() > 0;
        }, 30000);
        ExpandableListView list = hub.findViewById(R.id.logList);
        assertNotNull(list);
        list.expandGroup(0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        phone.run(300);
        int row = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, 0);
        phone.run(500);
        assertTrue(phone.tapText(app.getString(R.string.CameraConnect)));
    }

    @Test
    public void trackIsSentToTheCamera() throws Exception {
        sendFromTheList();
        until(phone, () -> !camera.getStoredGpsInfo().isEmpty() && dialogText() != null
                && !dialogText().equals(app.getString(R.string.txt_wait_for_pairing)), 30000);
        // The checks first, then the chunks (two fixes each): geotagging, then stored under the track's date.
        String requests = camera.getRequestLog().toString();
        assertTrue(requests, requests.indexOf("/get_dcffilenum.cgi") < requests.indexOf("/get_unusedcapacity.cgi"));
        assertTrue(requests, requests.indexOf("/get_unusedcapacity.cgi") < requests.indexOf("/get_gpsdivunit.cgi"));
        assertTrue(requests, requests.indexOf("/get_gpsdivunit.cgi") < requests.indexOf("/req_attachexifgps.cgi"));
        assertTrue(requests, requests.contains("/req_storegpsinfo.cgi?mode=new&date=20260416"));
        assertTrue(requests, requests.contains("/req_storegpsinfo.cgi?mode=append&date=20260416"));
        String body = CameraGpsLogTest.GOOD_LOG.substring(CameraGpsLogTest.GOOD_LOG.indexOf("\r\n") + 2);
        assertEquals(body, camera.getStoredGpsInfo().get("20260416"));
        assertEquals(java.util.Collections.singletonList("/DCIM/100STAND/P4160001.JPG"), camera.getGeotagged());
        // The phone says how many pictures got their position.
        assertEquals("Pictures tagged with the log: 1. Open Image Transfer?", dialogText());
    }

    @Test
    public void aTrackWithoutFixesSaysItCouldNotBeSent() throws Exception {
        // The recording stopped before its first fix: the log holds the header line alone.
        Files.write(log.toPath(), "@StandIn/+0900/+0900\r\n".getBytes(StandardCharsets.US_ASCII));
        sendFromTheList();
        until(phone, () -> app.getString(R.string.txt_127).equals(dialogText()), 30000);
        assertEquals(app.getString(R.string.txt_127), dialogText());
        assertTrue(camera.getStoredGpsInfo().isEmpty());
    }

    @Test
    public void tooLittleSpaceOnTheCardStopsIt() throws Exception {
        // The card is full but for fewer bytes than the log.
        camera.setCardCapacity(4000 + 100);
        sendFromTheList();
        until(phone, () -> app.getString(R.string.log_transfer_confirm_unuse_size_msg).equals(dialogText()), 30000);
        assertEquals(app.getString(R.string.log_transfer_confirm_unuse_size_msg), dialogText());
        String requests = camera.getRequestLog().toString();
        assertTrue(requests, requests.contains("/get_unusedcapacity.cgi"));
        assertTrue(requests, !requests.contains("/req_attachexifgps.cgi") && !requests.contains("/req_storegpsinfo.cgi"));
        assertTrue(camera.getStoredGpsInfo().isEmpty());
    }
}
