/*
 * Stores and reads activity records, their images, movie labels and movie edits in one SQLite
 * database through Android's SQLiteOpenHelper. A caller builds the adapter, calls open() to get
 * the writable database into the shared database field, runs queries and updates, then calls
 * close(). Most lookups use the activity id; the image, movie label and movie edit tables link
 * back through activity_id. Reads copy cursor rows into plain holder objects, and nullable numeric
 * columns go through getIntOrNull and getFloatOrNull. Batch writes run in one transaction, so a
 * SQLException undoes the whole batch.
 */
package activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.caldaro.oishare.track.loglist.TrackUtils;

import app.util.AppLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Every query method uses the database field set by open(), so open() must succeed first; until
 * then database is null.
 */
public class ActivityDatabaseAdapter {
    private static final String TAG = "a";

    /**
     * Schema version 2 is passed to the helper, so a database file with an older stored version
     * goes through onUpgrade on first open, and a missing file goes through onCreate.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name) {
            super(context, name, null, 2);
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "DatabaseHelper.DatabaseHelper");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "DatabaseHelper.onCreate");
            }
            try {
                // The four tables are created in this order. A failing statement skips the ones
                // after it, and the exception is printed and rethrown so the creation is rolled back.
                db.execSQL(ActivityTableSchema.createTableSql());
                db.execSQL(ActivityImageTableSchema.createTableSql());
                db.execSQL(MovieLabelTableSchema.createTableSql());
                db.execSQL(MovieEditTableSchema.createTableSql());
            } catch (SQLException se) {
                se.printStackTrace();
                throw se;
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "DatabaseHelper.onUpgrade");
            }
            // Only old version 1 has an upgrade path; any other old version falls through the
            // switch and leaves the schema as it is.
            switch (oldVersion) {
                case 1:
                    try {
                        // The list comes back as a mutable ArrayList, which is what lets the
                        // create statement be inserted at index 0 below.
                        ArrayList<String> statements = ActivityTableSchema.createAlterStatements();
                        // The movie edit table is put at the front of the list so it exists before
                        // the activity table alter statements run. A SQLException stops the
                        // statements after it and is rethrown, so the upgrade is rolled back.
                        statements.add(0, MovieEditTableSchema.createTableSql());
                        for (String stmt : statements) {
                            db.execSQL(stmt);
                        }
                    } catch (SQLException se) {
                        se.printStackTrace();
                        throw se;
                    }
                    break;
            }
        }
    }

    /**
     * Kept for the life of the adapter and handed to the helper.
     */
    protected final Context context;
    /**
     * Stays null when the path constructor finds no file; open() then returns null.
     */
    protected DatabaseHelper dbHelper = null;
    /**
     * Set only by open(); it is not reset by close().
     */
    protected SQLiteDatabase database = null;

