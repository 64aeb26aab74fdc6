/*
 * Builds the CREATE TABLE statement for movie_label_table.
 */
package activity;

public abstract class MovieLabelTableSchema {

	public static String createTableSql() {
		String query = String.format("CREATE TABLE %s (", "movie_label_table");
		query += String.format("%s INTEGER PRIMARY KEY AUTOINCREMENT , ", "id");
		query += String.format("%s TEXT , ", "file_name");
		query += String.format("%s INTEGER , ", "activity_id");
		// timestamp is an INTEGER column. With no UNIQUE constraint, several labels may share a
		// file and activity.
		query += String.format("%s INTEGER , ", "timestamp");
		query += String.format("%s INTEGER , ", "type");
		query += String.format("%s TEXT , ", "comment");
		query += String.format("%s INTEGER", "get_frame");
		query += ");";
		return query;
	}
}
