/*
 * Holds one photo or movie attached to an activity: its location string, a type code and optional
 * latitude, longitude, altitude, azimuth, pressure, shooting time and movie length, matching the
 * columns of activity_image_table. Fields are filled one by one through setters after construction
 * and read back through getters. equals and hashCode compare images by value. resolveFilePath
 * turns the stored string into a file path when it is needed.
 */
package activity;

import android.content.Context;
import android.net.Uri;

import app.util.MediaStoreFile;

import com.caldaro.oishare.track.loglist.TrackUtils;

import java.util.Date;

public class ActivityImage {

	protected String fileName = null;
	/**
	 * Default type when the one-argument constructor is used; the other two constructors replace
	 * it.
	 */
	protected int type = 1;
	protected Float altitude = null;
	protected Float azimuth = null;
	protected Float latitude = null;
	protected Integer pressure = null;
	protected Float longitude = null;
	protected String shootingDateTime = null;
	protected Integer movieLength = null;

	public ActivityImage(String fileName) {
		this.fileName = fileName;
	}

	public ActivityImage(String fileName, int type) {
		this.fileName = fileName;
		this.type = type;
	}

	/**
	 * Stores the URI's string form, so a content URI later takes the MediaStoreFile branch of
	 * resolveFilePath.
	 */
	public ActivityImage(Uri fileUri, int type) {
		fileName = fileUri.toString();
		this.type = type;
	}

	public Float getAltitude() {
		return altitude;
	}

	public Float getAzimuth() {
		return azimuth;
	}

	public Float getLatitude() {
		return latitude;
	}

	public Float getLongitude() {
		return longitude;
	}

	public Integer getMovieLengthValue() {
		return movieLength;
	}

	public Integer getPressure() {
		return pressure;
	}

	/**
	 * Image URI as a string.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Image URI as a string.
	 */
	public String getFileUriString() {
		return fileName;
	}

	public String resolveFilePath(Context context) {
		String filePath;
		if (fileName.startsWith("content://")) {
			filePath = MediaStoreFile.getPathFromUri(context, Uri.parse(fileName));
		} else {
			filePath = fileName;
		}
		return filePath;
	}

	public Date getShootingDate() {
		return TrackUtils.parseTimestamp(shootingDateTime);
	}

	public String getShootingDateTimeText() {
		return shootingDateTime;
	}

	public int getType() {
		return type;
	}

	public void setAltitude(Float value) {
		altitude = value;
	}

	public void setAzimuth(Float value) {
		azimuth = value;
	}

	public void setMovieLength(Integer value) {
		movieLength = value;
	}

	public void setPressure(Integer pressure) {
		this.pressure = pressure;
	}

	public void setLatitude(Float value) {
		latitude = value;
	}

	public void setLongitude(Float value) {
		longitude = value;
	}

	public void setShootingDateTime(String dateText) {
		shootingDateTime = dateText;
	}

	public void setType(int value) {
		type = value;
	}

	/**
	 * Mixes the same nine fields that equals compares, in the same order, with null counting as 0,
	 * so equal images hash alike. Every field has a setter, so an image changed after being put in
	 * a HashSet or used as a HashMap key is no longer found there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((latitude == null) ? 0 : latitude.hashCode());
		result = prime * result + ((longitude == null) ? 0 : longitude.hashCode());
		result = prime * result + ((fileName == null) ? 0 : fileName.hashCode());
		result = prime * result + ((altitude == null) ? 0 : altitude.hashCode());
		result = prime * result + ((azimuth == null) ? 0 : azimuth.hashCode());
		result = prime * result + ((movieLength == null) ? 0 : movieLength.hashCode());
		result = prime * result + ((pressure == null) ? 0 : pressure.hashCode());
		result = prime * result + ((shootingDateTime == null) ? 0 : shootingDateTime.hashCode());
		result = prime * result + type;
		return result;
	}

	/**
	 * Using getClass rather than instanceof means a subclass instance never equals a plain
	 * ActivityImage. Float and Integer fields compare with their own equals, so two Float NaN
	 * values match while 0.0f and -0.0f do not. A null field matches only another null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ActivityImage other = (ActivityImage) obj;
		if (latitude == null) {
			if (other.latitude != null) {
				return false;
			}
		} else if (!latitude.equals(other.latitude)) {
			return false;
		}
		if (longitude == null) {
			if (other.longitude != null) {
				return false;
			}
		} else if (!longitude.equals(other.longitude)) {
			return false;
		}
		if (fileName == null) {
			if (other.fileName != null) {
				return false;
			}
		} else if (!fileName.equals(other.fileName)) {
			return false;
		}
		if (altitude == null) {
			if (other.altitude != null) {
				return false;
			}
		} else if (!altitude.equals(other.altitude)) {
			return false;
		}
		if (azimuth == null) {
			if (other.azimuth != null) {
				return false;
			}
		} else if (!azimuth.equals(other.azimuth)) {
			return false;
		}
		if (movieLength == null) {
			if (other.movieLength != null) {
				return false;
			}
		} else if (!movieLength.equals(other.movieLength)) {
			return false;
		}
		if (pressure == null) {
			if (other.pressure != null) {
				return false;
			}
		} else if (!pressure.equals(other.pressure)) {
			return false;
		}
		if (shootingDateTime == null) {
			if (other.shootingDateTime != null) {
				return false;
			}
		} else if (!shootingDateTime.equals(other.shootingDateTime)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	public Integer getMovieLength() {
		return movieLength;
	}

}
