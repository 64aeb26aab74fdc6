/*
 * Builds the CREATE TABLE statement for movie_edit_table, one row per file per activity.
 */
package activity;

public abstract class MovieEditTableSchema {

	public static String createTableSql() {
		String query = String.format("CREATE TABLE %s (", "movie_edit_table");
		query += String.format("%s INTEGER PRIMARY KEY AUTOINCREMENT , ", "id");
		query += String.format("%s TEXT , ", "file_name");
		query += String.format("%s INTEGER , ", "activity_id");
		query += String.format("%s INTEGER , ", "playback_start_position");
		query += String.format("%s INTEGER", "playback_end_position");
		// The leading comma is needed because the previous column is emitted without a trailing
		// one.
		query += String.format(" ,UNIQUE(%s, %s)", "file_name", "activity_id");
		query += ");";
		return query;
	}

}
