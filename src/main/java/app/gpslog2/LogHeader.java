package app.gpslog2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LogHeader {
  /**
   * Offset of the default time zone at the current instant, such as "+0900", so it follows
   * daylight saving.
   */
  public static String timezoneOffset() {
    return new SimpleDateFormat("Z", Locale.getDefault()).format(new Date());
  }

  public static String buildHeader() {
    String offset = timezoneOffset();
    // The same offset fills both fields; the line ends in CRLF like the log records.
    return String.format("%s/%s/%s\r\n", "@Example Imaging Corp", offset, offset);
  }

  /**
   * The time zone offset when recording ends, written by GpsTrackRecorder over the second offset
   * of the header (byte 28: the 21-character maker field, "/", the start offset, "/"), so the
   * header reads start offset / end offset.
   */
  public static String buildEndTime() {
    return timezoneOffset();
  }
}
