/*
 * Keeps my-set backups in one SQLite table under the app's files directory, one column per
 * MysetData field. The constructor only prepares the helper. open() obtains the writable database
 * that every read and write goes through, and close() releases it so a later open() gets a new
 * handle. Rows are written by remove(), which replaces a row by id, read back through fromCursor,
 * and listed newest first by save time.
 */
package mysetdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of the my-set backups kept on the phone, one row per MysetData. Call open()
 * before any other method.
 */
public class MysetDatabase {
    private static final String TAG = MysetDatabase.class.getSimpleName();
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NAME = "myset";
    private static final String COL_ID = "_id";
    private static final String COL_MODE_CODE = "mode_code";
    private static final String COL_TITLE = "title";
    private static final String COL_TYPE = "type";
    private static final String COL_DATA_PATH = "data_path";
    private static final String COL_FIRM_VERSION = "firm_version";
    private static final String COL_SERIAL_NO = "serial_no";
    private static final String COL_NAME = "name";
    private static final String COL_CAMERA_NAME = "camera_name";
    private static final String COL_SAVED_TIME = "saved_time";
    private static final String COL_FLAGS = "flags";
    private static final String COL_NOTE = "note";

    /**
     * Null until open() and again after close(); the query and write methods use it without a
     * check, so they throw NullPointerException while it is null.
     */
    private SQLiteDatabase database = null;
    private final DatabaseHelper dbHelper;

    public MysetDatabase(Context context) {
        // <files dir>/myset/myset.db, like the camera store.
        String dbDirectory = context.getFilesDir().getPath() + "/myset";
        File file = new File(dbDirectory);
        // The helper opens the database at this full path, so the directory is created first; the
        // result of mkdirs is not checked.
        if (!file.exists()) {
            file.mkdirs();
        }
        dbHelper = new DatabaseHelper(context, dbDirectory + "/myset.db");
    }

    public MysetDatabase open() {
        // Reopens after close() or when the handle was closed elsewhere; a call while it is
        // already open reuses the handle.
        if (database == null || !database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        return this;
    }

    public void close() {
        dbHelper.close();
        // Clearing the field makes the next open() fetch a new handle from the helper.
        database = null;
    }

    /**
     * Stores the entry in place of the row with its id (a new entry has none and is added);
     * the new row id is set on the entry.
     */
    public long remove(MysetData data) {
        // A new entry's id is -1, which matches no row, so nothing is deleted. An existing row is
        // deleted and added again, so AUTOINCREMENT gives it a new, higher id (e.g. 5 becomes 12
        // if 11 was the last id issued).
        delete(data.getId());
        ContentValues values = new ContentValues();
        // A null mode code or null flags are stored as SQL NULL, which fromCursor turns back into
        // null.
        values.put(COL_MODE_CODE, data.getModeCode());
        values.put(COL_TITLE, data.getTitle());
        values.put(COL_TYPE, data.getType());
        values.put(COL_DATA_PATH, data.getDataPath());
        values.put(COL_FIRM_VERSION, data.getFirmVersion());
        values.put(COL_SERIAL_NO, data.getSerialNo());
        values.put(COL_NAME, data.getName());
        values.put(COL_CAMERA_NAME, data.getCameraName());
        values.put(COL_SAVED_TIME, data.getSavedTime());
        values.put(COL_FLAGS, data.getFlags());
        values.put(COL_NOTE, data.getNote());
        // insert returns -1 when the row can't be added, and that -1 is then set as the entry's
        // id.
        long id = database.insert(TABLE_NAME, null, values);
        AppLog.debugIfLoggable(TAG, "remove id=" + id);
        data.setId(id);
        return id;
    }

    /** Deletes the row with this id. */
    public boolean delete(long id) {
        // True only when a row matched; deleting an id with no row returns false.
        return database.delete(TABLE_NAME, COL_ID + " = ?", new String[]{String.valueOf(id)}) > 0;
    }

    public int getMysetCount() {
        return (int) DatabaseUtils.queryNumEntries(database, TABLE_NAME);
    }

    /** All entries, newest first. */
    public List<MysetData> getMysetList() {
        List<MysetData> list = new ArrayList<>();
        // Rows with equal save times come back in no set order; the try block closes the cursor
        // even if reading a row throws.
        try (Cursor cursor = database.query(TABLE_NAME, null, null, null, null, null,
                COL_SAVED_TIME + " DESC")) {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        }
        return list;
    }

    /** The entry with this id, or null. */
    public MysetData getMyset(long id) {
        try (Cursor cursor = database.query(TABLE_NAME, null, COL_ID + " = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            // Ids are unique, so at most one row matches.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        }
    }

    private static MysetData fromCursor(Cursor cursor) {
        MysetData data = new MysetData();
        data.setId(cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID)));
        int col = cursor.getColumnIndexOrThrow(COL_MODE_CODE);
        // getInt would read NULL as 0, so isNull keeps an unset mode code apart from code 0, and
        // the same holds for flags below; type and saved time have no such check and read NULL as
        // 0.
        data.setModeCode(cursor.isNull(col) ? null : cursor.getInt(col));
        data.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(COL_TITLE)));
        data.setType(cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE)));
        data.setDataPath(cursor.getString(cursor.getColumnIndexOrThrow(COL_DATA_PATH)));
        data.setFirmVersion(cursor.getString(cursor.getColumnIndexOrThrow(COL_FIRM_VERSION)));
        data.setSerialNo(cursor.getString(cursor.getColumnIndexOrThrow(COL_SERIAL_NO)));
        data.setName(cursor.getString(cursor.getColumnIndexOrThrow(COL_NAME)));
        data.setCameraName(cursor.getString(cursor.getColumnIndexOrThrow(COL_CAMERA_NAME)));
        data.setSavedTime(cursor.getLong(cursor.getColumnIndexOrThrow(COL_SAVED_TIME)));
        col = cursor.getColumnIndexOrThrow(COL_FLAGS);
        data.setFlags(cursor.isNull(col) ? null : cursor.getInt(col));
        data.setNote(cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTE)));
        return data;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet; AUTOINCREMENT keeps the ids of
            // deleted rows from being issued again.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                    + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COL_MODE_CODE + " INTEGER, "
                    + COL_TITLE + " TEXT, "
                    + COL_TYPE + " INTEGER, "
                    + COL_DATA_PATH + " TEXT, "
                    + COL_FIRM_VERSION + " TEXT, "
                    + COL_SERIAL_NO + " TEXT, "
                    + COL_NAME + " TEXT, "
                    + COL_CAMERA_NAME + " TEXT, "
                    + COL_SAVED_TIME + " INTEGER, "
                    + COL_FLAGS + " INTEGER, "
                    + COL_NOTE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
