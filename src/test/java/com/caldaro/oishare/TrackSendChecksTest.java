package com.caldaro.oishare;

import static com.caldaro.oishare.CameraGpsLogTest.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import com.caldaro.oishare.track.TrackMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInCamera;

/**
 * The checks before a phone track goes to the camera: with 150 or more pictures on the camera's cards the user is
 * asked first; a camera with two cards has the pictures of both counted, the free space of each checked, and the log
 * stored on each.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackSendChecksTest {
    /** DOS date of the track's day (2026-04-16) and of another day. */
    private static final int TRACK_DAY = ((2026 - 1980) << 9) | (4 << 5) | 16, OTHER_DAY = TRACK_DAY - 1;

    private OIShareApplication app;
    private final StandInCamera camera = new StandInCamera();
    private final Phone phone = new Phone();

    @Before
    public void aSavedTrack() throws Exception {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.ShowGps", true); // the location help seen
        File log = new File(new File(app.getFilesDir(), "GPSLog"), "20260416100000.LOG");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), CameraGpsLogTest.GOOD_LOG.getBytes(StandardCharsets.US_ASCII));
        ActivityInfo track = new ActivityInfo();
        track.setTitle("Morning track");
        track.setGpsLogFilePath(log.getAbsolutePath());
        track.setStartDateTime("20260416100000");
        track.setStartDateLocalTime("20260416100000");
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        assertTrue(db.insertActivity(track));
        db.close();
        camera.setGpsLink(true);
    }

    @After
    public void stopCamera() {
        camera.stop();
    }

    /** Puts pictures on a card (not reserved for sharing), the first taken on the track's day. */
    private void pictures(int slot, int count, int size) {
        for (int i = 0; i < count; i++) {
            StandInCamera.Image image = new StandInCamera.Image("/DCIM/100STAND", String.format("P%d%06d.JPG", slot, i),
                    new byte[size], i == 0 ? TRACK_DAY : OTHER_DAY, 0x0800);
            camera.addImage(slot, image);
            camera.unreserve(slot, image);
        }
    }

    /** From Home's location tile: the saved track's menu, "to camera". */
    private void sendTheTrack() throws Exception {
        Phone.startCamera(camera);
        CameraGpsLogTest.joinCameraWifi(app, camera);
        CameraGpsLogTest.homeConnected(phone, app);
        assertTrue(phone.tap("layout_addLocation"));
        TrackMainActivity hub = (TrackMainActivity) phone.runUntil(TrackMainActivity.class, 10000);
        assertTrue(phone.until(() -> Phone.texts(hub).contains("Morning track"), 20000));
        assertTrue(phone.longPressText("Morning track"));
        phone.run(300);
        assertTrue(phone.tapText(app.getString(R.string.CameraConnect)));
    }

    private List<String> cardRequests() {
        return camera.getRequestLog().stream().filter(r -> r.matches(".*(playtargetslot|dcffilenum|unusedcapacity|storegpsinfo\\.cgi\\?mode=new).*"))
                .map(r -> r.replaceAll("^GET |^POST |\\.cgi|&.*", "")).collect(Collectors.toList());
    }

    @Test
    public void with150PicturesTheUserIsAskedAndCancelSendsNothing() throws Exception {
        pictures(1, 150, 10);
        sendTheTrack();
        String ask = app.getString(R.string.log_transfer_confirm_file_over_alert_msg);
        assertTrue(phone.until(() -> ask.equals(dialogText()), 30000));
        assertTrue(phone.tapText(app.getString(android.R.string.cancel)));
        phone.run(1000);
        assertEquals(List.of("/get_dcffilenum"), cardRequests());
        assertTrue(camera.getStoredGpsInfo().isEmpty());
    }

    @Test
    public void twoCardsAreCountedTogetherCheckedAndBothGetTheLog() throws Exception {
        camera.setSlotCount(2);
        pictures(1, 100, 10);
        pictures(2, 60, 10);
        sendTheTrack();
        // 100 + 60 pictures: the user is asked, and goes on.
        String ask = app.getString(R.string.log_transfer_confirm_file_over_alert_msg);
        assertTrue(phone.until(() -> ask.equals(dialogText()), 30000));
        assertTrue(phone.tapText(app.getString(R.string.alert_yes)));
        // Each card's picture of the track's day got its position: 2 in all.
        String done = app.getString(2131821579, 2);
        assertTrue(String.valueOf(dialogText()), phone.until(() -> done.equals(dialogText()), 30000));
        List<String> requests = cardRequests(); // from the transfer's first request on (Home reads the cards too)
        assertEquals(List.of("/set_playtargetslot?targetslot=1", "/get_dcffilenum", "/set_playtargetslot?targetslot=2", "/get_dcffilenum",
                "/set_playtargetslot?targetslot=1", "/get_unusedcapacity", "/set_playtargetslot?targetslot=2", "/get_unusedcapacity",
                "/set_playtargetslot?targetslot=1", "/req_storegpsinfo?mode=new", "/set_playtargetslot?targetslot=2",
                "/req_storegpsinfo?mode=new"), requests.subList(requests.indexOf("/get_dcffilenum") - 1, requests.size()));
    }

    @Test
    public void tooLittleSpaceOnTheSecondCardStopsIt() throws Exception {
        camera.setSlotCount(2);
        camera.setCardCapacity(1000000);
        pictures(1, 1, 10);
        pictures(2, 1, 1000000 - 100); // 100 bytes left, less than the log
        sendTheTrack();
        String full = app.getString(R.string.log_transfer_confirm_unuse_size_msg);
        assertTrue(phone.until(() -> full.equals(dialogText()), 30000));
        List<String> requests = cardRequests();
        assertEquals(List.of("/set_playtargetslot?targetslot=2", "/get_unusedcapacity"), requests.subList(requests.size() - 2, requests.size()));
        assertTrue(camera.getStoredGpsInfo().isEmpty());
    }
}