    public ActivityDatabaseAdapter(Context context) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "ActivityDBAdapter.ActivityDBAdapter");
        }
        this.context = context;
        // SQLiteOpenHelper resolves a plain file name like this inside the app's own database
        // directory.
        this.dbHelper = new DatabaseHelper(context, "activity_log.db");
    }

    public ActivityDatabaseAdapter(Context context, String dbPath) {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "ActivityDBAdapter.ActivityDBAdapter");
        }
        // The path is checked first because SQLiteOpenHelper would create an empty database when
        // the file is absent.
        this.context = context;
        //DBファイルがなければ新たにDBを作成してしまう
        File dbLogFile = new File(dbPath);
        if (dbLogFile.exists() == false){
            return;
        }
        // The path is passed as the helper's database name, so an absolute path opens that exact
        // file.
        this.dbHelper = new DatabaseHelper(context, dbPath);
    }

    /**
     * Returns this for chaining, or null when there is no helper or getWritableDatabase fails; the
     * failure is printed, not thrown. Calling it creates or upgrades the database through the
     * helper callbacks.
     */
    public ActivityDatabaseAdapter open() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "ActivityDBAdapter.open");
        }
        if (dbHelper == null) {
            return null;
        }
        try {
            database = dbHelper.getWritableDatabase();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return this;
    }

    public void close() {
        if (AppLog.isDebugLoggable()) {
            AppLog.debug(TAG, "ActivityDBAdapter.close");
        }
        // A helper is missing only when the path constructor found no file, so there is nothing to
        // close then.
        if(dbHelper != null){
            this.dbHelper.close();
        }
    }

    /**
     * Child rows in the label, edit and image tables are removed before the activity row. The
     * steps run without a transaction, so rows removed before a failing step stay removed, and
     * only SQLException turns into a false result.
     */
    public boolean deleteActivity(int activityId) {
        try {
            deleteMovieLabels(activityId);
            deleteMovieEdits(activityId);
            deleteActivityImages(activityId);
            //引数のactivityIDのレコードを削除します
            String query = String.format("DELETE FROM %s WHERE %s = %s;", "activity_table", "id", String.valueOf(activityId));
            database.execSQL(query);
        }
        catch (SQLException se) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "deleteActivity error:" + se.toString());
            }
            return false;
        }
        return true;
    }

    /**
     * Removes every image row of the activity; an id with no rows deletes nothing and does not
     * fail.
     */
    public void deleteActivityImages(int activityId) {
        String where = String.format("%s = %s",
                "activity_id", String.valueOf(activityId));
        database.delete("activity_image_table", where, null);
    }

    /**
     * Same pattern as deleteActivityImages, for the movie edit rows of one activity.
     */
    public void deleteMovieEdits(int activityId) {
        String where = String.format("%s = %s",
                "activity_id", String.valueOf(activityId));
        database.delete("movie_edit_table", where, null);
    }

    /**
     * Same pattern, for the movie label rows of one activity.
     */
    public void deleteMovieLabels(int activityId) {
        String where = String.format("%s = %s",
                "activity_id", String.valueOf(activityId));
        database.delete("movie_label_table", where, null);
    }

    /**
     * Returns one MovieLabel per matching activity, newest start first, ties broken by newer end;
     * the list is empty when no row matches.
     */
    public ArrayList getActivityListByDate(String yearMonth) {
    	 //activity_table内のstart_date_localtimeが引数のyearMonthで始まるレコードのみ取得
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s LIKE '%s%%' ORDER BY %s DESC, %s DESC;",
                "id",
                "activity_icon_id",
                "start_date_localtime",
                "activity_title",
                "index_image_path",
                "gps_log_file_path",
                "sns_log_file_path",
                "end_date_localtime",
                "activity_table",
                "start_date_localtime",
                yearMonth,
                "start_date_localtime",
                "end_date_localtime");
        // In the format string, '%s%%' becomes the argument followed by a literal %, so an
        // argument "12" gives LIKE '12%', a prefix match on start_date_localtime.
        Cursor cursor = database.rawQuery(query, null);
        
        ArrayList list = new ArrayList();
        if (cursor.moveToFirst()) {
        	//アクティビティごとに処理
            do {
                // Columns are read by position, so the order here must follow the SELECT list: 0
                // id, 1 icon id stored as type, 2 start, 3 title, 4 index image, 5 gps path, 6 sns
                // path, 7 end.
                MovieLabel summary = new MovieLabel(cursor.getInt(0));
                summary.setType(cursor.getInt(1));
                summary.setStartDateLocalTime(cursor.getString(2));
                summary.setTitle(cursor.getString(3));
                summary.setIndexImagePath(cursor.getString(4));
                summary.setGpsLogFilePath(cursor.getString(5));
                summary.setSnsLogFilePath(cursor.getString(6));
                summary.setEndDateLocalTime(cursor.getString(7));
                list.add(summary);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public int getActivityCount() {
        // すべてのアクティビティを取得します
        Cursor query = database.query("activity_table", new String[]{ "id" }, null, null, null, null, null);
        // getCount walks all rows of the one-column result, so the count equals the number of rows
        // in activity_table, and 0 on an empty table.
        int size = query.getCount();//カーソンの要素数を返す。
        query.close();
        return size;
    }

    // 引数をもとに年別のアクティブ数を返します.
    public int countActivitiesByYear(String year) {
        // Stays 0 when no group matches.
        int count = 0;
        // Rows are grouped by the first four characters of start_date_localtime and only the group
        // whose value begins with the argument is kept, so a single group's COUNT comes back; with
        // argument "12" only rows starting with "12" are counted.
        String query = String.format(
        		//start_date_localtime文字列の0番目から4個取得して年単位で記録されたactivity_tableの数を求める。この時、年度が引数のものに一致するもののみ。
                "SELECT COUNT(%s) FROM %s GROUP BY SUBSTR(%s, 1, 4) HAVING %s LIKE '%s%%';",
                "start_date_localtime",
                "activity_table",
                "start_date_localtime",
                "start_date_localtime",
                year);
        Cursor cursor = database.rawQuery(query, null);
        // Only the first result row is read; no row means no match and the method returns 0.
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        return count;
    }

    public ArrayList getActivityImages(int activityId) {
        final String[] columns = {
                "file_name",
                "activity_id",
                "type",
                "latitude",
                "longitude",
                "altitude",
                "pressure",
                "azimuth",
                "shooting_date_time",
                "movie_length"
        };
        // The id is inlined into the WHERE text instead of bound as an argument; it is an int, so
        // it is always a plain number.
        final String id = String.valueOf(activityId);
        String selection = String.format("%s = %s",
                "activity_id", id);
        Cursor cursor = database.query("activity_image_table", columns, selection, null, null, null, null);
        ArrayList results = new ArrayList();
        // An activity with no images gives an empty list, not null.
        if (cursor.moveToFirst()) {
            do {
                // Columns are looked up by name here, so the order of the columns array does not
                // matter.
                ActivityImage image = new ActivityImage(cursor.getString(cursor.getColumnIndex("file_name")));
                image.setType(cursor.getInt(cursor.getColumnIndex("type")));
                // The OrNull helpers keep SQL NULL apart from 0, which plain getFloat or getInt
                // would return for a NULL cell.
                image.setLatitude(getFloatOrNull(cursor, "latitude"));
                image.setLongitude(getFloatOrNull(cursor, "longitude"));
                image.setAltitude(getFloatOrNull(cursor, "altitude"));
                image.setPressure(getIntOrNull(cursor, "pressure"));
                image.setAzimuth(getFloatOrNull(cursor, "azimuth"));
                image.setShootingDateTime(cursor.getString(cursor.getColumnIndex("shooting_date_time")));
                image.setMovieLength(getIntOrNull(cursor, "movie_length"));

                results.add(image);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns null when no row has this id; otherwise a record with the stored fields plus an
     * elapsed time string built from the two timestamps.
     */
    public ActivityRecord getActivity(int activityId) {
        ActivityRecord activity = null;
        String columns[] = new String[] {
                "gps_log_file_path",
                "sns_log_file_path",
                "activity_icon_id",
                "activity_title",
                "start_date_time",
                "end_date_time",
                "start_date_localtime",
                "end_date_localtime",
                "weather_icon_id",
                "comment",
                "min_temperature",
                "max_temperature",
                "avg_temperature",
                "min_pressure",
                "max_pressure",
                "avg_pressure",
                "moving_distance",
                "max_altitude",
                "min_altitude",
                "avg_altitude",
                "avg_speed",
                "max_speed",
                "avg_vertical_speed",
                "max_vertical_speed",
                "total_plus_elevation",
                "total_minus_elevation"
        };
        String selection = String.format("%s = %s",
                "id", String.valueOf(activityId));
        // At most one row is expected for an id; only the first is read.
        Cursor cursor = database.query("activity_table", columns, selection, null, null, null, null);
        if (cursor.moveToFirst()) {
            activity = new ActivityRecord(activityId);
            activity.setGpsLogFilePath(cursor.getString(cursor.getColumnIndex("gps_log_file_path")));
            activity.setSnsLogFilePath(cursor.getString(cursor.getColumnIndex("sns_log_file_path")));
            activity.setActivityIconId(cursor.getInt(cursor.getColumnIndex("activity_icon_id")));
            activity.setTitle(cursor.getString(cursor.getColumnIndex("activity_title")));
            activity.setStartDateLocalTime(cursor.getString(cursor.getColumnIndex("start_date_localtime")));
            activity.setEndDateLocalTime(cursor.getString(cursor.getColumnIndex("end_date_localtime")));
            activity.setWeatherIconId(cursor.getInt(cursor.getColumnIndex("weather_icon_id")));
            activity.setComment(cursor.getString(cursor.getColumnIndex("comment")));

            activity.setMinTemperature(getFloatOrNull(cursor, "min_temperature"));
            activity.setMaxTemperature(getFloatOrNull(cursor, "max_temperature"));
            activity.setAvgTemperature(getFloatOrNull(cursor, "avg_temperature"));
            activity.setMinPressure(getIntOrNull(cursor, "min_pressure"));
            activity.setMaxPressure(getIntOrNull(cursor, "max_pressure"));
            activity.setAvgPressure(getIntOrNull(cursor, "avg_pressure"));
            activity.setMovingDistance(getFloatOrNull(cursor, "moving_distance"));
            activity.setMaxAltitude(getFloatOrNull(cursor, "max_altitude"));
            activity.setMinAltitude(getFloatOrNull(cursor, "min_altitude"));
            activity.setAvgAltitude(getFloatOrNull(cursor, "avg_altitude"));
            activity.setAvgSpeed(getFloatOrNull(cursor, "avg_speed"));
            activity.setMaxSpeed(getFloatOrNull(cursor, "max_speed"));
            activity.setAvgVerticalSpeed(getFloatOrNull(cursor, "avg_vertical_speed"));
            activity.setMaxVerticalSpeed(getFloatOrNull(cursor, "max_vertical_speed"));
            activity.setTotalPlusElevation(getFloatOrNull(cursor, "total_plus_elevation"));
            activity.setTotalMinusElevation(getFloatOrNull(cursor, "total_minus_elevation"));
            // Elapsed time uses start_date_time and end_date_time, not the local time columns read
            // above.
            String start_date = cursor.getString(cursor.getColumnIndex("start_date_time"));
            String end_date = cursor.getString(cursor.getColumnIndex("end_date_time"));
            // Both timestamps must be present, otherwise the placeholder text is stored.
            boolean valid = (start_date != null && end_date != null);
            if (valid) {
                Date start = TrackUtils.parseTimestamp(start_date);
                Date end = TrackUtils.parseTimestamp(end_date);
                // compareTo is 0 for equal times, so a zero-length activity still gets a formatted
                // time; only an end earlier than the start gets the placeholder.
                if (end.compareTo(start) >= 0) {
                    String time = TrackUtils.formatElapsedTime(start, end);
                    activity.setElapsedTime(time);
                } else {
                    // Invalid data where end time is less than start time
                    activity.setElapsedTime("--:--:--");
                }
            } else {
                // No start/end date time
                activity.setElapsedTime("--:--:--");
            }
        }
        cursor.close();
        return activity;
    }


    /**
     * Returns the distinct six-character prefixes of start_date_localtime that start with the
     * argument, newest first.
     */
    public ArrayList getYearMonths(String year) {
        // SUBSTR is 1-based, so SUBSTR(x, 1, 6) keeps the first six characters; GROUP BY leaves
        // one row per prefix, and HAVING keeps groups whose value starts with the argument, so
        // "12" keeps every prefix beginning "12".
        String query = String.format(
        		//6文字抽出し、抽出文字列が引数のと一致するもののみ
        		//一致するもののなかで重複したものを削除し、
                "SELECT SUBSTR(%s, 1, 6) FROM %s GROUP BY SUBSTR(%s, 1, 6) HAVING %s LIKE '%s%%' ORDER BY %s DESC;",
                "start_date_localtime",
                "activity_table",
                "start_date_localtime",
                "start_date_localtime",
                year,
                "start_date_localtime");
        Cursor cursor = database.rawQuery(query, null);
        // getCount sizes the list up front; it holds one string per group.
        ArrayList results = new ArrayList(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                String yearMonth = cursor.getString(0);
                results.add(yearMonth);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns each distinct four-character prefix of start_date_localtime once, newest first, and
     * an empty list for an empty table.
     */
    public ArrayList getYears() {
        String query = String.format(
        		//４文字抽出し、それぞれをグルーピング。
                "SELECT SUBSTR(%s, 1, 4) FROM %s GROUP BY SUBSTR(%s, 1, 4) ORDER BY %s DESC;",
                "start_date_localtime",
                "activity_table",
                "start_date_localtime",
                "start_date_localtime");
        Cursor cursor = database.rawQuery(query, null);
        ArrayList results = new ArrayList(cursor.getCount());
        if (cursor.moveToFirst()) {
            do {
                String year = cursor.getString(0);
                results.add(year);
            } while(cursor.moveToNext());
        }
        cursor.close();
        return results;
    }

    /**
     * Returns null when the id is unknown; otherwise the activity fields plus all of its image
     * rows.
     */
    public ActivityDetail getActivityWithImages(int activityId) {
        ActivityDetail activity = null;
        final String[] columns = {
                "gps_log_file_path",
                "sns_log_file_path",
                "activity_title",
                "time_difference",
                "start_date_localtime",
                "end_date_localtime",
                "last_search_date",
                "index_image_path",
                "default_logview_type"
        };
        // Only the columns this holder uses are read, which is a smaller set than getActivity
        // reads.
        String selection = String.format("%s = %s", "id", String.valueOf(activityId));

        Cursor cursor = database.query("activity_table", columns, selection, null, null, null, null);
        if (cursor.moveToFirst()) {
            activity = new ActivityDetail(activityId);
            activity.setGpsLogFilePath(cursor.getString(cursor.getColumnIndex("gps_log_file_path")));
            activity.setSnsLogFilePath(cursor.getString(cursor.getColumnIndex("sns_log_file_path")));
            activity.setTitle(cursor.getString(cursor.getColumnIndex("activity_title")));
            activity.setTimeDifference(cursor.getString(cursor.getColumnIndex("time_difference")));
            activity.setStartDateLocalTime(cursor.getString(cursor.getColumnIndex("start_date_localtime")));
            activity.setEndDateLocalTime(cursor.getString(cursor.getColumnIndex("end_date_localtime")));
            activity.setLastSearchDate(cursor.getString(cursor.getColumnIndex("last_search_date")));
            activity.setIndexImagePath(cursor.getString(cursor.getColumnIndex("index_image_path")));
            // A NULL default_logview_type is filled in from the holder's own hasLogviewType(): 1
            // when it reports false, 0 when true. The setters above run first, so hasLogviewType()
            // sees the paths and fields already set.
            Integer defaultLogviewType = getIntOrNull(cursor, "default_logview_type");
            if (defaultLogviewType == null) {
                // 未設定の場合は hasLogviewType() に応じて決めます
                if (!activity.hasLogviewType()) {
                    defaultLogviewType = 1;
                } else {
                    defaultLogviewType = 0;
                }
            }
            activity.setDefaultLogviewType(defaultLogviewType);

            // This runs a second query while the activity cursor is still open; images are added
            // only when at least one exists.
            ArrayList images = getActivityImages(activityId);
            if (images.size() > 0) {
                activity.addAllImages(images);
            }
        }
        cursor.close();
        return activity;
    }

    /**
     * Single-row form of getActivityListByDate; returns null when the id is unknown.
     */
    public MovieLabel getActivitySummary(int activityId) {
        MovieLabel activitySummary = null;
        // SQLite treats == as =, so this matches the id exactly.
        String query = String.format("SELECT %s, %s, %s, %s, %s, %s, %s FROM %s WHERE %s == %s;",
        		"activity_icon_id",
        		"start_date_localtime",
        		"activity_title",
        		"index_image_path",
        		"gps_log_file_path",
        		"sns_log_file_path",
                "end_date_localtime",
                "activity_table",
                "id",
                String.valueOf(activityId));
        // The id is not in the SELECT list here, so positions start at the icon id: 0 icon, 1
        // start, 2 title, 3 index image, 4 gps path, 5 sns path, 6 end.
        Cursor cursor = database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
        	activitySummary = new MovieLabel(activityId);
            activitySummary.setType(cursor.getInt(0));
            activitySummary.setStartDateLocalTime(cursor.getString(1));
            activitySummary.setTitle(cursor.getString(2));
            activitySummary.setIndexImagePath(cursor.getString(3));
            activitySummary.setGpsLogFilePath(cursor.getString(4));
            activitySummary.setSnsLogFilePath(cursor.getString(5));
            activitySummary.setEndDateLocalTime(cursor.getString(6));
        }
        cursor.close();
        return activitySummary;
    }

    /**
     * Reads every row and every column of activity_table into ActivityInfo objects; the total
     * elevation columns are not copied here.
     */
    public ArrayList getAllActivities() {
        ArrayList activities = new ArrayList();
        // すべてのアクティビティを取得します
        Cursor cursor = database.query("activity_table", null, null, null, null, null, null);
        // アクティビティごとに処理します
        if (cursor.moveToFirst()) {
            // A null column list makes query select every column, and each value is then found by
            // name.
            do {
                ActivityInfo activity = new ActivityInfo();
                activity.setId(cursor.getInt(cursor.getColumnIndex("id")));
                activity.setGpsLogFilePath(cursor.getString(cursor.getColumnIndex("gps_log_file_path")));
                activity.setSnsLogFilePath(cursor.getString(cursor.getColumnIndex("sns_log_file_path")));
                activity.setActivityIconId(cursor.getInt(cursor.getColumnIndex("activity_icon_id")));
                activity.setTitle(cursor.getString(cursor.getColumnIndex("activity_title")));
                activity.setTimeDifference(cursor.getString(cursor.getColumnIndex("time_difference")));
                activity.setStartDateTime(cursor.getString(cursor.getColumnIndex("start_date_time")));
                activity.setEndDateTime(cursor.getString(cursor.getColumnIndex("end_date_time")));
                activity.setStartDateLocalTime(cursor.getString(cursor.getColumnIndex("start_date_localtime")));
                activity.setEndDateLocalTime(cursor.getString(cursor.getColumnIndex("end_date_localtime")));
                activity.setWeatherIconId(cursor.getInt(cursor.getColumnIndex("weather_icon_id")));
                activity.setComment(cursor.getString(cursor.getColumnIndex("comment")));
                activity.setMinTemperature(getFloatOrNull(cursor, "min_temperature"));
                activity.setMaxTemperature(getFloatOrNull(cursor, "max_temperature"));
                activity.setAvgTemperature(getFloatOrNull(cursor, "avg_temperature"));
                activity.setMinPressure(getIntOrNull(cursor, "min_pressure"));
                activity.setMaxPressure(getIntOrNull(cursor, "max_pressure"));
                activity.setAvgPressure(getIntOrNull(cursor, "avg_pressure"));
                activity.setMovingDistance(getFloatOrNull(cursor, "moving_distance"));
                activity.setMaxAltitude(getFloatOrNull(cursor, "max_altitude"));
                activity.setMinAltitude(getFloatOrNull(cursor, "min_altitude"));
                activity.setAvgAltitude(getFloatOrNull(cursor, "avg_altitude"));
                activity.setAvgSpeed(getFloatOrNull(cursor, "avg_speed"));
                activity.setMaxSpeed(getFloatOrNull(cursor, "max_speed"));
                activity.setAvgVerticalSpeed(getFloatOrNull(cursor, "avg_vertical_speed"));
                activity.setMaxVerticalSpeed(getFloatOrNull(cursor, "max_vertical_speed"));
                activity.setLastSearchDate(cursor.getString(cursor.getColumnIndex("last_search_date")));
                activity.setIndexImagePath(cursor.getString(cursor.getColumnIndex("index_image_path")));

                activities.add(activity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activities;
    }

    /**
     * Returns null for SQL NULL, otherwise the integer value, so callers can tell an unset value
     * from 0.
     */
    protected static Integer getIntOrNull(Cursor cursor, String columnName) {
        Integer value = null;
        int colIdx = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(colIdx)) {
            value = cursor.getInt(colIdx);
        }
        return value;
    }

    /**
     * Float form of getIntOrNull: null for SQL NULL, otherwise the stored value as a Float.
     */
    protected static Float getFloatOrNull(Cursor cursor, String columnName) {
        Float value = null;
        int colIdx = cursor.getColumnIndex(columnName);
        if (!cursor.isNull(colIdx)) {
            value = cursor.getFloat(colIdx);
        }
        return value;
    }

    /**
     * Always returns a MovieEdit for the name and activity; the id and playback positions are set
     * only when a matching row exists.
     */
    public MovieEdit getMovieEdit(String fileName, int activityId) {
        final String[] columns = {
                "id",
                "playback_start_position",
                "playback_end_position",
        };

        // The file name is bound through the ? placeholder while the int id is inlined.
        String selection = String.format("(%s = ?) AND (%s = %s)",
                "file_name",
                "activity_id",
                String.valueOf(activityId));
        // String.valueOf turns a null file name into the text "null" before binding.
        Cursor cursor = database.query("movie_edit_table", columns, selection, new String[] { String.valueOf(fileName) }, null, null, null);
        MovieEdit edit = new MovieEdit(fileName, activityId);
        if (cursor.moveToFirst()) {
            edit.setId(cursor.getInt(cursor.getColumnIndex("id")));
            edit.setPlaybackStartPosition(cursor.getInt(cursor.getColumnIndex("playback_start_position")));
            edit.setPlaybackEndPosition(cursor.getInt(cursor.getColumnIndex("playback_end_position")));
        }
        cursor.close();
        return edit;
    }

    /**
     * Writes only icon, title, weather icon and comment. Returns true when at least one row
     * changed, so an unknown id gives false.
     */
    public boolean updateActivityDetails(int activityId, ActivityRecord history) {
        ContentValues values = new ContentValues();
        values.put("activity_icon_id", history.getActivityIconId());
        values.put("activity_title", history.getTitle());
        values.put("weather_icon_id", history.getWeatherIconId());
        values.put("comment", history.getComment());

        String selection = String.format("%s = %s",
                "id",
                String.valueOf(activityId));
        return database.update("activity_table", values, selection, null) > 0;
    }

    /**
     * Null arguments are stored as SQL NULL by ContentValues; the result is true only when the id
     * matched a row.
     */
    public boolean updatePressureStats(int id, Integer min, Integer max, Integer avg) {
        ContentValues values = new ContentValues();
        values.put("min_pressure", min);
        values.put("max_pressure", max);
        values.put("avg_pressure", avg);

        String selection = String.format("%s = %s",
                "id",
                String.valueOf(id));
        return database.update("activity_table", values, selection, null) > 0;

    }

    /**
     * Copies the two elevation totals from the record onto the row with the given id, not the id
     * stored in the record.
     */
    public boolean updateElevationTotals(int id, ActivityRecord history) {
        ContentValues values = new ContentValues();
        values.put("total_plus_elevation", history.getTotalPlusElevation());
        values.put("total_minus_elevation", history.getTotalMinusElevation());

        String selection = String.format("%s = %s",
                "id",
                String.valueOf(id));
        return database.update("activity_table", values, selection, null) > 0;
    }

    /**
     * The row is chosen by the id stored in the detail object.
     */
    public boolean updateLastSearchDate(ActivityDetail activity) {
        ContentValues values = new ContentValues();
        values.put("last_search_date", activity.getLastSearchDate());

        String selection = String.format("%s = %s",
                "id",
                String.valueOf(activity.getId()));
        return database.update("activity_table", values, selection, null) > 0;
    }

    /**
     * Same pattern as updateLastSearchDate, for the index image path.
     */
    public boolean updateIndexImagePath(ActivityDetail activity) {
        ContentValues values = new ContentValues();
        values.put("index_image_path", activity.getIndexImagePath());
        String selection = String.format("%s = %s",
                "id",
                String.valueOf(activity.getId()));
        return database.update("activity_table", values, selection, null) > 0;
    }

    // インデックス画像のパスをクリアします
    public boolean clearIndexImagePath(int activityId) {
        // putNull stores SQL NULL rather than an empty string, so readers get null back for this
        // column.
        ContentValues values = new ContentValues();
        values.putNull("index_image_path");
        String selection = String.format("%s = %s",
                "id",
                String.valueOf(activityId));
        return database.update("activity_table", values, selection, null) > 0;
    }

    /**
     * Stores the detail's default log view type; a later getActivityWithImages then reads it
     * instead of deriving one.
     */
    public boolean updateDefaultLogviewType(ActivityDetail activity) {
        ContentValues values = new ContentValues();
        values.put("default_logview_type", activity.getDefaultLogviewType());
        String selection = String.format("%s = %s",
                "id",
                String.valueOf(activity.getId()));
        return database.update("activity_table", values, selection, null) > 0;
    }

    /**
     * Returns records that carry only an id and sns path; every other field of them is left unset.
     */
    public ArrayList getActivitiesMissingElevation() {
        final String[] columns = {
                "id",
                "sns_log_file_path"
        };
        // Picks rows that have an sns log path and a max vertical speed but neither elevation
        // total yet.
        String selection = String.format("%s IS NOT NULL AND %s IS NOT NULL AND %s IS NULL AND %s IS NULL",
                "sns_log_file_path",
                "max_vertical_speed",
                "total_plus_elevation",
                "total_minus_elevation");
        Cursor cursor = database.query("activity_table", columns, selection, null, null, null, null);
        ArrayList activities = new ArrayList();
        if (cursor.moveToFirst()) {
            do {
                ActivityRecord activity = new ActivityRecord(cursor.getInt(cursor.getColumnIndex("id")));
                activity.setSnsLogFilePath(cursor.getString(cursor.getColumnIndex("sns_log_file_path")));
                activities.add(activity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return activities;
    }

    public boolean insertActivities(ArrayList activities) {
        boolean insertOK = true;
        try {
            // All inserts share one transaction: if a SQLException is caught,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row of this
            // call.
            database.beginTransaction();
            // One ContentValues is reused for all rows; every iteration puts the same keys, so no
            // value from the previous activity is left behind.
            ContentValues values = new ContentValues();
            //アクティビティすべてを処理
            Iterator i = activities.iterator();
            while(i.hasNext()) {
                // The list is raw, so each element is cast; the caller must pass ActivityInfo
                // objects only.
                ActivityInfo activity = (ActivityInfo) i.next();
                values.put("gps_log_file_path", activity.getGpsLogFilePath());
                values.put("sns_log_file_path", activity.getSnsLogFilePath());
                values.put("activity_icon_id", activity.getActivityIconId());
                values.put("activity_title", activity.getTitle());
                values.put("time_difference", activity.getTimeDifference());
                values.put("start_date_time", activity.getStartDateTime());
                values.put("end_date_time", activity.getEndDateTime());
                values.put("start_date_localtime", activity.getStartDateLocalTime());
                values.put("end_date_localtime", activity.getEndDateLocalTime());
                values.put("weather_icon_id", activity.getWeatherIconId());
                values.put("comment", activity.getComment());
                values.put("min_temperature", activity.getMinTemperature());
                values.put("max_temperature", activity.getMaxTemperature());
                values.put("avg_temperature", activity.getAvgTemperature());
                values.put("min_pressure", activity.getMinPressure());
                values.put("max_pressure", activity.getMaxPressure());
                values.put("avg_pressure", activity.getAvgPressure());
                values.put("moving_distance", activity.getMovingDistance());
                values.put("max_altitude", activity.getMaxAltitude());
                values.put("min_altitude", activity.getMinAltitude());
                values.put("avg_altitude", activity.getAvgAltitude());
                values.put("avg_speed", activity.getAvgSpeed());
                values.put("max_speed", activity.getMaxSpeed());
                values.put("max_vertical_speed", activity.getMaxVerticalSpeed());
                values.put("avg_vertical_speed", activity.getAvgVerticalSpeed());
                values.put("total_plus_elevation", activity.getTotalPlusElevation());
                values.put("total_minus_elevation", activity.getTotalMinusElevation());
                values.put("last_search_date", activity.getLastSearchDate());
                values.put("index_image_path", activity.getIndexImagePath());
                // The id column is not put, so the database assigns it.
                database.insert("activity_table", null, values);

                //挿入した行のIDを取得
                Cursor cursor = database.query("activity_table",
                        new String[] { "id" }, "ROWID = last_insert_rowid()",
                        null, null, null, null);
                // The new row's id, found through last_insert_rowid(), is written back into the
                // caller's ActivityInfo so it can be used for image inserts after this returns.
                if (cursor.moveToFirst()) {
                    final int activityId = cursor.getInt(0);
                    activity.setId(activityId);
                }
                cursor.close();
            }
            database.setTransactionSuccessful();
        }
        catch (SQLException se) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "insertActivities error:" + se.toString());
            }
            insertOK = false;
        }
        finally {
            // Runs on success and failure alike, so the transaction is always closed.
            database.endTransaction();
        }
        return insertOK;
    }

    /**
     * Wraps the single activity in a list so it gets the same transaction and id write-back as a
     * batch.
     */
    public boolean insertActivity(ActivityInfo activity) {
        ArrayList activities = new ArrayList();
        activities.add(activity);
        return insertActivities(activities);
    }

    /**
     * Same as insertActivity.
     */
    public boolean insert(ActivityInfo activity) {
        return insertActivity(activity);
    }

    /**
     * Returns true for an empty list as well, since the empty transaction still commits.
     */
    public boolean insertActivityImages(int activityId, ArrayList images) {
        boolean insertOK = true;
        try {
            database.beginTransaction();
            // Only five columns are written per image here; altitude, pressure, azimuth, shooting
            // time and movie length are left out.
            if (images.size() > 0) {
                ContentValues values = new ContentValues();
                for (int index = 0; index < images.size(); ++index) {
                    ActivityImage image = (ActivityImage)images.get(index);
                    values.put("file_name", image.getFileUriString());
                    values.put("activity_id", activityId);
                    values.put("type", image.getType());
                    values.put("latitude", image.getLatitude());
                    values.put("longitude", image.getLongitude());

                    // replace is INSERT OR REPLACE, so a row that clashes with an existing key
                    // overwrites it instead of failing.
                    database.replace("activity_image_table", null, values);
                }
            }
            database.setTransactionSuccessful();
        }
        catch (SQLException se) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "insertActivityImage error:" + se.toString());
            }
            insertOK = false;
        }
        finally {
            database.endTransaction();
        }
        return insertOK;
    }

    /**
     * Rewrites an activity's image list: all old rows are deleted, then every image is written,
     * inside one transaction, so a SQLException restores the old list.
     */
    public boolean updateActivityImageList(ActivityDetail activity) {
        boolean success = true;
        try {
            database.beginTransaction();
            String selection = String.format("%s = %s",
                    "activity_id",
                    String.valueOf(activity.getId()));
            // Deleting first means images dropped from the detail object disappear from the table
            // too.
            database.delete("activity_image_table", selection, null);

            // With no images, the transaction just commits the delete and the activity ends with
            // no image rows.
            if (activity.getImageCount() > 0) {
                ContentValues values = new ContentValues();

                for (int index = 0; index < activity.getImageCount(); ++index) {
                    ActivityImage image = activity.getImage(index);
                    values.put("file_name", image.getFileUriString());
                    values.put("activity_id", activity.getId());
                    values.put("type", image.getType());
                    values.put("latitude", image.getLatitude());
                    values.put("longitude", image.getLongitude());
                    values.put("altitude", image.getAltitude());
                    values.put("pressure", image.getPressure());
                    values.put("azimuth", image.getAzimuth());
                    values.put("shooting_date_time", image.getShootingDateTimeText());
                    values.put("movie_length", image.getMovieLength());

                    // Unlike insertActivityImages, every image column is written here.
                    database.replace("activity_image_table", null, values);
                }
            }
            database.setTransactionSuccessful();
        } catch (SQLException e) {
            if (AppLog.isDebugLoggable()) {
                AppLog.debug(TAG, "updateActivityImageList error:" + e.toString());
            }
            success = false;
        } finally {
            database.endTransaction();
        }
        return success;
    }

    /**
     * Two activities are treated as the same when they share a log file path; the gps path is used
     * when present, otherwise the sns path.
     */
    public boolean activityExists(ActivityInfo activity) {
        String selection = null;
        String selectionArg = null;
        if (activity.getGpsLogFilePath() != null) {
            selection = String.format("%s=?",
                    "gps_log_file_path");
            selectionArg = activity.getGpsLogFilePath();
        }
        else {
            selection = String.format("%s=?",
                    "sns_log_file_path");
            // String.valueOf turns a null sns path into the text "null", which is then matched as
            // a value.
            selectionArg = String.valueOf(activity.getSnsLogFilePath());
        }

        int count = 0;
        // Only ids are fetched; the number of matching rows decides the answer, so any duplicate
        // still gives true.
        Cursor cursor = database.query("activity_table", new String[] { "id" }, selection, new String[] { selectionArg }, null, null, null);
        count = cursor.getCount();
        cursor.close();

        return count > 0;
    }
}
