/*
 * An activity summary used as an activity_table row: title, icon, weather, comment and min/avg/max
 * statistics for temperature, pressure, speed, altitude, vertical speed and elevation. Several
 * fields are also reached under column-style names (getTimeDifference, getEndDateLocalTime,
 * getEndDateTime, getLastSearchDate). So one field can be written through two setters, and the
 * last write wins. getId and getActivityType both read the inherited activityType field.
 */
package activity;

public class ActivityInfo extends ActivityBase {

	/**
	 * Same starting value as the activity_icon_id column default in activity_table, so an unset
	 * icon matches what the database fills in.
	 */
	protected int activityIconId = 0x21;
	protected String activityTitle = null;
	protected String startDateLocal = null;
	/**
	 * These two paths are separate from ActivityBase's gpsLogFilePath and snsLogFilePath.
	 * hasGpsLogFilePath, hasSnsLogFilePath and getEndFilePath never see values stored here.
	 */
	protected String gpsLogPath = null;
	protected String snsLogPath = null;
	/**
	 * Matches the weather_icon_id column default of 1.
	 */
	protected int weatherIconId = 1;
	protected String comment = null;
	protected Float avgTemperature = null;
	protected Float minTemperature = null;
	protected Float maxTemperature = null;
	protected Integer minPressure = null;
	protected Integer maxPressure = null;
	protected Integer avgPressure = null;
	protected Float avgSpeed = null;
	protected Float maxSpeed = null;
	protected Float avgAltitude = null;
	protected Float minAltitude = null;
	protected Float maxAltitude = null;
	protected Float avgVerticalSpeed = null;
	protected Float maxVerticalSpeed = null;
	protected Float totalPlusElevation = null;
	protected Float totalMinusElevation = null;
	protected Float totalDistance = null;
	protected String lastSearchPath = null;
	protected String indexImagePath = null;

	public int getActivityIconId() {
		return activityIconId;
	}

	public Float getAvgVerticalSpeed() {
		return avgVerticalSpeed;
	}

	public Integer getAvgPressure() {
		return avgPressure;
	}

	public Float getMaxVerticalSpeed() {
		return maxVerticalSpeed;
	}

	public Float getAvgTemperature() {
		return avgTemperature;
	}

	public Float getTotalMinusElevation() {
		return totalMinusElevation;
	}

	public String getActivityTitle() {
		return activityTitle;
	}

	public String getComment() {
		return comment;
	}

	public String getStartDateLocal() {
		return startDateLocal;
	}

	public Float getAvgSpeed() {
		return avgSpeed;
	}

	public Integer getMaxPressure() {
		return maxPressure;
	}

	public String getGpsLog() {
		return gpsLogPath;
	}

	public String getSnsLogPath() {
		return snsLogPath;
	}

	public int getWeatherIconId() {
		return weatherIconId;
	}

	public Float getTotalPlusElevation() {
		return totalPlusElevation;
	}

	public Float getMaxTemperature() {
		return maxTemperature;
	}

	public Float getMinAltitude() {
		return minAltitude;
	}

	public Float getMaxSpeed() {
		return maxSpeed;
	}

	public Float getMinTemperature() {
		return minTemperature;
	}

	public Float getTotalDistance() {
		return totalDistance;
	}

	public Integer getMinPressure() {
		return minPressure;
	}

	public Float getMaxAltitude() {
		return maxAltitude;
	}

	public Float getAvgAltitude() {
		return avgAltitude;
	}

	public String getLastSearchPath() {
		return lastSearchPath;
	}

	public String getIndexImagePath() {
		return indexImagePath;
	}

	public void setActivityIconId(int value) {
		activityIconId = value;
	}

	public void setAvgVerticalSpeed(Float value) {
		avgVerticalSpeed = value;
	}

	public void setAvgPressure(Integer value) {
		avgPressure = value;
	}

