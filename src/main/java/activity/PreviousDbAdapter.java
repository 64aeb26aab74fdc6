/*
 * Reads rows of the geolocation_log table from an existing geolocation_log.db file under the app
 * storage path into PreviousLog objects. The constructor creates a SQLiteOpenHelper only when the
 * storage check passes and the file exists. open then obtains a readable database, loadAllLogs and
 * getCount query it, and close releases the helper.
 */
package activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.AppLog;
import app.util.Utilities;

import java.io.File;
import java.util.ArrayList;

public class PreviousDbAdapter {

	private static final String logTag = "n";
	
	protected final Context context;
	protected DatabaseHelper helper = null;
	protected SQLiteDatabase database = null;
	private String dbPath = null;

	/**
	 * onCreate and onUpgrade only log, so this helper never creates or changes a table.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static final int DatabaseVersion = 1;

		public DatabaseHelper(Context context, String dbPath) {
			super(context, dbPath, null, DatabaseVersion);
			if (AppLog.isDebugLoggable()) {
				AppLog.debug(logTag, "DatabaseHelper.DatabaseHelper");
			}
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debug(logTag, "DatabaseHelper.onCreate");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (AppLog.isDebugLoggable()) {
				AppLog.debug(logTag, "DatabaseHelper.onUpgrade");
			}
		}
	}

	public PreviousDbAdapter(Context context) {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(logTag, "PreviousDBAdapter.PreviousDBAdapter");
		}
		this.context = context;
		// A result of 1 returns before dbPath is set, leaving dbPath and helper null.
		if (Utilities.checkStorageSpace(0L, context, false) == 1) {
			return;
		}
		dbPath = Utilities.getAppStoragePath() + "/GPSLog/geolocation_log.db";
		File file = new File(dbPath);
		if (!file.exists()) {
			// no previous database to migrate
			return;
		}
		// No database is opened here; that waits for open.
		helper = new DatabaseHelper(context, dbPath);
	}

	public void close() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(logTag, "PreviousDBAdapter.close");
		}
		if (helper != null) {
			helper.close();
		}
	}

	/**
	 * Requires a successful open, since database stays null until then. Every row is read, with
	 * each column looked up by name, and an empty table gives an empty list.
	 */
	public ArrayList loadAllLogs() {
		ArrayList logs = new ArrayList();
		Cursor cur = database.query("geolocation_log", null, null, null, null, null, null);
		if (cur.moveToFirst()) {
			do {
				PreviousLog log = new PreviousLog();
				log.setLogFilePath( cur.getString(cur.getColumnIndex("log_file_path")) );
				log.setActivityIconId( cur.getInt(cur.getColumnIndex("activity_icon_id")) );
				log.setDisplayName( cur.getString(cur.getColumnIndex("display_name")) );
				log.setTimeDifference( cur.getString(cur.getColumnIndex("time_difference")) );
				log.setStartDateTime( cur.getString(cur.getColumnIndex("start_date_time")) );
				log.setEndDateTime( cur.getString(cur.getColumnIndex("end_date_time")) );
				log.setMovingDistance( cur.getInt(cur.getColumnIndex("moving_distance")) );
				log.setImageList( cur.getString(cur.getColumnIndex("image_list")) );
				log.setLastSearchPath( cur.getString(cur.getColumnIndex("last_search_path")) );
				log.setIndexImagePath( cur.getString(cur.getColumnIndex("index_image_path")) );
				logs.add(log);
			} while (cur.moveToNext());
		}
		cur.close();
		return logs;
	}

	/**
	 * Also requires open; counts rows by running the full query and reading the cursor's size.
	 */
	public int getCount() {
		Cursor cur = database.query("geolocation_log", null, null, null, null, null, null);
		int count = cur.getCount();
		cur.close();
		return count;
	}

	/**
	 * SQLite keeps its rollback journal beside the database, under the same name with -journal
	 * appended.
	 */
	public String getJournalPath() {
		return dbPath + "-journal";
	}

	public String getDbPath() {
		return dbPath;
	}

	public boolean hasHelper() {
		return helper != null;
	}

	public boolean isOpen() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(logTag, "PreviousDBAdapter.isOpen");
		}
		if (database == null) {
			return false;
		} else {
			return database.isOpen();
		}
	}

	public PreviousDbAdapter open() {
		if (AppLog.isDebugLoggable()) {
			AppLog.debug(logTag, "PreviousDBAdapter.open");
		}
		// Returns null instead of this when no helper exists, so callers must check the result
		// before querying.
		if (helper == null) {
			return null;
		} else {
			database = helper.getReadableDatabase();
			return this;
		}
	}

}
