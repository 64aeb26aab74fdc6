/*
 * Drives the track hub through a simulated phone. Tests store tracks straight into the app's
 * activity database and write NMEA logs, a photo and a movie header into the app's folders. They
 * then open the hub and poll the main thread in short runs until lists, dialogs, maps and pagers
 * settle, and only then assert. Each test starts from a deleted activity database and registered
 * storage figures, and the FileProvider path cache is emptied after each one so the next data
 * directory resolves anew. The last tests feed synthetic touches to a zoomable photo page and read
 * its image matrix.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.util.Utilities;
import com.caldaro.oishare.track.TrackMainActivity;
import com.caldaro.oishare.track.loglist.LogCollectionPhotoMapActivity;
import com.caldaro.oishare.track.loglist.LogListFragment;
import com.caldaro.oishare.track.loglist.ScaleImageView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The track hub (Home's location tile): its tabs, the saved tracks grouped by date, and a track's map. */
@RunWith(RobolectricTestRunner.class)
public class TrackHubTest {
    /**
     * The phone has Google Play services (the maps themselves are the stand-ins in stubs/). Given to every test in
     * robolectric.properties, so all tests share one sandbox (the native stand-in library loads in one class loader).
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        /**
         * Takes the place of the library method under Robolectric, so the app's Play services
         * check passes for any context.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(android.content.Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** A walk: four fixes ten seconds apart from 09:30:00 on 10 May 2025. */
    private static final double[][] WALK = {{35.0, 139.0}, {35.001, 139.001}, {35.002, 139.003}, {35.004, 139.004}};

    private OIShareApplication app;
    /**
     * A new Phone for each test, made only after consent and storage are set up.
     */
    private Phone phone;

    @Before
    public void consentGiven() {
        // Permissions are granted first; the application returned is the one the following lines
        // configure.
        app = Phone.consent(Phone.PERMISSIONS);
        // Marks the location help as already seen, so it does not stand between the tests and the
        // hub.
        app.getPreferences().putBoolean("is.ShowGps", true);
        // Registers ample space for the external files folder as the app reads it through StatFs.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
        // Removes tracks left by an earlier test; the sandbox is shared, and the group and row
        // counts below assume only this test's tracks.
        app.deleteDatabase("activity_log.db");
        phone = new Phone();
    }

    /**
     * FileProvider keeps the folders it resolved (this test's data directory) in a static cache; tests share one
     * sandbox, so it is emptied for the next test, whose data directory differs.
     */
    @org.junit.After
    public void forgetSharedFolders() throws Exception {
        // The field is private and static, so it is reached by reflection with access forced, and
        // get(null) reads the static value.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        // Clearing under the map's own lock keeps it from interleaving with any other thread that
        // locks the map the same way.
        synchronized (cache.get(null)) {
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        }
    }

