/*
 * Playback trim settings for one movie file within one activity, matching a movie_edit_table row
 * keyed by file name and activity id. Start and end positions stay null until set.
 */
package activity;

public class MovieEdit {

	protected String fileName = null;
	protected int activityId;
	protected int trimOffset = 0;
	protected Integer playbackStartPosition = null;
	protected Integer playbackEndPosition = null;

	public MovieEdit(String movieFileName, int activityId) {
		fileName = movieFileName;
		this.activityId = activityId;
	}

	public Integer getPlaybackEndPosition() {
		return playbackEndPosition;
	}

	public Integer getPlaybackStartPosition() {
		return playbackStartPosition;
	}

	/**
	 * Example: with no start position stored, getPlaybackStartPositionOrDefault(0) returns 0;
	 * after setPlaybackStartPosition(1500) it returns 1500.
	 */
	public int getPlaybackStartPositionOrDefault(int defaultValue) {
		if (playbackStartPosition != null) {
			return playbackStartPosition.intValue();
		} else {
			return defaultValue;
		}
	}

	public void setTrimOffset(int value) {
		trimOffset = value;
	}

	public void setPlaybackEndPosition(Integer milliseconds) {
		playbackEndPosition = milliseconds;
	}

	public void setPlaybackStartPosition(Integer milliseconds) {
		playbackStartPosition = milliseconds;
	}

	protected int id;

	public int getId() {
		return id;
	}

	public void setId(int value) {
		id = value;
	}

}
