/*
 * Builds the CREATE TABLE statement for activity_image_table: one column per ActivityImage field,
 * plus an id key and the owning activity_id.
 */
package activity;

public abstract class ActivityImageTableSchema {

	public static String createTableSql() {
		String query = String.format("CREATE TABLE %s (", "activity_image_table");
		query += String.format("%s INTEGER PRIMARY KEY AUTOINCREMENT , ", "id");
		query += String.format("%s TEXT , ", "file_name");
		query += String.format("%s INTEGER , ", "activity_id");
		query += String.format("%s INTEGER , ", "type");
		query += String.format("%s REAL , ", "latitude");
		query += String.format("%s REAL , ", "longitude");
		query += String.format("%s REAL , ", "altitude");
		query += String.format("%s INTEGER , ", "pressure");
		query += String.format("%s REAL , ", "azimuth");
		query += String.format("%s TEXT , ", "shooting_date_time");
		query += String.format("%s INTEGER , ", "movie_length");
		// One row per file per activity. The same file_name may appear under several activities,
		// but inserting an existing (file_name, activity_id) pair again violates this constraint.
		query += String.format("UNIQUE(%s, %s)", "file_name", "activity_id");
		query += ");";
		return query;
	}

}
