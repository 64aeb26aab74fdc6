/*
 * Tests the import of tracks from a folder chosen in the system's tree picker. A documents
 * provider registered under the external storage authority serves a temporary directory as the
 * phone's storage, so the import screen walks real document URIs. The static root is shared
 * between that provider and the tests: each test builds it before starting the import screen, and
 * the teardown deletes it afterwards. The default time zone is moved off UTC for each test and put
 * back after it. The picker is answered by handing a tree URI for the prepared folder back as the
 * activity's result.
 */
package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import com.caldaro.oishare.track.importtrackdata.ImportTrackDataActivity;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Importing the older tracker app's logs from the folder the user picks (the track list offers it once; Settings › Track › Import where that entry is offered). */
@RunWith(RobolectricTestRunner.class)
public class TrackImportTest {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * Static because Robolectric creates the provider itself; each test sets it before registering
     * the provider.
     */
    private static File root;

    /** The phone's storage as the system's documents provider shows it: "primary:" is the storage root. */
    public static class StorageDocuments extends ContentProvider {
        /**
         * Maps a document id to a file under root by dropping everything up to the first colon, so
         * "primary:DCIM" becomes root/DCIM; an id without a colon is used whole, since indexOf
         * gives -1 and adding 1 makes 0.
         */
        private static File file(String documentId) {
            return new File(root, documentId.substring(documentId.indexOf(':') + 1));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A children URI lists the directory's entries; any other URI describes the document
            // itself as a single row.
            boolean children = uri.getPath().endsWith("/children");
            String id = DocumentsContract.getDocumentId(uri);
            // With no projection, only the document id column is returned.
            String[] columns = projection != null ? projection : new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID};
            MatrixCursor c = new MatrixCursor(columns);
            File dir = file(id);
            File[] files = children ? dir.listFiles() : new File[] {dir};
            // listFiles gives null when the path is not a readable directory, and the cursor is
            // then empty.
            if (files == null) return c;
            for (File f : files) {
                // A missing document gives no row instead of a row for a file that isn't there.
                if (!f.exists()) continue;
                // Ids are rebuilt from the path relative to root with the primary: prefix, so the
                // root itself becomes just "primary:".
                String docId = "primary:" + root.toPath().relativize(f.toPath());
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    switch (columns[i]) {
                        case DocumentsContract.Document.COLUMN_DOCUMENT_ID: row[i] = docId; break;
                        case DocumentsContract.Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        case DocumentsContract.Document.COLUMN_MIME_TYPE:
                            // Folders report the directory MIME type so they can be told from
                            // files; every file is typed as octet-stream.
                            row[i] = f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case DocumentsContract.Document.COLUMN_SIZE: row[i] = f.length(); break;
                        case DocumentsContract.Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                        // No capability flags are advertised for any document.
                        case DocumentsContract.Document.COLUMN_FLAGS: row[i] = 0; break;
                        // Any column not handled above is null.
                        default: row[i] = null;
                    }
                }
                c.addRow(row);
            }
            return c;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Insert, delete and update change nothing and report nothing done.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private OIShareApplication app;
    private Phone phone;
    /**
     * Read when the test object is built, before storage() changes the zone, so removeStorage can
     * put it back.
     */
    private final java.util.TimeZone zone = java.util.TimeZone.getDefault();

    @Before
    public void storage() throws Exception {
        app = (OIShareApplication) RuntimeEnvironment.getApplication();
        // Starts from an empty activity database, so the count of imported tracks starts at zero.
        app.deleteDatabase("activity_log.db");
        org.robolectric.shadows.ShadowStatFs.registerStats(app.getExternalFilesDir(null), 1000000, 1000000, 1000000);
        // A fresh temporary storage root for each test.
        root = java.nio.file.Files.createTempDirectory("storage").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // Registered under the external storage documents authority, exported and granting URI
        // permissions, so URIs with that authority resolve to this provider.
        Robolectric.buildContentProvider(StorageDocuments.class).create(info);
        phone = new Phone();
        // With the zone off UTC, the old record's local times (03:30 for 09:30 UTC) differ from
        // its UTC times, so mixing them up cannot pass unnoticed.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("America/Denver")); // the phone is not on UTC
    }