	public void setMaxVerticalSpeed(Float value) {
		maxVerticalSpeed = value;
	}

	public void setAvgTemperature(Float value) {
		avgTemperature = value;
	}

	public void setTotalMinusElevation(Float value) {
		totalMinusElevation = value;
	}

	public void setActivityTitle(String value) {
		activityTitle = value;
	}

	public void setComment(String value) {
		comment = value;
	}

	public void setStartDateLocal(String value) {
		startDateLocal = value;
	}

	public void setAvgSpeed(Float value) {
		avgSpeed = value;
	}

	public void setMaxPressure(Integer value) {
		maxPressure = value;
	}

	public void setGpsLogPath(String path) {
		gpsLogPath = path;
	}

	public void setSnsLogPath(String path) {
		snsLogPath = path;
	}

	public void setWeatherIconId(int value) {
		weatherIconId = value;
	}

	public void setTotalPlusElevation(Float value) {
		totalPlusElevation = value;
	}

	public void setMaxTemperature(Float value) {
		maxTemperature = value;
	}

	public void setMinAltitude(Float value) {
		minAltitude = value;
	}

	public void setMaxSpeed(Float value) {
		maxSpeed = value;
	}

	public void setMinTemperature(Float value) {
		minTemperature = value;
	}

	public void setTotalDistance(Float value) {
		totalDistance = value;
	}

	public void setMinPressure(Integer value) {
		minPressure = value;
	}

	public void setMaxAltitude(Float value) {
		maxAltitude = value;
	}

	public void setAvgAltitude(Float value) {
		avgAltitude = value;
	}

	/**
	 * Writes the same field that the id constructor and setId fill, so calling this after loading
	 * a row replaces the value getId returns.
	 */
	public void setActivityType(int type) {
		activityType = type;
	}

	public void setLastSearchPath(String value) {
		lastSearchPath = value;
	}

	public void setIndexImagePath(String value) {
		indexImagePath = value;
	}

	/**
	 * Separate from activityTitle: getTitle and setTitle use only this field, while
	 * getActivityTitle and getTimeDifference share activityTitle.
	 */
	protected String title = null;

	public ActivityInfo() {
	}

	public ActivityInfo(int id) {
		super(id);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		title = value;
	}

	/**
	 * The writers (GpsTrackRecorder, GpsLogListFragment) keep the time offsets in activityTitle
	 * and the two end times in gpsLogPath and snsLogPath; these accessors name those fields for
	 * the activity_table columns.
	 */
	public String getTimeDifference() {
		return activityTitle;
	}

	public void setTimeDifference(String value) {
		activityTitle = value;
	}

	public String getStartDateLocalTime() {
		return startDateLocal;
	}

	public void setStartDateLocalTime(String value) {
		startDateLocal = value;
	}

	/**
	 * gpsLogPath also backs getGpsLog and getGpsLogPath, so setGpsLogPath and setEndDateLocalTime
	 * overwrite each other.
	 */
	public String getEndDateLocalTime() {
		return gpsLogPath;
	}

	public void setEndDateLocalTime(String value) {
		gpsLogPath = value;
	}

	public String getGpsLogPath() {
		return gpsLogPath;
	}

	/**
	 * Overrides the base accessors, so ActivityBase's endDateTime field is unused here and end
	 * date time shares snsLogPath with setSnsLogPath. Example: after setSnsLogPath("a"),
	 * getEndDateTime() returns "a".
	 */
	@Override
	public String getEndDateTime() {
		return snsLogPath;
	}

	@Override
	public void setEndDateTime(String value) {
		snsLogPath = value;
	}

	/**
	 * lastSearchPath backs both getLastSearchPath and getLastSearchDate.
	 */
	public String getLastSearchDate() {
		return lastSearchPath;
	}

	public void setLastSearchDate(String value) {
		lastSearchPath = value;
	}

	public void setAvgClimb(Float value) {
		maxTemperature = value;
	}

}
