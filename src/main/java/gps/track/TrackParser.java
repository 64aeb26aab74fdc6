/*
 * Reads NMEA text logs and turns them into track summaries or timed positions. parseFile and
 * parseText both feed parseLines, which walks the lines once. It keeps the previous fix's time and
 * position to sum distance and top speed, tracks GGA altitudes for height and climb, and reads the
 * offsets from a slash-separated header before filling a GpsLogParseResult. readLines loads and
 * trims file lines for parseFile and parseTimedPoints, whose ordered time-to-position map suits
 * findPositionAt.
 */
package gps.track;

import android.location.Location;

import app.util.Utilities;

import com.google.android.gms.maps.model.LatLng;

import nmea.NmeaCoordinates;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public abstract class TrackParser {

    /**
     * Distance in meters comes from the first slot that Location.distanceBetween fills; the other
     * two slots hold bearings and are dropped.
     */
    public static float distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        float[] results = new float[3];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }

    /**
     * Expects entries in ascending time order. A date in a pair's range [key i, key i+1) gets the
     * position at i, so with keys 10:00, 10:05 and 10:10, a 10:07 date gets the 10:05 position.
     * Dates before the first key get the first position, and dates at or after the last key get
     * the last. An empty list or a null argument gives null.
     */
    public static LatLng findPositionAt(Date date, List<Map.Entry<Date, LatLng>> entryList) {
        if (date != null && entryList != null) {
            LatLng latLng = null;
            if (0 < entryList.size()) {
                latLng = (date.compareTo(entryList.get(entryList.size() - 1).getKey()) >= 0 ? entryList.get(entryList.size() - 1) : entryList.get(0)).getValue();
            }
            for (int i = 0; i < entryList.size() - 1; i++) {
                Date key = entryList.get(i).getKey();
                Date key2 = entryList.get(i + 1).getKey();
                if (key.getTime() <= date.getTime() && date.before(key2)) {
                    return entryList.get(i).getValue();
                }
            }
            return latLng;
        }
        return null;
    }

    public static GpsLogParseResult parseText(String text, Long shiftMillis) {
        return parseLines(text.replaceAll("\r", "").split("\n"), shiftMillis);
    }

    /**
     * shiftMillis is a millisecond shift added to every fix time; null means no shift.
     */
    public static GpsLogParseResult parseLines(String[] lines, Long shiftMillis) {
        String format;
        if (shiftMillis == null) {
            shiftMillis = 0L;
        }
        Date prevFixTime = null;
        LatLng prevPosition = null;
        LatLng lastPosition = null;
        float distance = 0.0f;
        float maxSpeed = 0.0f;
        Date lastFixTime = null;
        Date startTime = null;
        String startOffset = "00000";
        String endOffset = startOffset;
        Float maxAltitude = null;
        Float lastAltitude = null;
        float climb = 0.0f;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null && !line.isEmpty()) {
                // The -1 limit keeps trailing empty fields, so field counts stay as written.
                String[] split = line.split(",", -1);
                // Only RMC sentences with status A count as fixes; those with fewer than ten
                // fields are passed over with no effect.
                if (split[0].equals("$GPRMC") && 3 <= split.length && split[2].equals("A")) {
                    if (10 <= split.length) {
                        String dateField = split[9];
                        // The date field is ddmmyy and the time field is hhmmss with an optional
                        // fraction. They are rearranged as 20yymmdd followed by hhmmss, with the
                        // fraction dropped, to match the yyyyMMddHHmmss pattern of parseDate.
                        Date fixTime = parseDate("20" + dateField.substring(4) + dateField.substring(2, 4) + dateField.substring(0, 2) + split[1].split("\\.")[0]);
                        fixTime.setTime(fixTime.getTime() + shiftMillis.longValue());
                        // The first fix sets the start time and seeds lastFixTime, so the first
                        // speed step is measured from it.
                        if (prevFixTime == null && lastFixTime == null) {
                            startTime = fixTime;
                            lastFixTime = startTime;
                        }
                        float parseLatitude = NmeaCoordinates.parseLatitude(split[3], split[4]);
                        float parseLongitude = NmeaCoordinates.parseLongitude(split[5], split[6]);
                        LatLng position = new LatLng(parseLatitude, parseLongitude);
                        // Seeding lastPosition with the first position makes the first fix add no
                        // distance.
                        if (prevPosition == null && lastPosition == null) {
                            lastPosition = position;
                        }
                        if (!lastPosition.equals(position)) {
                            float distanceMeters = distanceMeters(lastPosition.latitude, lastPosition.longitude, position.latitude, position.longitude);
                            // Counts whole seconds since the previous fix, so fixes under one
                            // second apart add distance but cannot raise maxSpeed; 30 meters over
                            // 2 seconds gives 15 m/s.
                            long time = (fixTime.getTime() - lastFixTime.getTime()) / 1000;
                            if (0 < time) {
                                maxSpeed = Math.max(maxSpeed, distanceMeters / ((float) time));
                            }
                            distance += distanceMeters;
                        }
                        prevPosition = lastPosition;
                        lastPosition = position;
                        prevFixTime = lastFixTime;
                        lastFixTime = fixTime;
                    }
                } else if (split[0].equals("$GPGGA") && 10 <= split.length && !split[6].equals("0") && !split[9].isEmpty()) {
                    // The altitude in meters of each GGA fix gives the highest altitude and the
                    // climb and descent added up.
                    float altitude = Float.parseFloat(split[9]);
                    if (maxAltitude == null || maxAltitude < altitude) {
                        maxAltitude = altitude;
                    }
                    // Rises and falls both add, so altitudes 100, 110 and 105 give a climb of 15.
                    if (lastAltitude != null) {
                        climb += Math.abs(altitude - lastAltitude);
                    }
                    lastAltitude = altitude;
                } else {
                    String[] headerFields = line.split("/");
                    // A header line carries the start offset in slash field 1 and the end offset
                    // in field 2, each read later as a sign followed by hhmm.
                    if (headerFields[0].equals("@Olympus") || headerFields[0].equals("@OM Digital Solutions") || (3 <= headerFields.length && headerFields[0].startsWith("@"))) {
                        startOffset = headerFields[1];
                        endOffset = headerFields[2];
                        // A start offset shorter than five characters resets both offsets to
                        // +0000.
                        if (startOffset == null || 5 > startOffset.length()) {
                            format = "+0000";
                            endOffset = "+0000";
                            startOffset = format;
                        }
                        if (startOffset.startsWith("+")) {
                            int length = startOffset.length();
                            int offsetValue = Integer.parseInt(startOffset.substring(1, length));
                            // A plus value above 24000 is folded to 24000 minus the value and
                            // written with its own sign and four digits, replacing both offsets;
                            // +24100 becomes -0100.
                            if (24000 < offsetValue) {
                                int foldedOffset = 24000 - offsetValue;
                                format = String.format(Locale.US, "%04d", Integer.valueOf(Math.abs(foldedOffset)));
                                StringBuilder sb = new StringBuilder();
                                sb.append(foldedOffset < 0 ? "-" : "+");
                                sb.append(format);
                                startOffset = sb.toString();
                                endOffset = startOffset;
                            }
                        }
                    }
                }
            }
        }
        GpsLogParseResult gpsLogParseResult = new GpsLogParseResult();
        gpsLogParseResult.startTime = startTime;
        gpsLogParseResult.endTime = lastFixTime;
        // Without any valid RMC fix, the times stay null and the offsets and altitude are not
        // copied.
        if (startTime == null || lastFixTime == null) {
            return gpsLogParseResult.withCallerFields();
        }
        // Each offset is applied to its own end, so +0900/+0900 adds nine hours to both the start
        // and end times.
        gpsLogParseResult.timeZone = startOffset + "/" + endOffset;
        int startOffsetMillis = parseUtcOffset(startOffset);
        int endOffsetMillis = parseUtcOffset(endOffset);
        gpsLogParseResult.startTimeAdjusted = new Date(gpsLogParseResult.startTime.getTime() + startOffsetMillis);
        gpsLogParseResult.endTimeAdjusted = new Date(gpsLogParseResult.endTime.getTime() + endOffsetMillis);
        gpsLogParseResult.distance = distance;
        gpsLogParseResult.maxSpeed = maxSpeed;
        if (maxAltitude != null) {
            gpsLogParseResult.maxAltitude = maxAltitude;
        }
        // Both averages divide by whole seconds from the first to the last fix; a span under one
        // second leaves them at 0.
        long time2 = (lastFixTime.getTime() - startTime.getTime()) / 1000;
        if (0 < time2) {
            gpsLogParseResult.averageSpeed = distance / ((float) time2);
            gpsLogParseResult.avgVerticalSpeed = climb / ((float) time2);
        }
        return gpsLogParseResult.withCallerFields();
    }

    public static GpsLogParseResult parseFile(String path, Long shiftMillis) {
        String[] readLines = readLines(path);
        if (readLines == null) {
            return null;
        }
        return parseLines(readLines, shiftMillis);
    }

    /**
     * Each line is trimmed. Returns null for an empty path, a file that cannot be opened, or a
     * file with no lines.
     */
    public static String[] readLines(String path) {
        if (Utilities.isEmpty(path)) {
            return null;
        }
        ArrayList lines = new ArrayList();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(path));
            while (scanner.hasNextLine()) {
                lines.add(scanner.nextLine().trim());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (scanner != null) {
            scanner.close();
        }
        if (lines.isEmpty()) {
            return null;
        }
        return (String[]) lines.toArray(new String[0]);
    }

    /**
     * Unlike parseLines, each point's time comes from a GGA sentence directly before its RMC line
     * when there is one, and from the RMC time otherwise; the date always comes from RMC field 9.
     */
    public static LinkedHashMap<Date, LatLng> parseTimedPoints(String path, Long shiftMillis) {
        long shift;
        String[] readLines = readLines(path);
        if (readLines == null) {
            return null;
        }
        if (shiftMillis == null) {
            shift = 0;
        } else {
            shift = shiftMillis.longValue();
        }
        LinkedHashMap<Date, LatLng> points = new LinkedHashMap<>();
        // The pattern expects the time with a fractional part, as hhmmss.SS, and parses in the
        // default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SS", Locale.getDefault());
        try {
            String ggaTime = "";
            for (int i = 0; i < readLines.length; i++) {
                // A plain split drops trailing empty fields, so the ten-field check counts only up
                // to the last non-empty field.
                String[] split = readLines[i].split(",");
                if (split[0].equals("$GPGGA")) {
                    ggaTime = split[1];
                } else {
                    if (split[0].equals("$GPRMC") && 10 <= split.length && split[2].equals("A")) {
                        float parseLatitude = NmeaCoordinates.parseLatitude(split[3], split[4]);
                        float parseLongitude = NmeaCoordinates.parseLongitude(split[5], split[6]);
                        LatLng latLng = new LatLng(parseLatitude, parseLongitude);
                        if (ggaTime.isEmpty()) {
                            ggaTime = split[1];
                        }
                        // A ParseException here ends the whole loop, and the points gathered so
                        // far are returned.
                        Date fixTime = simpleDateFormat.parse("20" + split[9].substring(4, 6) + split[9].substring(2, 4) + split[9].substring(0, 2) + ggaTime);
                        fixTime.setTime(fixTime.getTime() + shift);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(fixTime);
                        // If the same time is already in the map, its position is replaced but the
                        // entry keeps its first place in the order.
                        points.put(calendar.getTime(), latLng);
                    }
                    // Clearing after every non-GGA line means a GGA time is used only by an RMC
                    // line that directly follows it.
                    ggaTime = "";
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return points;
    }

    /**
     * Reads a sign followed by hhmm, so -0530 gives -(5 h + 30 min) = -19,800,000 ms; any other
     * first character gives 0.
     */
    public static int parseUtcOffset(String offset) {
        long millis;
        int hours = Integer.parseInt(offset.substring(1, 3));
        int minutes = Integer.parseInt(offset.substring(3, 5));
        if (offset.substring(0, 1).equals("+")) {
            millis = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes);
        } else if (offset.substring(0, 1).equals("-")) {
            millis = (TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes)) * -1;
        } else {
            millis = 0;
        }
        return (int) millis;
    }

    /**
     * Parses yyyyMMddHHmmss in the default time zone; returns null for null or unparseable text.
     */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return simpleDateFormat.parse(text);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static class GpsLogParseResult {
        public float averageSpeed = 0.0f;
        public Date endTime = null;
        public Date endTimeAdjusted = null;
        public float distance = 0.0f;
        public float maxSpeed = 0.0f;
        public Date startTime = null;
        public Date startTimeAdjusted = null;
        public String timeZone = null;

        /*
         * The names the track writers read (GpsTrackRecorder, GpsLogListFragment), filled from
         * the values above by withCallerFields: the offset-adjusted times are the "local" ones, the
         * raw (UTC) ones the "date time" ones, the offsets text the title, averageSpeed the
         * average speed. maxAltitude (meters) and avgVerticalSpeed (climb and descent over the
         * whole span, m/s) come from the GGA altitudes and stay 0 when the log has none.
         */
        public String offsets = null;
        public String title = null;
        public Date startDateLocal = null;
        public Date startDateTime = null;
        public Date endDateLocal = null;
        public Date endDateTime = null;
        public float avgSpeed = 0.0f;
        public float maxAltitude = 0.0f;
        public float avgVerticalSpeed = 0.0f;

        /**
         * Copies the values rather than linking them, so it must run after every source value is
         * final; parseLines calls it on both of its return paths.
         */
        GpsLogParseResult withCallerFields() {
            offsets = timeZone;
            title = timeZone;
            startDateLocal = startTimeAdjusted;
            startDateTime = startTime;
            endDateLocal = endTimeAdjusted;
            endDateTime = endTime;
            avgSpeed = averageSpeed;
            return this;
        }
    }
}
