/*
 * Robolectric test of a saved track's information screen and of back-filled elevation totals. Each
 * test writes a row straight into the freshly deleted activity database, opens the track hub and
 * polls until the row's title is listed. The first test then opens the row's information screen,
 * checks the figures and their layout, edits and saves, and reads the row back. The second test
 * reads the row back after the hub lists it.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import activity.ActivityDatabaseAdapter;
import activity.ActivityInfo;
import activity.ActivityRecord;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.caldaro.oishare.track.ActivityInformationActivity;
import com.caldaro.oishare.track.TrackMainActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** A saved log's information, opened from its row in the track hub: shown, edited and saved back. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private OIShareApplication app;
    private Phone phone;

    @Before
    public void consentGiven() {
        app = Phone.consent(Phone.PERMISSIONS);
        app.getPreferences().putBoolean("is.ShowGps", true);
        // All three counts are one million blocks, so any free-space check on the app's external
        // files directory finds room.
        ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
        // Each test starts with only the rows it inserts.
        app.deleteDatabase("activity_log.db");
        phone = new Phone();
    }

    /** Runs until the hub's list shows a row with this text. */
    private void waitForRow(String text) {
        // Checks against a 20-second wall-clock deadline, and lets the phone run 200 more after
        // each failed check.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; phone.run(200)) {
            if (Phone.texts(phone.top()).contains(text)) return;
        }
        // Reached only on timeout; it repeats the check so the failure message lists every text
        // then on screen.
        assertTrue(Phone.texts(phone.top()).toString(), Phone.texts(phone.top()).contains(text));
    }

    /** Each figure of a range (label, value, unit) is shown whole on one line, at a readable size, inside the window. */
    static void figuresShown(Activity a, int rangeId, int... blockIds) {
        for (int block : blockIds) {
            for (int id : new int[] {R.id.label, R.id.value, R.id.unit}) {
                TextView t = a.findViewById(rangeId).findViewById(block).findViewById(id);
                View root = t.getRootView();
                int[] at = new int[2];
                t.getLocationInWindow(at);
                String what = t.getText() + " at " + at[0] + "," + at[1] + " " + t.getWidth() + "x" + t.getHeight() + " size " + t.getTextSize();
                // The width must fit the measured text, so no figure is cut off. The size must be
                // at least 10 dp: with density 1.5 that is 15 px. The box must lie inside the root
                // view.
                assertTrue(what, t.isShown() && t.getText().length() > 0 && t.getWidth() >= t.getPaint().measureText(t.getText().toString())
                        && t.getTextSize() >= 10 * a.getResources().getDisplayMetrics().density && at[0] >= 0 && at[1] >= 0
                        && at[0] + t.getWidth() <= root.getWidth() && at[1] + t.getHeight() <= root.getHeight());
            }
        }
    }

    @Test
    public void informationIsShownEditedAndSaved() {
        ActivityInfo info = new ActivityInfo();
        info.setTitle("Morning walk");
        info.setStartDateLocalTime("20250510093000");
        info.setEndDateLocalTime("20250510103000");
        info.setStartDateTime("20250510093000");
        info.setEndDateTime("20250510110505");
        info.setMovingDistance(4321f);
        info.setMinAltitude(12f);
        info.setAvgAltitude(55f);
        info.setMaxAltitude(98f);
        info.setAvgSpeed(1.5f);
        info.setMaxSpeed(4f);
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        // The row is read back by info.getId() further down, so the insert must leave the row's id
        // on this object.
        assertTrue(db.insertActivity(info));
        db.close();

        TrackMainActivity hub = phone.openTrackHub();
        waitForRow("Morning walk");
        // The long press opens the row's menu; the short run lets it appear before its entry is
        // tapped.
        assertTrue(phone.longPressText("Morning walk"));
        phone.run(300);
        assertTrue(phone.tapText(hub.getString(R.string.track_info_screen_title)));
        Activity a = phone.runUntil(ActivityInformationActivity.class, 10000);
        assertTrue(String.valueOf(a), a instanceof ActivityInformationActivity);

        // What the log holds: title, elapsed time (start to end), distance and altitudes in the chosen unit (km).
        EditText title = a.findViewById(R.id.track_info_title);
        assertEquals("Morning walk", title.getText().toString());
        List<String> shown = Phone.texts(a);
        // 09:30:00 to 11:05:05 from the start and end date-times gives 01:35:05. The local end of
        // 10:30:00 would give 01:00:00, so elapsed time comes from the non-local pair.
        assertTrue(shown.toString(), shown.contains("01:35:05"));
        // 4321 m is 4.321 km, shown with one decimal.
        assertTrue(shown.toString(), shown.contains("4.3"));
        assertTrue(shown.toString(), shown.contains("12.0") && shown.contains("55.0") && shown.contains("98.0"));
        // Speeds are stored in m/s and shown in km/h: 1.5 × 3.6 = 5.4 and 4 × 3.6 = 14.4.
        assertTrue(shown.toString(), shown.contains("5.4") && shown.contains("14.4") && shown.contains("km/h"));
        figuresShown(a, R.id.track_info_altitude_range, R.id.min, R.id.avg, R.id.max);
        figuresShown(a, R.id.track_info_speed_range, R.id.avg, R.id.max);
        // Start and end of the period are joined by " - ".
        assertTrue(((TextView) a.findViewById(R.id.track_info_period_text)).getText().toString().contains(" - "));

        title.setText("Walk to the lake");
        ((EditText) a.findViewById(R.id.track_info_comment_edit)).setText("Sunny, light wind");
        assertTrue(phone.tap("track_info_save_button"));
        phone.runUntil(TrackMainActivity.class, 10000);
        // The new title in the list shows the hub reloaded the saved row.
        waitForRow("Walk to the lake");

        db = new ActivityDatabaseAdapter(app).open();
        ActivityRecord saved = db.getActivity(info.getId());
        db.close();
        assertNotNull(saved);
        assertEquals("Walk to the lake", saved.getTitle());
        assertEquals("Sunny, light wind", saved.getComment());
    }

    /** A track saved before the elevation totals were kept gets them from its sensor log when the hub lists it. */
    @Test
    public void elevationTotalsAreFilledFromTheSensorLog() throws Exception {
        File sns = new File(app.getFilesDir(), "old.SNS");
        // Three records, at 09:30, 09:31 and 09:33, at 100, 130 and 110 m. The climb of 30 m
        // followed by a drop of 20 m gives the totals checked below.
        Files.write(sns.toPath(), ("@Example Imaging Corp/+0900/+0900\r\n$OMTIM,20250510,093000\r\n$OMCMP,\r\n$OMPRE,1000,100.0,328.1\r\n$OMTMP,20.5\r\n"
                + "$OMTIM,20250510,093100\r\n$OMCMP,\r\n$OMPRE,996,130.0,426.5\r\n$OMTMP,21.5\r\n"
                + "$OMTIM,20250510,093300\r\n$OMCMP,\r\n$OMPRE,999,110.0,360.9\r\n$OMTMP,19.0\r\n$OMACC,,,\r\n").getBytes(StandardCharsets.US_ASCII));
        ActivityInfo info = new ActivityInfo();
        info.setTitle("Old walk");
        info.setStartDateLocalTime("20250510093000");
        info.setStartDateTime("20250510093000");
        info.setSnsLogFilePath(sns.getPath());
        // No elevation totals are set on the row, so any totals it has afterwards came from the
        // sensor log.
        info.setMaxVerticalSpeed(0.5f);
        ActivityDatabaseAdapter db = new ActivityDatabaseAdapter(app).open();
        assertTrue(db.insertActivity(info));
        db.close();

        phone.openTrackHub();
        // Listing the row is what fills the totals, so waiting for it is enough before reading
        // back.
        waitForRow("Old walk");
        db = new ActivityDatabaseAdapter(app).open();
        ActivityRecord saved = db.getActivity(info.getId());
        db.close();
        assertEquals(30f, saved.getTotalPlusElevation(), 0.01f);
        assertEquals(20f, saved.getTotalMinusElevation(), 0.01f);
    }
}
