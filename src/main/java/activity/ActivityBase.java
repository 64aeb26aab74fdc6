package activity;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.Date;

/**
 * Common fields for every activity kind. Dates are kept as text and are parsed only when a Date
 * getter is called.
 */
public abstract class ActivityBase {

	protected int activityType = 0;

	protected String startDateTime = null;
	protected String endDateTime = null;
	protected String gpsLogFilePath = null;
	protected String snsLogFilePath = null;
	private float movingDistance;

	public ActivityBase() {
	}

	public ActivityBase(int type) {
		activityType = type;
	}

	public int getActivityType() {
		return activityType;
	}

	/**
	 * Parses the stored text on every call; a null or malformed value yields whatever
	 * TrackUtils.parseTimestamp returns for it.
	 */
	public Date getStartDate() {
		return TrackUtils.parseTimestamp(startDateTime);
	}

	public String getStartDateTime() {
		return startDateTime;
	}

	public String getEndDateTime() {
		return endDateTime;
	}

	public String getGpsLogFilePath() {
		return gpsLogFilePath;
	}

	public String getSnsLogFilePath() {
		return snsLogFilePath;
	}

	public float getMovingDistance() {
		return movingDistance;
	}

	/**
	 * Only null counts as absent; an empty string still reports true.
	 */
	public boolean hasGpsLogFilePath() {
		return gpsLogFilePath != null;
	}

	public boolean hasSnsLogFilePath() {
		return snsLogFilePath != null;
	}

	public void setGpsLogFilePath(String filePath) {
		gpsLogFilePath = filePath;
	}

	public void setSnsLogFilePath(String filePath) {
		snsLogFilePath = filePath;
	}

	public void setStartDateTime(String startDateTime) {
		this.startDateTime = startDateTime;
	}

	public void setEndDateTime(String endDateTime) {
		this.endDateTime = endDateTime;
	}

	public void setMovingDistance(float meters) {
		movingDistance = meters;
	}

	/**
	 * The int given to the constructor is the activity's row id (callers pass the id column);
	 * getId/setId name it as such.
	 */
	public int getId() {
		return activityType;
	}

	public void setId(int id) {
		activityType = id;
	}

	/**
	 * File name (last path segment) of the GPS log, or of the sensor log when there is no GPS
	 * log; "" when there is neither. Used to tell two records of the same log apart.
	 */
	public String getEndFilePath() {
		String path = gpsLogFilePath != null ? gpsLogFilePath : snsLogFilePath;
		if (path == null) {
			return "";
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

}
