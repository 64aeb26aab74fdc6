/*
 * An activity list row: icon, weather, title, comment, local start and end texts, elapsed time
 * text and min/avg/max statistics, on top of ActivityBase's id, log paths, date strings and
 * distance. isDifferentFrom and hasDifferentIconOrEnd compare two records on a few fields only.
 * They treat two nulls as equal and a single null as a change.
 */
package activity;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.Date;

public class ActivityRecord extends ActivityBase {

	/**
	 * Icon and weather defaults, 0x21 and 1, match the activity_table column defaults.
	 */
	protected int activityIconId = 0x21;
	protected String activityTitle = null;
	protected String startDateLocal = null;
	protected int weatherIconId = 1;
	protected String comment = null;
	protected Float minTemperature = null;
	protected Float maxTemperature = null;
	protected Float avgTemperature = null;
	protected Integer minPressure = null;
	protected Integer maxPressure = null;
	protected Integer avgPressure = null;
	protected Float minSpeed = null;
	protected Float avgSpeed = null;
	protected Float maxSpeed = null;
	protected Float avgVerticalSpeed = null;
	protected Float maxVerticalSpeed = null;
	protected Float totalPlusElevation = null;
	protected Float totalMinusElevation = null;
	protected Float minAltitude = null;
	protected Float maxAltitude = null;
	protected Float avgAltitude = null;

	public ActivityRecord(int activityType) {
		super(activityType);
	}

	/**
	 * Checks icon and end date first, then weather icon, then comment, and stops at the first
	 * difference. For comments, both null gives false, exactly one null gives true, and otherwise
	 * String.equals decides. Example: equal icons, end dates and weather, with comments "run" and
	 * null, returns true. Statistics, title and log paths are not compared.
	 */
	public boolean isDifferentFrom(ActivityRecord other) {
		if (hasDifferentIconOrEnd(other)) {
			return true;
		}
		// if we reached here, our icon is the same
		if (getWeatherIconId() != other.getWeatherIconId()) {
			return true;
		} else if (getComment() == null && other.getComment() == null) {
			return false;
		} else if (getComment() == null || other.getComment() == null) {
			return true;
		} else {
			return !getComment().equals(other.getComment());
		}
	}

	/**
	 * The end date is ActivityBase's endDateTime. Matching icons with both end dates null count as
	 * unchanged. Example: icons 0x21 and 0x22 return true without looking at dates.
	 */
	public boolean hasDifferentIconOrEnd(ActivityRecord other) {
		if (getActivityIconId() != other.getActivityIconId()) {
			return true;
		} else if (getEndDateTime() == null && other.getEndDateTime() == null) {
			return false;
		} else if (getEndDateTime() == null || other.getEndDateTime() == null) {
			return true;
		} else {
			return !getEndDateTime().equals(other.getEndDateTime());
		}
	}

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

	/**
	 * Parses startDateLocal through TrackUtils.parseTimestamp; getStartDateLocal gives the raw
	 * text.
	 */
	public Date getStartDateLocalDate() {
		return TrackUtils.parseTimestamp(startDateLocal);
	}

	public Float getAvgSpeed() {
		return avgSpeed;
	}

	public Integer getMaxPressure() {
		return maxPressure;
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

	public Integer getMinPressure() {
		return minPressure;
	}

	public Float getMinTemperature() {
		return minTemperature;
	}

	public Float getMinSpeed() {
		return minSpeed;
	}

	public Float getMaxAltitude() {
		return maxAltitude;
	}

	public Float getAvgAltitude() {
		return avgAltitude;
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

	public void setMinPressure(Integer value) {
		minPressure = value;
	}

	public void setMinTemperature(Float value) {
		minTemperature = value;
	}

	public void setMinSpeed(Float value) {
		minSpeed = value;
	}

	public void setMaxAltitude(Float value) {
		maxAltitude = value;
	}

	public void setAvgAltitude(Float value) {
		avgAltitude = value;
	}

	/**
	 * Both are plain text, set only through setEndDateLocalTime and setElapsedTime; nothing here
	 * derives them from the start date.
	 */
	protected String endDateLocal = null;
	protected String elapsedTime = null;

	/**
	 * Title reads and writes activityTitle, so setTitle and setActivityTitle replace each other.
	 */
	public String getTitle() {
		return activityTitle;
	}

	public void setTitle(String value) {
		activityTitle = value;
	}

	public String getStartDateLocal() {
		return startDateLocal;
	}

	/**
	 * Writes the same field as setStartDateLocal; the last call wins.
	 */
	public void setStartDateLocalTime(String value) {
		startDateLocal = value;
	}

	public String getEndDateLocal() {
		return endDateLocal;
	}

	public void setEndDateLocalTime(String value) {
		endDateLocal = value;
	}

	/**
	 * "H:mm:ss"-style text from TrackUtils.formatElapsedTime, or "--:--:--".
	 */
	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String value) {
		elapsedTime = value;
	}
}
