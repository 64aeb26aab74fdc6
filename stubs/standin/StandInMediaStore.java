package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Android's media provider (authority "media", the phone's gallery), which a test
 * phone does not have. It keeps one table of media rows in an in-memory SQLite database and the
 * files' bytes (the phone's own storage rows at <storage>/<relative path>/<name>, others under a
 * folder of its own): insert into content://media/VOLUME/images|video/media gives a row
 * URI, openFile on the row opens its file, update/delete/query work on the collection (filtered
 * by volume and kind; volume "external" means every volume) or on one row. A picture or movie written by path
 * on the phone's storage gets a row when the provider is next asked, as a phone's provider gives it one.
 * Register it in a test with Robolectric.setupContentProvider(StandInMediaStore.class, "media").
 */
public class StandInMediaStore extends ContentProvider {

    private static final String TABLE = "files";

    private SQLiteDatabase db;
    private File dir;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, media_kind TEXT, "
                + "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER DEFAULT 0, _size INTEGER DEFAULT 0, "
                + "_data TEXT, date_added INTEGER)");
        try {
            dir = File.createTempFile("standin-media", "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dir.delete();
        dir.mkdirs();
        return true;
    }

    /** Volume, kind ("images"/"video"/...) and row id (or -1) of a media URI. */
    private static String[] parts(Uri uri) {
        List<String> seg = uri.getPathSegments();
        if (seg.size() < 3) {
            throw new IllegalArgumentException("not a media collection: " + uri);
        }
        return new String[] {seg.get(0), seg.get(1), seg.size() > 3 ? seg.get(3) : null};
    }

    /** The selection of the URI (volume, kind, row) joined to the caller's. */
    private static String where(Uri uri, String selection, List<String> args) {
        String[] p = parts(uri);
        StringBuilder sb = new StringBuilder("media_kind = ?");
        args.add(0, p[1]);
        int at = 1;
        if (!MediaStore.VOLUME_EXTERNAL.equals(p[0])) {
            sb.append(" AND volume_name = ?");
            args.add(at++, p[0]);
        }
        if (p[2] != null) {
            sb.append(" AND _id = ?");
            args.add(at, p[2]);
        }
        if (selection != null && !selection.isEmpty()) {
            sb.append(" AND (").append(selection).append(')');
        }
        return sb.toString();
    }

    private static List<String> list(String[] args) {
        return args == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(args));
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String[] p = parts(uri);
        ContentValues row = new ContentValues(values);
        row.put("volume_name", p[0]);
        row.put("media_kind", p[1]);
        row.put("date_added", System.currentTimeMillis() / 1000);
        long id = db.insert(TABLE, null, row);
        // A file keeps its display name; on the phone's own storage it lies where a phone keeps it (storage root,
        // relative path, name), elsewhere in a folder of its own.
        String name = values.getAsString("_display_name");
        String relative = values.getAsString("relative_path");
        boolean primary = MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(p[0]) || MediaStore.VOLUME_EXTERNAL.equals(p[0]);
        File file = primary && name != null && relative != null
                ? new File(new File(storageRoot(), relative), name)
                : new File(new File(dir, String.valueOf(id)), name != null ? name : String.valueOf(id));
        file.getParentFile().mkdirs();
        ContentValues data = new ContentValues();
        // As a phone's provider does, a name taken in that folder gets " (n)" before its extension.
        for (int n = 1; primary && name != null && relative != null && taken(file); n++) {
            int dot = name.lastIndexOf('.');
            String unique = dot < 0 ? name + " (" + n + ")" : name.substring(0, dot) + " (" + n + ")" + name.substring(dot);
            file = new File(file.getParentFile(), unique);
            data.put("_display_name", unique);
        }
        data.put("_data", file.getAbsolutePath());
        db.update(TABLE, data, "_id = ?", new String[] {String.valueOf(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan(storageRoot());
        refreshSizes();
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args);
        return db.query(TABLE, projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        return db.update(TABLE, values, where(uri, selection, args), args.toArray(new String[0]));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args);
        try (Cursor c = db.query(TABLE, new String[] {"_data"}, where, args.toArray(new String[0]), null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(TABLE, where, args.toArray(new String[0]));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String id = parts(uri)[2];
        if (id == null) {
            throw new FileNotFoundException("not a row: " + uri);
        }
        File file;
        try (Cursor c = db.query(TABLE, new String[] {"_data"}, "_id = ?", new String[] {id}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("no row " + uri);
            }
            file = new File(c.getString(0));
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    /** The phone's own storage, as apps see it: the folder holding Android/data/<package> of the app's files. */
    private File storageRoot() {
        String files = getContext().getExternalFilesDir(null).getAbsolutePath();
        return new File(files.substring(0, files.indexOf("Android/data")));
    }

    /** Whether a file or a row already has this path. */
    private boolean taken(File file) {
        return file.exists() || hasRow(file);
    }

    /**
     * As a phone's provider does for a picture or movie an app writes by path on the phone's storage (outside
     * Android/), a file there without a row gets one.
     */
    private void scan(File folder) {
        File[] files = folder.listFiles();
        for (File file : files != null ? files : new File[0]) {
            String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase());
            if (file.isDirectory() && !file.getName().equals("Android")) {
                scan(file);
            } else if (mime != null && (mime.startsWith("image/") || mime.startsWith("video/")) && !hasRow(file)) {
                ContentValues row = new ContentValues();
                row.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
                row.put("media_kind", mime.startsWith("image/") ? "images" : "video");
                row.put("_display_name", file.getName());
                row.put("mime_type", mime);
                row.put("relative_path", storageRoot().toURI().relativize(file.getParentFile().toURI()).getPath().replaceAll("/$", ""));
                row.put("_data", file.getAbsolutePath());
                row.put("date_added", file.lastModified() / 1000);
                db.insert(TABLE, null, row);
            }
        }
    }

    private boolean hasRow(File file) {
        try (Cursor c = db.query(TABLE, new String[] {"_id"}, "_data = ?", new String[] {file.getAbsolutePath()}, null, null, null)) {
            return c.getCount() > 0;
        }
    }

    /** The size column follows what was written into each file. */
    private void refreshSizes() {
        try (Cursor c = db.query(TABLE, new String[] {"_id", "_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                v.put("_size", new File(c.getString(1)).length());
                db.update(TABLE, v, "_id = ?", new String[] {c.getString(0)});
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        String id = parts(uri)[2];
        if (id == null) {
            return null;
        }
        try (Cursor c = db.query(TABLE, new String[] {"mime_type"}, "_id = ?", new String[] {id}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
