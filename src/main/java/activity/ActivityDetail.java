package activity;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.ArrayList;
import java.util.Date;

/**
 * images is a raw list that holds ActivityImage. getImage casts on read, so any other element type
 * fails there with ClassCastException.
 */
public class ActivityDetail extends ActivityBase {

	protected String pathParts = null;
	protected String startDateString = null;
	protected String endDateString = null;
	protected String comment = null;
	protected int rating = 0;
	protected ArrayList images = new ArrayList();
	
	public ActivityDetail(int activityType) {
		super(activityType);
	}

	/**
	 * @return the first part of the path, or null if it isn't broken into at least two slash-separated parts
	 */
	public String getFirstPathPart() {
		// split drops trailing empty strings. For example, "a/" gives ["a"] and returns null,
		// "a/b/c" gives "a", and "/b" gives ["", "b"] and returns "".
		if (pathParts == null) {
			return null;
		} else {
			String[] parts = pathParts.split("/");
			if (2 <= parts.length) {
				// if there is more than one path part separated by slash
				return parts[0];
			} else {
				return null;
			}
		}
	}

	public int getRating() {
		return rating;
	}

	public Date getStartDateValue() {
		return TrackUtils.parseTimestamp(startDateString);
	}

	public String getStartDateString() {
		return startDateString;
	}

	/**
	 * @return the second part of the path, or null if it doesn't exist
	 */
	public String getSecondPathPart() {
		if (pathParts == null) {
			return null;
		} else {
			String[] parts = pathParts.split("/");
			// Uses the same split rule as getFirstPathPart; "a/b/c" gives "b", and any third or
			// later part is ignored.
			if (2 <= parts.length) {
				// if there is more than one path part separated by slash
				return parts[1];
			} else {
				return null;
			}
		}
	}

	/**
	 * Throws IndexOutOfBoundsException unless 0 <= index < getImageCount().
	 */
	public ActivityImage getImage(int index) {
		return (ActivityImage)images.get(index);
	}

	public int getImageCount() {
		return images.size();
	}

	public String getComment() {
		return comment;
	}

	public Date getEndDateValue() {
		return TrackUtils.parseTimestamp(endDateString);
	}

	public String getEndDateString() {
		return endDateString;
	}

	public void setRating(int value) {
		rating = value;
	}

	public void setStartDateString(String value) {
		startDateString = value;
	}

	public void setComment(String value) {
		comment = value;
	}

	public void setEndDateString(String value) {
		endDateString = value;
	}

	/**
	 * Updates only endDateString; the inherited endDateTime is left unchanged.
	 */
	public void setEndDate(Date date) {
		endDateString = TrackUtils.formatTimestamp(date);
	}

	public void setPathParts(String pathParts) {
		this.pathParts = pathParts;
	}

	public void addImage(ActivityImage image) {
		images.add(image);
	}

	/**
	 * Appends to the current images; call clearImages first to replace them.
	 */
	public void addAllImages(ArrayList list) {
		images.addAll(list);
	}

	public void clearImages() {
		images.clear();
	}

	/*
	 * Names used by ActivityDatabaseAdapter for the activity_table columns. The readers of this
	 * class take the title from getEndDateTime, the start from getStartDate, the end from
	 * getStartDateValue, the last search date from the end date string, the time differences
	 * from the path parts, the index image from the comment and the log view type from the
	 * rating.
	 */
	public void setTitle(String value) {
		endDateTime = value;
	}

	public void setTimeDifference(String value) {
		pathParts = value;
	}

	public void setStartDateLocalTime(String value) {
		startDateTime = value;
	}

	public void setEndDateLocalTime(String value) {
		startDateString = value;
	}

	public String getLastSearchDate() {
		return endDateString;
	}

	public void setLastSearchDate(String value) {
		endDateString = value;
	}

	public String getIndexImagePath() {
		return comment;
	}

	public void setIndexImagePath(String value) {
		comment = value;
	}

	public Integer getDefaultLogviewType() {
		return rating;
	}

	public void setDefaultLogviewType(Integer value) {
		rating = value;
	}

	/**
	 * The map view needs a GPS log; without one the chart is the default view.
	 */
	public boolean hasLogviewType() {
		return hasGpsLogFilePath();
	}

}
