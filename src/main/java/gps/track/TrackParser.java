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
     * Slot 0 of the result array is the distance in meters.
     */
    public static float distanceMeters(double d, double d2, double d3, double d4) {
        float[] fArr = new float[3];
        Location.distanceBetween(d, d2, d3, d4, fArr);
        return fArr[0];
    }

    /**
     * entryList must be sorted by ascending date. The result is the entry whose span [key i, key
     * i+1) contains date. A date before the first key gives the first value, and a date at or
     * after the last key gives the last. A null argument or an empty list gives null.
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

    public static GpsLogParseResult parseText(String str, Long l) {
        // Removes carriage returns so CRLF and LF text split into the same lines.
        return parseLines(str.replaceAll("\r", "").split("\n"), l);
    }

    /**
     * l is a millisecond shift added to every fix time; null means no shift.
     */
    public static GpsLogParseResult parseLines(String[] strArr, Long l) {
        String format;
        if (l == null) {
            l = 0L;
        }
        Date date = null;
        LatLng latLng = null;
        LatLng latLng2 = null;
        float f = 0.0f;
        float f2 = 0.0f;
        Date date2 = null;
        Date date3 = null;
        String str = "00000";
        String str2 = str;
        Float maxAltitude = null;
        Float lastAltitude = null;
        float climb = 0.0f;
        for (int i = 0; i < strArr.length; i++) {
            String str3 = strArr[i];
            if (str3 != null && !str3.isEmpty()) {
                // The -1 limit keeps trailing empty fields, so field positions stay fixed.
                String[] split = str3.split(",", -1);
                if (split[0].equals("$GPRMC") && 3 <= split.length && split[2].equals("A")) {
                    if (10 <= split.length) {
                        String str4 = split[9];
                        // The date field ddmmyy and the time hhmmss.ss become "20yymmddhhmmss",
                        // and the fractional seconds are dropped.
                        Date parseDate = parseDate("20" + str4.substring(4) + str4.substring(2, 4) + str4.substring(0, 2) + split[1].split("\\.")[0]);
                        parseDate.setTime(parseDate.getTime() + l.longValue());
                        // Both are null only before the first valid fix, so that fix becomes the
                        // start time.
                        if (date == null && date2 == null) {
                            date3 = parseDate;
                            date2 = date3;
                        }
                        float parseLatitude = NmeaCoordinates.parseLatitude(split[3], split[4]);
                        float parseLongitude = NmeaCoordinates.parseLongitude(split[5], split[6]);
                        LatLng latLng3 = new LatLng(parseLatitude, parseLongitude);
                        if (latLng == null && latLng2 == null) {
                            latLng2 = latLng3;
                        }
                        // Repeated identical positions add no distance and give no speed sample.
                        if (!latLng2.equals(latLng3)) {
                            float distanceMeters = distanceMeters(latLng2.latitude, latLng2.longitude, latLng3.latitude, latLng3.longitude);
                            // Whole seconds since the previous fix, giving speed in m/s; for
                            // example, 50 m over 5 s is 10. Intervals of zero or less are skipped
                            // to avoid dividing by zero.
                            long time = (parseDate.getTime() - date2.getTime()) / 1000;
                            if (0 < time) {
                                f2 = Math.max(f2, distanceMeters / ((float) time));
                            }
                            f += distanceMeters;
                        }
                        latLng = latLng2;
                        latLng2 = latLng3;
                        date = date2;
                        date2 = parseDate;
                    }
                } else if (split[0].equals("$GPGGA") && 10 <= split.length && !split[6].equals("0") && !split[9].isEmpty()) {
                    // The altitude in meters of each GGA fix gives the highest altitude and the
                    // climb and descent added up.
                    float altitude = Float.parseFloat(split[9]);
                    if (maxAltitude == null || maxAltitude < altitude) {
                        maxAltitude = altitude;
                    }
                    if (lastAltitude != null) {
                        climb += Math.abs(altitude - lastAltitude);
                    }
                    lastAltitude = altitude;
                } else {
                    String[] split2 = str3.split("/");
                    // Header lines starting with "@" carry two offset fields. The first is used
                    // for the start time and the second for the end time.
                    if (split2[0].equals("@Olympus") || split2[0].equals("@OM Digital Solutions") || (3 <= split2.length && split2[0].startsWith("@"))) {
                        str = split2[1];
                        str2 = split2[2];
                        // A first field shorter than 5 characters resets both offsets to "+0000".
                        if (str == null || 5 > str.length()) {
                            format = "+0000";
                            str2 = "+0000";
                            str = format;
                        }
                        if (str.startsWith("+")) {
                            int length = str.length();
                            int parseInt = Integer.parseInt(str.substring(1, length));
                            // Positive values above 24000 are folded to 24000 minus the value, and
                            // that result is applied to both offsets. For example, "+24900" gives
                            // -900, which becomes "-0900".
                            if (24000 < parseInt) {
                                int i2 = 24000 - parseInt;
                                format = String.format(Locale.US, "%04d", Integer.valueOf(Math.abs(i2)));
                                StringBuilder sb = new StringBuilder();
                                sb.append(i2 < 0 ? "-" : "+");
                                sb.append(format);
                                str = sb.toString();
                                str2 = str;
                            }
                        }
                    }
                }
            }
        }
        GpsLogParseResult gpsLogParseResult = new GpsLogParseResult();
        gpsLogParseResult.startTime = date3;
        gpsLogParseResult.endTime = date2;
        // With no valid fix, every other field keeps its default and timeZone stays null.
        if (date3 == null || date2 == null) {
            return gpsLogParseResult.withCallerFields();
        }
        gpsLogParseResult.timeZone = str + "/" + str2;
        int parseUtcOffset = parseUtcOffset(str);
        int parseUtcOffset2 = parseUtcOffset(str2);
        gpsLogParseResult.startTimeAdjusted = new Date(gpsLogParseResult.startTime.getTime() + parseUtcOffset);
        gpsLogParseResult.endTimeAdjusted = new Date(gpsLogParseResult.endTime.getTime() + parseUtcOffset2);
        gpsLogParseResult.distance = f;
        gpsLogParseResult.maxSpeed = f2;
        if (maxAltitude != null) {
            gpsLogParseResult.maxAltitude = maxAltitude;
        }
        // Average speed is total distance divided by the whole-second span from the first fix to
        // the last. It stays 0 when there is only one fix.
        long time2 = (date2.getTime() - date3.getTime()) / 1000;
        if (0 < time2) {
            gpsLogParseResult.averageSpeed = f / ((float) time2);
            gpsLogParseResult.avgVerticalSpeed = climb / ((float) time2);
        }
        return gpsLogParseResult.withCallerFields();
    }

    public static GpsLogParseResult parseFile(String str, Long l) {
        String[] readLines = readLines(str);
        if (readLines == null) {
            return null;
        }
        return parseLines(readLines, l);
    }

    /**
     * Returns null for an empty path, a missing file, or a file with no lines. Lines are trimmed,
     * and a missing file is logged rather than thrown.
     */
    public static String[] readLines(String str) {
        if (Utilities.isEmpty(str)) {
            return null;
        }
        ArrayList arrayList = new ArrayList();
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileInputStream(str));
            while (scanner.hasNextLine()) {
                arrayList.add(scanner.nextLine().trim());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (scanner != null) {
            scanner.close();
        }
        if (arrayList.isEmpty()) {
            return null;
        }
        return (String[]) arrayList.toArray(new String[0]);
    }

    /**
     * The time from an immediately preceding $GPGGA line takes priority over the RMC time, because
     * any other line clears it. A ParseException ends the scan, and the points collected so far
     * are still returned. A repeated timestamp replaces the position but keeps its original place
     * in the map's order.
     */
    public static LinkedHashMap<Date, LatLng> parseTimedPoints(String str, Long l) {
        long j;
        String[] readLines = readLines(str);
        if (readLines == null) {
            return null;
        }
        if (l == null) {
            j = 0;
        } else {
            j = l.longValue();
        }
        LinkedHashMap<Date, LatLng> linkedHashMap = new LinkedHashMap<>();
        // The pattern requires fractional seconds, so a time field without them fails to parse.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SS", Locale.getDefault());
        try {
            String str2 = "";
            for (int i = 0; i < readLines.length; i++) {
                String[] split = readLines[i].split(",");
                if (split[0].equals("$GPGGA")) {
                    str2 = split[1];
                } else {
                    if (split[0].equals("$GPRMC") && 10 <= split.length && split[2].equals("A")) {
                        float parseLatitude = NmeaCoordinates.parseLatitude(split[3], split[4]);
                        float parseLongitude = NmeaCoordinates.parseLongitude(split[5], split[6]);
                        LatLng latLng = new LatLng(parseLatitude, parseLongitude);
                        if (str2.isEmpty()) {
                            str2 = split[1];
                        }
                        Date parse = simpleDateFormat.parse("20" + split[9].substring(4, 6) + split[9].substring(2, 4) + split[9].substring(0, 2) + str2);
                        parse.setTime(parse.getTime() + j);
                        Calendar instance = Calendar.getInstance();
                        instance.setTime(parse);
                        linkedHashMap.put(instance.getTime(), latLng);
                    }
                    str2 = "";
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return linkedHashMap;
    }

    /**
     * Expects a sign followed by HHMM; for example, "+0930" gives 34,200,000 ms. Any other first
     * character gives 0.
     */
    public static int parseUtcOffset(String str) {
        long j;
        int parseInt = Integer.parseInt(str.substring(1, 3));
        int parseInt2 = Integer.parseInt(str.substring(3, 5));
        if (str.substring(0, 1).equals("+")) {
            j = TimeUnit.HOURS.toMillis(parseInt) + TimeUnit.MINUTES.toMillis(parseInt2);
        } else if (str.substring(0, 1).equals("-")) {
            j = (TimeUnit.HOURS.toMillis(parseInt) + TimeUnit.MINUTES.toMillis(parseInt2)) * -1;
        } else {
            j = 0;
        }
        return (int) j;
    }

    public static Date parseDate(String str) {
        if (str == null) {
            return null;
        }
        // SimpleDateFormat reads the string in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        try {
            return simpleDateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Distance is in meters and speeds are in m/s. The adjusted times add the parsed header
     * offsets.
     */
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
