/*
 * Turns sensor log text into a map of records keyed by epoch milliseconds, and can cut that map to
 * a date range. parseRecords scans with the "$OL" tag and falls back to "$OM" when that finds
 * nothing. It then walks the records from newest to oldest to fill each climb rate.
 * parseRecordsWithTag reads one record from four consecutive lines (TIM, CMP, PRE, TMP) and skips
 * any record whose time fails to parse. subRange writes copied boundary records into the map it is
 * given and returns a view backed by that map.
 */
package app.gpslog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogParser {

    /**
     * Returns a new map view of an inner map.
     * <p>When no record falls exactly on the start or end date, a record is added to the outer
     * map at that date, copied from the nearest earlier record.
     *
     * @param map the outer map
     * @param start the first date of the range, inclusive, or {@code null} for the first record
     * @param end the last date of the range, inclusive, or {@code null} for the last record
     * @return the inner map
     */
    public static NavigableMap<Long, LogRecord> subRange(NavigableMap<Long, LogRecord> map, Date start, Date end) {
		// This detached copy is returned only for an empty map; otherwise the result is the subMap
		// view below, so clearing it also removes entries from the given map.
		NavigableMap<Long, LogRecord> innerMap = new TreeMap<>(map);
		if (!map.isEmpty()) {
			// floorKey gives the latest record at or before start; it is null when start precedes
			// every record, so the first record is used instead.
			Long startKey = start == null ? map.firstKey() : map.floorKey(start.getTime());
			if (startKey == null) {
				startKey = map.firstKey();
			}
			// Example: keys 1000, 5000 and 9000 with start 3000 give startKey 1000, so a copy of
			// that record goes in at 3000 with a zero climb rate; end 7000 likewise copies 5000 to
			// 7000, leaving 3000, 5000 and 7000 in range.
			if (start != null && start.getTime() != startKey) {
				LogRecord logRecord = map.get(startKey).clone();
				logRecord.climbRate = 0f;
				map.put(start.getTime(), logRecord);
				startKey = start.getTime();
			}
			// With the start copy already added, floorKey is null only when end precedes start and
			// every record; the start key's record then becomes the source of the end copy.
			Long endKey = end == null ? map.lastKey() : map.floorKey(end.getTime());
			if (endKey == null) {
				endKey = startKey;
			}
			if (end != null && end.getTime() != endKey) {
				LogRecord logRecord = map.get(endKey).clone();
				logRecord.climbRate = 0f;
				map.put(end.getTime(), logRecord);
				endKey = end.getTime();
			}
			innerMap = map.subMap(startKey, true, endKey, true);
		}
		return innerMap;
	}

    public static NavigableMap<Long, LogRecord> parseRecords(String log) {
        NavigableMap<Long, LogRecord> outerMap = new TreeMap<>();
		parseRecordsWithTag(outerMap, log, "\\$OL");
		if (outerMap.size() < 1) {
			parseRecordsWithTag(outerMap, log, "\\$OM");
		}

		// compute climb rates (per second)
		if (1 < outerMap.size()) {
			Float prevAltitudeMeters = null;
			long prevTime = -1L;
			// Each record's rate is measured against the next newer record; the newest gets zero,
			// and a record lacking altitude, or whose newer neighbour lacks it, keeps null.
			for (long thisTime : outerMap.descendingKeySet()) {
				LogRecord rec = outerMap.get(thisTime);
				if (prevTime < 0) {
					rec.climbRate = 0.0f;
				} else if (prevAltitudeMeters != null && rec.altitudeMeters != null) {
					long deltaTime = prevTime - thisTime;
					if (0 < deltaTime) {
						float deltaAltitudeMeters = Math.abs(rec.altitudeMeters - prevAltitudeMeters);
						// The change is absolute and the gap truncated to whole seconds: 100 m at
						// 10000 ms then 130 m at 20000 ms gives 30 / 10 = 3.0 on the older record.
						rec.climbRate = deltaAltitudeMeters / (deltaTime / 1000L);
					} else {
						rec.climbRate = 0.0f;
					}
				}
				prevAltitudeMeters = rec.altitudeMeters;
				prevTime = thisTime;
			}
		}
		return outerMap;
	}

	private static void parseRecordsWithTag(NavigableMap<Long, LogRecord> outerMap, String log, String tag) {
    	log = log.replaceAll("\r", "");
		String tim = tag + "TIM,"; // record header
		String yyyy = tim + "([\\d]{8}),"; // YYYYMMDD
		String hhmmss = yyyy + "([\\d]{6})"; // HHMMSS
		String tim2 = hhmmss + ".*\\n";
		String cmp = tag + "CMP,"; // compass
        String cmp2 = cmp + "(?:([\\d]+\\.[\\d]+)|)"; // bearing
		String cmp3 = cmp2 + ".*\\n";
		String pre = tag + "PRE,"; // pressure
        String pre2 = pre + "(?:([\\d]+)|),";
        String pre3 = pre2 + "(?:((?:\\-|)[\\d]+\\.[\\d]+)|),";
        String pre4 = pre3 + "(?:((?:\\-|)[\\d]+\\.[\\d]+)|)";
		String pre5 = pre4 + ".*\\n";
		String tmp = tag + "TMP,"; // temperature
		String tmp2 = tmp + "(?:((?:\\-|)[\\d]+\\.[\\d]+)|)";
		String tmp3 = tmp2 + "(?:,(0|1|),(0|1|)|)"; // flags, a first flag of 1 drops the temperature
		String tmp4 = tmp3 + ".*\\n";
		// Groups: 1 date, 2 time, 3 the CMP number (stored below as pressure), 4 to 6 the PRE
		// fields, 7 the TMP value, 8 and 9 its flags; a blank field leaves its group null or
		// empty.
		String regex = tim2 + cmp3 + pre5 + tmp4;
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex, Pattern.MULTILINE);
		Matcher m = p.matcher(log);
		while (m != null && m.find()) {
            if (8 <= m.groupCount() && m.group(1) != null && m.group(2) != null) {
                LogRecord rec = new LogRecord();
            	String temperatureStr = m.group(7);
            	if (m.group(8) != null && m.group(8).equals("1")) {
            		temperatureStr = null;
				}
				try {
					// Parsed in the default time zone, so keys depend on device settings; a
					// ParseException drops just this record.
					DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
					Date date = format.parse(m.group(1) + m.group(2));
					if (allNonEmpty(m.group(3))) {
                        rec.pressure = Float.valueOf(m.group(3));
                    }
                    if (allNonEmpty(m.group(4))) {
                        rec.satelliteCount = Integer.valueOf(m.group(4));
                    }
                    if (allNonEmpty(m.group(5))) {
                        // Both clamps cover the same span, -30 m to 5000 m, the second expressed
                        // in feet.
                        rec.altitudeMeters = clamp(Float.valueOf(m.group(5)), -30f, 5000f);
                    }
                    if (allNonEmpty(m.group(6))) {
                        rec.altitudeFeet = clamp(Float.valueOf(m.group(6)), -98.42519f, 16404.2f);
                    }
                    if (allNonEmpty(temperatureStr)) {
                        rec.temperature = Float.valueOf(temperatureStr);
                    }
					// A later record in the same second replaces the earlier one.
					outerMap.put(date.getTime(), rec);
				} catch (ParseException ignore) {
				}
			}
		}
	}

    private static boolean allNonEmpty(String... s) {
        for (String s0 : s) {
            if (s0 == null || s0.isEmpty()) return false;
        }
        return true;
    }

    private static float clamp(float n, float min, float max) {
        return Math.max(Math.min(n, max), min);
    }

	public static class LogRecord implements Cloneable {
    	public Long timestamp = null;
    	public Float pressure = null;
    	public Integer satelliteCount = null;
    	public Float altitudeMeters = null;
        public Float altitudeFeet = null;
        public Float temperature = null;
        public Float climbRate = null; // change per second

        @Override
        public LogRecord clone() {
            // The boxed values are immutable, so changing the copy, as subRange does with
            // climbRate, leaves the source record alone.
            LogRecord clone = new LogRecord();
            clone.timestamp = timestamp;
            clone.pressure = pressure;
            clone.satelliteCount = satelliteCount;
            clone.altitudeMeters = altitudeMeters;
            clone.altitudeFeet = altitudeFeet;
            clone.temperature = temperature;
            clone.climbRate = climbRate;
            return clone;
        }
    }
}
