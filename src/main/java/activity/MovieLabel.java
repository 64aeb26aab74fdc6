package activity;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.Date;

public class MovieLabel extends ActivityBase {

	/**
	 * A separate value from the activityType passed to the constructor.
	 */
	protected int type = 0;
	protected String comment = null;
	protected String timestamp = null;

	public MovieLabel(int activityType) {
		super(activityType);
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Parses the timestamp text on every call.
	 */
	public Date getTimestampDate() {
		return TrackUtils.parseTimestamp(timestamp);
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getComment() {
		return comment;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	/*
	 * Names used by ActivityDatabaseAdapter for an activity list row. LogListFragment shows the
	 * title from getEndDateTime, the start from getStartDate, the end from getTimestampDate, the
	 * icon from getType and the index image from getComment.
	 */
	public void setTitle(String value) {
		endDateTime = value;
	}

	public void setStartDateLocalTime(String value) {
		startDateTime = value;
	}

	public void setEndDateLocalTime(String value) {
		timestamp = value;
	}

	public void setIndexImagePath(String value) {
		comment = value;
	}

}
