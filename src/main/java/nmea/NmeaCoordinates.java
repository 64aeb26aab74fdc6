package nmea;

/**
 * Converts the latitude and longitude fields of an NMEA sentence ($GPRMC, $GPGGA) to decimal
 * degrees. NMEA writes latitude as ddmm.mmmm and longitude as dddmm.mmmm, followed by a
 * hemisphere field (N/S, E/W); south and west give negative degrees.
 */
public class NmeaCoordinates {

	private NmeaCoordinates() {
	}

	public static float parseLatitude(String value, String hemisphere) {
		return parse(value, 2, "S".equalsIgnoreCase(hemisphere));
	}

	public static float parseLongitude(String value, String hemisphere) {
		return parse(value, 3, "W".equalsIgnoreCase(hemisphere));
	}

	/**
	 * @param degreeDigits digits of whole degrees before the minutes
	 * @return 0 for an empty field; NumberFormatException for text that is not a number
	 */
	private static float parse(String value, int degreeDigits, boolean negative) {
		if (value == null || value.isEmpty()) {
			return 0.0f;
		}
		double degrees = Double.parseDouble(value.substring(0, degreeDigits));
		double minutes = Double.parseDouble(value.substring(degreeDigits));
		double result = degrees + minutes / 60.0;
		return (float) (negative ? -result : result);
	}
}
