/*
 * Builds the SQL that creates activity_table, and the ALTER statements that add its two elevation
 * columns to a table lacking them.
 */
package activity;

import java.util.ArrayList;

public abstract class ActivityTableSchema {

	public static String createTableSql() {
		String query = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, ", "activity_table", "id");
		query += String.format("%s TEXT, ", "gps_log_file_path");
		query += String.format("%s TEXT, ", "sns_log_file_path");
		// Defaults 0x21 here and 1 for weather_icon_id below match the field initializers in
		// ActivityInfo and ActivityRecord. A row inserted without these columns therefore reads
		// back like a freshly built object.
		query += String.format("%s INTEGER NOT NULL DEFAULT %d, ", "activity_icon_id", 0x21);
		query += String.format("%s TEXT, ", "activity_title");
		query += String.format("%s TEXT, ", "time_difference");
		query += String.format("%s TEXT, ", "start_date_time");
		query += String.format("%s TEXT, ", "end_date_time");
		query += String.format("%s TEXT, ", "start_date_localtime");
		query += String.format("%s TEXT, ", "end_date_localtime");
		query += String.format("%s INTEGER NOT NULL DEFAULT %d, ", "weather_icon_id", 1);
		query += String.format("%s TEXT, ", "comment");
		query += String.format("%s REAL, ", "min_temperature");
		query += String.format("%s REAL, ", "max_temperature");
		query += String.format("%s REAL, ", "avg_temperature");
		query += String.format("%s INTEGER, ", "min_pressure");
		query += String.format("%s INTEGER, ", "max_pressure");
		query += String.format("%s INTEGER, ", "avg_pressure");
		query += String.format("%s REAL, ", "moving_distance");
		query += String.format("%s REAL, ", "max_altitude");
		query += String.format("%s REAL, ", "min_altitude");
		query += String.format("%s REAL, ", "avg_altitude");
		query += String.format("%s REAL, ", "avg_speed");
		query += String.format("%s REAL, ", "max_speed");
		query += String.format("%s REAL, ", "avg_vertical_speed");
		query += String.format("%s REAL, ", "max_vertical_speed");
		query += String.format("%s REAL, ", "total_plus_elevation");
		query += String.format("%s REAL, ", "total_minus_elevation");
		query += String.format("%s TEXT, ", "last_search_date");
		query += String.format("%s TEXT, ", "index_image_path");
		// The last column has no trailing comma, so the closing parenthesis appended next forms
		// valid SQL.
		query += String.format("%s INTEGER", "default_logview_type");
		query += ");";
		return query;
	}

	/**
	 * Each statement adds one column. SQLite rejects ADD COLUMN for a column that already exists,
	 * so both fail on a table built by createTableSql, which already has them. The list order is
	 * total_plus_elevation, then total_minus_elevation.
	 */
	public static ArrayList createAlterStatements() {
		ArrayList queries = new ArrayList();
		String query = String.format("ALTER TABLE %s ADD COLUMN %s REAL;", "activity_table", "total_plus_elevation");
		queries.add(query);
		query = String.format("ALTER TABLE %s ADD COLUMN %s REAL;", "activity_table", "total_minus_elevation");
		queries.add(query);
		return queries;
	}

}