    /** The saved-track list of the hub, once it has loaded the given number of date groups. */
    private ExpandableListView list(TrackMainActivity hub, int groups) {
        ExpandableListView list = null;
        // Polls for up to 20 seconds of wall time, letting the phone run 200 ms between looks;
        // loading is asynchronous, so the group count is trusted only once the loading view is
        // GONE.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; phone.run(200)) {
            list = hub.findViewById(R.id.logList);
            View loading = hub.findViewById(R.id.loadView);
            if (list != null && loading != null && loading.getVisibility() == View.GONE
                    && list.getExpandableListAdapter().getGroupCount() == groups) break;
        }
        // Checked again after the loop, so a timeout fails here with the count last seen instead
        // of handing back a list that never loaded.
        assertNotNull(list);
        assertEquals(groups, list.getExpandableListAdapter().getGroupCount());
        return list;
    }

    private static String groupLabel(ExpandableListView list, int group) {
        // Builds a fresh group view from the adapter (expanded, nothing to recycle) and reads its
        // name label, so no on-screen row has to be found or scrolled to.
        View v = list.getExpandableListAdapter().getGroupView(group, true, null, list);
        return ((TextView) v.findViewById(R.id.activityName)).getText().toString();
    }

    /** A saved track, stored through the app's own database adapter; returns its id. */
    private int saveTrack(String title, String start, String end, String gpsLog) {
        // Start and end are compact timestamps, yyyyMMddHHmmss; the same strings serve as local
        // and UTC times because the time difference saved below is zero on both sides.
        ActivityInfo info = new ActivityInfo();
        info.setTitle(title);
        info.setStartDateLocalTime(start);
        info.setEndDateLocalTime(end);
        info.setStartDateTime(start);
        info.setEndDateTime(end);
        info.setGpsLogFilePath(gpsLog);
        info.setTimeDifference("+0000/+0000");
        // The adapter is opened for this one insert and closed straight after; the hub reads the
        // database on its own later.
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        assertTrue(db.insertActivity(info));
        db.close();
        // The id is read back from the info after the insert; the delete test uses it to check
        // that the row is gone.
        return info.getId();
    }

    /** A GPS log as the recorder writes it: NMEA RMC fixes ten seconds apart from 09:30:00 on 10 May 2025. */
    private String gpsLog(String name, double[][] points) throws Exception {
        // The log goes under the app's files directory, in the GPSLog folder where imported logs
        // also land.
        File dir = new File(app.getFilesDir(), "GPSLog");
        dir.mkdirs();
        File f = new File(dir, name);
        // A header line comes before the fixes; its two +0000 fields match the zero offsets saved
        // with each track.
        StringBuilder sb = new StringBuilder("@Olympus/+0000/+0000\n");
        for (int i = 0; i < points.length; i++) {
            double lat = points[i][0], lon = points[i][1];
            // Each fix is an RMC sentence whose time field is 0930 plus i*10 seconds, and whose
            // position is whole degrees followed by decimal minutes. For 35.001 that is 35 and
            // 0.001*60 = 0.06, printed as 3500.0600; for 139.003 it is 13900.1800. Locale.US keeps
            // the decimal point a dot.
            sb.append(String.format(Locale.US, "$GPRMC,0930%02d.00,A,%02d%07.4f,N,%03d%07.4f,E,0.0,0.0,100525,,,A*00\n",
                    i * 10, (int) lat, (lat - (int) lat) * 60, (int) lon, (lon - (int) lon) * 60));
        }
        // Written as US-ASCII bytes, since NMEA sentences are plain ASCII text.
        Files.write(f.toPath(), sb.toString().getBytes("US-ASCII"));
        return f.getPath();
    }

    private String[] texts(Dialog d) {
        // Collects the dialog window's texts in the order Phone.texts returns them; the
        // recording-tab test checks the first one.
        return Phone.texts(d.getWindow().getDecorView()).toArray(new String[0]);
    }

    @Test
    public void tabsShowTheSavedLogsAndRefuseTheRecordingViewWithoutARecording() {
        TrackMainActivity hub = phone.openTrackHub();
        // Waits until loading ends with zero date groups, so the empty-list guide can be checked.
        list(hub, 0);
        assertEquals(View.VISIBLE, hub.findViewById(R.id.logDisplayGuide).getVisibility());
        Fragment shown = hub.getSupportFragmentManager().findFragmentById(R.id.track_main_fragment_container);
        assertTrue(String.valueOf(shown), shown instanceof LogListFragment);

        // No recording on the phone: the recording tab says so and the log list stays.
        assertTrue(phone.tap("track_main_radio_gps_logger"));
        // Gives the hub half a second to find that there is no recording and raise its error
        // dialog.
        phone.run(500);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        assertEquals(hub.getString(R.string.an_error_occurred), texts(error)[0]);
        // Both the checked radio and the fragment in the container are checked, so a switch made
        // and then undone would still show up.
        assertTrue(((android.widget.RadioButton) hub.findViewById(R.id.track_main_radio_log)).isChecked());
        assertTrue(hub.getSupportFragmentManager().findFragmentById(R.id.track_main_fragment_container) instanceof LogListFragment);
    }

    @Test
    public void savedLogsAreGroupedByDateAndCanBeDeletedAndShared() throws Exception {
        // One May walk with a real log, three more May walks and three April rides without logs,
        // and one hike a year earlier: 4 + 3 = 7 logs in the newer year, which is over six, so
        // that year splits into months.
        saveTrack("Walk 1", "20250510093000", "20250510093030", gpsLog("walk.log", WALK));
        for (int i = 2; i <= 4; i++) saveTrack("Walk " + i, "2025051" + i + "093000", "2025051" + i + "103000", null);
        for (int i = 1; i <= 3; i++) saveTrack("Ride " + i, "2025041" + i + "093000", "2025041" + i + "103000", null);
        // Its id is kept to check, after the delete, that this exact row is gone.
        int old = saveTrack("Old hike", "20241103080000", "20241103120000", null);
        TrackMainActivity hub = phone.openTrackHub();

        // A year with more than six logs is split into months, newest first; other years stay whole.
        ExpandableListView list = list(hub, 3);
        assertEquals("May 2025", groupLabel(list, 0));
        assertEquals("April 2025", groupLabel(list, 1));
        assertEquals("2024", groupLabel(list, 2));
        assertEquals(4, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals(3, list.getExpandableListAdapter().getChildrenCount(1));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(2));
        // With logs listed, the guide is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, hub.findViewById(R.id.logDisplayGuide).getVisibility());

        // Delete: long press, the menu's Delete, then OK in the confirmation.
        list.collapseGroup(0);
        list.collapseGroup(1);
        phone.run(300);
        assertTrue(phone.longPressText("Old hike"));
        phone.run(300);
        assertTrue(phone.tapText(hub.getString(R.string.Delete)));
        phone.run(300);
        assertTrue(phone.tapText(hub.getString(R.string.OK)));
        phone.run(500);
        // Deleting the only log of the older year removes its group, so three groups become two,
        // and the database goes from eight rows to seven.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        assertNull(db.getActivity(old));
        assertEquals(7, db.getActivityCount());
        db.close();

        // Share: the log file goes to the share sheet as a content URI.
        list.expandGroup(0);
        phone.run(300);
        assertTrue(phone.longPressText("Walk 1"));
        phone.run(300);
        // Drops earlier started intents, so the next one read is the chooser the Share tap starts.
        shadowOf(app).clearNextStartedActivities();
        assertTrue(phone.tapText(hub.getString(R.string.Share)));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A multiple-send even for a single file; the stream list holds exactly one URI.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The stream is a content URI under the app's FileProvider authority, not a file path, and
        // its path still ends with the log's file name.
        assertEquals("com.caldaro.oishare.fileprovider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath().endsWith("/walk.log"));
    }

    @Test
    public void aLogsMapShowsItsPathEndsAndThePhotosTakenAlongIt() throws Exception {
        saveTrack("Walk 1", "20250510093000", "20250510093030", gpsLog("walk.log", WALK));
        // A photo taken at 09:30:15, between the second and third fix, in the phone's camera folder.
        File dcim = new File(Utilities.getDcimPath(app, false), "Camera");
        dcim.mkdirs();
        File photo = new File(dcim, "IMG_0001.jpg");
        // A small blank JPEG is enough to carry the EXIF time.
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF takes the time without a zone, in the tag's colon format; saveAttributes writes it
        // back into the file.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2025:05:10 09:30:15");
        exif.saveAttributes();

        TrackMainActivity hub = phone.openTrackHub();
        list(hub, 1);
        assertTrue(phone.tapText("Walk 1"));
        // Tapping the row opens the log's map screen, which is waited for for up to 10 seconds.
        Activity a = phone.runUntil(LogCollectionPhotoMapActivity.class, 10000);
        assertTrue(String.valueOf(a), a instanceof LogCollectionPhotoMapActivity);
        phone.focus();

        SupportMapFragment fragment = null;
        GoogleMap map = null;
        // Polls for up to 30 seconds, 300 ms at a time, until the container holds a map fragment
        // whose map has at least the start, goal and photo markers; before then map stays null or
        // has too few markers.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; phone.run(300)) {
            Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.track_fragment_container);
            fragment = f instanceof SupportMapFragment ? (SupportMapFragment) f : null;
            map = fragment == null ? null : fragment.getStandInMap();
            if (map != null && map.getMarkers().size() >= 3) break;
        }
        assertNotNull(map);

        // The path runs through the log's fixes, from the start pin to the goal pin.
        List<Polyline> paths = map.getPolylines();
        // One polyline for the whole log; its first and last points match the first and last fixes
        // within 1e-4 degrees.
        assertEquals(1, paths.size());
        List<LatLng> points = paths.get(0).getPoints();
        assertTrue(points.size() >= 2);
        assertNear(WALK[0], points.get(0));
        assertNear(WALK[3], points.get(points.size() - 1));
        List<Marker> markers = map.getMarkers();
        // Markers come in the order start, goal, photo, and the icon's resource id tells the two
        // pins apart.
        assertEquals(3, markers.size());
        assertEquals(R.drawable.track_pin_start, markers.get(0).getIcon().getResourceId());
        assertNear(WALK[0], markers.get(0).getPosition());
        assertEquals(R.drawable.track_pin_goal, markers.get(1).getIcon().getResourceId());
        assertNear(WALK[3], markers.get(1).getPosition());
        // The photo sits where the log was when it was taken (the fix of 09:30:10).
        assertNear(WALK[1], markers.get(2).getPosition());
        // and in the photo pager above the map.
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.logimage_viewpager);
        // The pager's adapter stays null until the photos are gathered, so the loop waits for up
        // to 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; pager.getAdapter() == null && System.currentTimeMillis() < end; ) {
            phone.run(300);
        }
        assertEquals(1, pager.getAdapter().getCount());
        // With a photo found, the empty-state text is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.track_empty_text).getVisibility());
    }

    /** A camera movie (MOV) whose header says it was recorded at the given UTC second of 10 May 2025, 09:30. */
    private static void movie(File f, int second) throws Exception {
        // Seconds since 1970 in UTC plus the constant added here, giving the value the header's
        // time fields hold; with second 25 the time is 09:30:25, inside the walk's 09:30:00 to
        // 09:30:30.
        long created = java.time.LocalDateTime.of(2025, 5, 10, 9, 30, second).toEpochSecond(java.time.ZoneOffset.UTC) + 2082844800L;
        // Room for the 8-byte moov box header and a 108-byte mvhd box; only the first 28 bytes of
        // the mvhd are filled, and the rest stay zero.
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(8 + 108);
        // Each box starts with its total size as a 32-bit big-endian int (ByteBuffer's default
        // order), followed by its four-letter type.
        b.putInt(8 + 108).put("moov".getBytes("US-ASCII"));
        // Version and flags are zero, then creation and modification time, a timescale of 1000
        // units per second and a duration of 5000 units, that is five seconds; the int cast keeps
        // the low 32 bits, the width of those fields.
        b.putInt(108).put("mvhd".getBytes("US-ASCII")).putInt(0).putInt((int) created).putInt((int) created).putInt(1000).putInt(5000);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b.array());
    }

    @Test
    public void aMovieTakenAlongTheLogPlaysFromItsPage() throws Exception {
        saveTrack("Walk 1", "20250510093000", "20250510093030", gpsLog("walk.log", WALK));
        // The movie goes in the folder getInternalOmdsDirectory returns, under a camera-style
        // name, and is timed at second 25 so it falls within the walk.
        File mov = new File(c2.MediaFile.getInternalOmdsDirectory(app), "P5100001.MOV");
        movie(mov, 25);

        TrackMainActivity hub = phone.openTrackHub();
        list(hub, 1);
        assertTrue(phone.tapText("Walk 1"));
        Activity a = phone.runUntil(LogCollectionPhotoMapActivity.class, 10000);
        phone.focus();
        androidx.viewpager.widget.ViewPager pager = a.findViewById(R.id.logimage_viewpager);
        // Waits for up to 30 seconds for the pager's adapter, which is set once the media are
        // gathered.
        for (long end = System.currentTimeMillis() + 30000; pager.getAdapter() == null && System.currentTimeMillis() < end; ) {
            phone.run(300);
        }
        assertEquals(1, pager.getAdapter().getCount());
        // The pager's first child is the movie's page, the only one.
        View page = pager.getChildAt(0);
        View play = page.findViewById(R.id.play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        phone.run(500);
        // The one-time note before the first movie, then the player with this movie.
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(note.isShowing());
        ((AlertDialog) note).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Activity player = phone.runUntil(com.caldaro.oishare.track.loglist.LocalMoviePlayerActivity.class, 10000);
        assertTrue(String.valueOf(player), player instanceof com.caldaro.oishare.track.loglist.LocalMoviePlayerActivity);
        // The player gets the movie by its absolute path in the MOVIE_FILE_PATH extra.
        assertEquals(mov.getAbsolutePath(), player.getIntent().getStringExtra("MOVIE_FILE_PATH"));
    }

    /** A photo page of a log's map as its pager lays it out: a 400x300 picture fitted into 200x150, zoomable. */
    private ScaleImageView photoPage() {
        // Built without attributes and laid out by hand, so the fit is computed against 200x150:
        // 400x300 scaled by 0.5 fills it exactly.
        ScaleImageView page = new ScaleImageView(app, null);
        page.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        page.layout(0, 0, 200, 150);
        page.setScalingEnabled(true);
        return page;
    }

    private static void touch(View v, long time, int action, float x) {
        // Down time and event time are both the given time, y stays at 75 (half the page's height
        // of 150) and meta state is zero; the event goes straight to onTouchEvent, with no
        // dispatch.
        v.onTouchEvent(MotionEvent.obtain(time, time, action, x, 75, 0));
    }

    private static float shown(ScaleImageView page, int value) {
        // Copies the image matrix's nine values and returns one, chosen by an index such as
        // Matrix.MSCALE_X or MTRANS_X.
        float[] m = new float[9];
        page.getImageMatrix().getValues(m);
        return m[value];
    }

    @Test
    public void aPhotoPageWithAPictureInItsLayoutIsCreated() {
        // Built from XML attributes, the view must take its drawable from the src attribute alone.
        ScaleImageView page = new ScaleImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/btn_log_movie_play").build());
        assertNotNull(page.getDrawable());
    }

    @Test
    public void aNewPictureOfTheSameSizeStaysFittedWhenDragged() {
        ScaleImageView page = photoPage();
        // Setting another 400x300 picture must keep the fitted scale of 0.5, and the 10-pixel drag
        // after it must not change that.
        page.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        touch(page, t, MotionEvent.ACTION_DOWN, 100);
        touch(page, t + 10, MotionEvent.ACTION_MOVE, 110);
        assertEquals(0.5f, shown(page, Matrix.MSCALE_X), 1e-3f);
    }

    @Test
    public void aTouchStopsAFlingWhereThePictureIsShown() throws Exception {
        ScaleImageView page = photoPage();
        // Zooms to 4 around the page's centre (100, 75), so the picture is far wider than the page
        // and can be flung.
        page.zoomAt(4, 100, 75);
        long t = SystemClock.uptimeMillis();
        // A fast swipe from x 20 to 140 in 30 ms, ended by UP, starts a fling.
        touch(page, t, MotionEvent.ACTION_DOWN, 20);
        touch(page, t + 10, MotionEvent.ACTION_MOVE, 60);
        touch(page, t + 20, MotionEvent.ACTION_MOVE, 100);
        touch(page, t + 30, MotionEvent.ACTION_UP, 140);
        Thread.sleep(100); // the fling runs while the screen has drawn none of its steps yet
        // The translation at the moment of the new touch, where the fling must stop.
        float x = shown(page, Matrix.MTRANS_X);
        // A DOWN at x 100 must stop the fling; the phone then runs for 100 ms, during which a
        // running fling would move the picture.
        touch(page, t + 150, MotionEvent.ACTION_DOWN, 100);
        phone.run(100);
        // A MOVE at the same x drags by zero, so any change in translation could only come from
        // the fling.
        touch(page, t + 260, MotionEvent.ACTION_MOVE, 100);
        assertEquals(x, shown(page, Matrix.MTRANS_X), 0.01f);
    }

    private static void assertNear(double[] expected, LatLng actual) {
        // Compares latitude, then longitude, each within 1e-4 degrees.
        assertEquals(expected[0], actual.latitude, 1e-4);
        assertEquals(expected[1], actual.longitude, 1e-4);
    }
}