    @org.junit.After
    public void removeStorage() throws Exception {
        java.util.TimeZone.setDefault(zone);
        // Reverse path order puts each child before its parent, so every folder is empty by the
        // time it is deleted.
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(root.toPath())) {
            all.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    /** The user picks the storage's OLYMPUS folder in the system's folder picker. */
    private void pickFolder(Activity a) {
        // Idles the main looper so the activity's picker request has been made before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Takes the next activity started for a result, which must be the tree picker.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // Answers with a tree URI for the prepared folder under the provider's authority, as a
        // successful pick.
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:OLYMPUS");
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    @Test
    public void theOlderTrackersLogsAreImportedAndListed() throws Exception {
        // The older tracker's folder: its log file and its database, which names the log where that app kept it.
        File gpsLogDir = new File(root, "OLYMPUS/GPSLog");
        // mkdirs on ActivityLog also creates the GPSLog folder above it.
        new File(gpsLogDir, "ActivityLog").mkdirs();
        // A single RMC fix, in a log named with the same timestamp as the track's UTC start.
        java.nio.file.Files.write(new File(gpsLogDir, "20250510093000.LOG").toPath(),
                "$GPRMC,093000.00,A,3500.0000,N,13900.0000,E,0.0,0.0,100525,,,A*00\n".getBytes("US-ASCII"));
        File oldDb = new File(gpsLogDir, "ActivityLog/activity_log.db");
        oldDb.createNewFile();
        // The old database file is created empty and opened through the adapter's path constructor
        // instead of as the app's own database.
        activity.ActivityDatabaseAdapter old = new activity.ActivityDatabaseAdapter(app, oldDb.getPath()).open();
        activity.ActivityInfo walk = new activity.ActivityInfo();
        walk.setTitle("Lake walk");
        walk.setStartDateTime("20250510093000");
        walk.setEndDateTime("20250510103000");
        walk.setStartDateLocalTime("20250510033000"); // Denver's times, which the older app kept as local
        walk.setEndDateLocalTime("20250510043000");
        // An absolute device path that is not under the test's root; the copied file checked below
        // shows that the import takes the log from the picked folder.
        walk.setGpsLogFilePath("/storage/emulated/0/OLYMPUS/GPSLog/20250510093000.LOG");
        assertTrue(old.insertActivity(walk));
        old.close();

        Activity a = phone.start(new Intent(app, ImportTrackDataActivity.class));
        assertTrue(phone.tapText(a.getString(R.string.GENARAL_SETTING)));
        pickFolder(a);
        Dialog done = null;
        // Polls for up to 20 seconds for a showing dialog whose texts include the success message.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; phone.run(200)) {
            done = ShadowDialog.getLatestDialog();
            if (done != null && done.isShowing()
                    && Phone.texts(done.getWindow().getDecorView()).contains(a.getString(R.string.P_TRACK_IMPORT_OLYMPUS_SUCCESS))) break;
        }
        assertTrue(Phone.texts(done.getWindow().getDecorView()).contains(a.getString(R.string.P_TRACK_IMPORT_OLYMPUS_SUCCESS)));

        // The log is copied into the app and the track stored in its database.
        File copied = new File(app.getFilesDir(), "GPSLog/20250510093000.LOG");
        assertTrue(copied.exists());
        activity.ActivityDatabaseAdapter db = new activity.ActivityDatabaseAdapter(app).open();
        java.util.ArrayList<activity.ActivityInfo> all = db.getAllActivities();
        db.close();
        assertEquals(1, all.size());
        assertEquals("Lake walk", all.get(0).getTitle());
        assertEquals(copied.getPath(), all.get(0).getGpsLogFilePath());

        // OK goes on to the track hub, which lists it.
        assertTrue(phone.tapText(a.getString(R.string.GENERAL_OK)));
        Activity hub = phone.runUntil(com.caldaro.oishare.track.TrackMainActivity.class, 10000);
        assertTrue(String.valueOf(hub), hub instanceof com.caldaro.oishare.track.TrackMainActivity);
        // Waits for up to 20 seconds for the hub to show the imported title.
        for (long end = System.currentTimeMillis() + 20000; !Phone.texts(hub).contains("Lake walk") && System.currentTimeMillis() < end; ) {
            phone.run(200);
        }
        assertTrue(Phone.texts(hub).toString(), Phone.texts(hub).contains("Lake walk"));

        // Imported again, the track already there is skipped: the phone keeps one.
        Activity again = phone.start(new Intent(app, ImportTrackDataActivity.class));
        assertTrue(phone.tapText(a.getString(R.string.GENARAL_SETTING)));
        pickFolder(again);
        // Waits for the result dialog's OK; the text must be the P_TRACK_IMPORT_OLYMPUS_CONFUSION
        // message, and the database must still hold one track.
        phone.until(() -> Phone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(a.getString(R.string.GENERAL_OK)), 20000);
        assertEquals(a.getString(R.string.P_TRACK_IMPORT_OLYMPUS_CONFUSION), CameraGpsLogTest.dialogText());
        db = new activity.ActivityDatabaseAdapter(app).open();
        assertEquals(1, db.getActivityCount());
        db.close();
    }

    @Test
    public void aFolderWithoutTrackDataSaysSo() {
        // The folder holds only a DCIM folder, with no GPSLog data.
        new File(root, "OLYMPUS/DCIM").mkdirs();
        Activity a = phone.start(new Intent(app, ImportTrackDataActivity.class));
        // The import screen asks for the folder as soon as it starts.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(Phone.texts(ask.getWindow().getDecorView()).contains(a.getString(R.string.T_ADD_TAB_CHECK_TRANSITION_INNER_FOLDER)));
        assertTrue(phone.tapText(a.getString(R.string.GENARAL_SETTING)));
        pickFolder(a);
        // Half a second for the import to look through the folder and answer.
        phone.run(500);
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        List<String> texts = Phone.texts(result.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.P_TRACK_IMPORT_OLYMPUS_NO_DB)));
    }
}
