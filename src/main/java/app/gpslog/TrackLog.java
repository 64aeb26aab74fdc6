/*
 * Holds a sensor log as a list of track points with summary statistics, and attaches photo and
 * movie files to those points by time. parseLogRange resets all state, reads the two timezone
 * offsets from the header, reads the duration line, gets records from LogParser, trims them to the
 * requested range and hands them to computeStats, which builds loglist and the totals. The offsets
 * must be read before computeStats, because each TrackPoint, an inner class, adds the outer
 * startOffset to its time. addMediaFiles then binary-searches loglist by that shifted time, and
 * points linked through index lists share selection and maxCount.
 */
package app.gpslog;

import app.map.FloatStatistics;

import com.caldaro.oishare.track.loglist.TrackUtils;

import android.content.Context;
import android.graphics.PointF;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***** TrackLog class
 * Parses & stores a track log and the movies/photos matched to its points
 */
public class TrackLog {
	/* InnerClass TrackPoint */
	public class TrackPoint {
		// long vars
		private long time = 0;						// milliseconds since 1970
		private long elapsed = 0;					// time shifted by the start offset
		// Integers
		private Integer count = null;				// number of satellites
		// Floats
		private Float speed = null;
		private Float altitude = null;
		private Float climb = null;
		private Float groundSpeed = null;
		// Collections
		private List<TrackFile> points = new ArrayList<>();			// photo/movie matching time
		private PointF position = new PointF();
		private List<Integer> indices = new ArrayList<>();			// indices of linked track points
		// Integers
		private int index = 0;						// record number
		/**
		 * Largest source among this point's files and its linked points' files; recomputeMaxCount
		 * sets -1 when there are none.
		 */
		private int maxCount = 1;
		// Boolean
		private boolean selected = false;

		public Float getAltitude() { return this.altitude; }
		public Float getSpeed() { return this.speed; }
		// list support
		public int getPointCount() { return this.points.size(); }
		public TrackFile getPoint(int i) {
			// Returns null past the end; a negative index throws.
			if (this.points.size() <= i) return null;
			return this.points.get(i);
		}
		public void setTime(long t) {
			this.time = t;
			// startOffset is read from the outer TrackLog at call time, so it must already be
			// parsed; parseLogRange does that before computeStats calls this.
			this.elapsed = t + startOffset;
		}
		public void setAltitude(Float altitude) {this.altitude = altitude;}
		public void setSpeed(Float speed) { this.speed = speed; }
		public void setGroundSpeed(Float groundSpeed) { this.groundSpeed = groundSpeed; }
		public int getIndex() { return index; }
		public long getElapsed() { return this.elapsed; }
		public int getMaxCount() { return this.maxCount; }
		// list support
		public void sortPoints() {
			// Ascending by file time; a null entry compares equal to anything.
			Collections.sort(this.points, new Comparator<TrackFile>()  {
				public int compare(TrackFile a, TrackFile b) {
					if (a == null || b == null) return 0;
					long n1 = a.getTime();
					long n2 = b.getTime();
					if (n1 < n2) return -1;
					if (n1 > n2) return 1;
					return 0;
				}
			});
		}

		public PointF getPosition() { return position; }
		public void setIndex(int index) { this.index = index; }
		public void setPosition(float x, float y) { this.position.set(x, y); }

		public void setCount(Integer count)  { this.count = count; }
		public Integer getCount() { return this.count; }
		// list support
		public void addPoint(TrackFile photo) {
			int c = photo.getSource();
			if (c > maxCount) maxCount = c;
			this.points.add(photo);
		}
		public void addIndex(int k) {
			indices.add(k);
			// Each index must be a valid position in loglist, since recomputeMaxCount looks it up
			// at once.
			this.recomputeMaxCount();
		}
		public void recomputeMaxCount() {
			// Scans own files, then each linked point's files, keeping the largest source and
			// stopping once it reaches 1; with no files anywhere it stays -1. Example: own sources
			// [0] and a linked point with [1] give 0, then 1, then stop.
			this.maxCount = -1;
			for (TrackFile point : this.points) {
				int c = point.getSource();
				if (1 == this.maxCount) break;
				if (c > this.maxCount) this.maxCount = c;
			}
			for (Integer k : this.indices) {
				TrackPoint that = loglist.get(k);
				int n = that.getPointCount();
				for (int i = 0; i < n; ++i) {
					int c = that.getPoint(i).getSource();
					if (1 == this.maxCount) break;
					if (c > this.maxCount) this.maxCount = c;
				}
				if (1 == this.maxCount) return;
			}
		}

		public List<Integer> getIndices() { return indices; }
		public void clearPoints() { this.points.clear(); }
		public void clearIndices() {
			indices.clear();
			this.recomputeMaxCount();
		}

		public void setClimb(Float climb) {
			this.climb = climb;
		}

		public Float getClimb() {
			return climb;
		}

		public long getTime() {
			return time;
		}

		/**
		 * A point also counts as selected when any linked point does; the check recurses through
		 * those points' own links.
		 */
		public boolean isSelected() {
			boolean isSelected = this.selected;
			if (!isSelected) {
				for (int k : this.indices) {
					isSelected = loglist.get(k).isSelected();
					if (isSelected) break;
				}
			}
			return isSelected;
		}

		public void setSelected(boolean value) {
			this.selected = value;
		}
	}

	/* InnerClass TrackFile */
	public class TrackFile {
		private String folder = "";					// parent folder with trailing slash
		private String fileName = "";				// name + extension of photo
		private String path = "";					// full path of photo
		private String note = "";
		private long time = 0;						// milliseconds since 1970, matches a point on track
		private long size = 0;						// file size in bytes
		private long duration = 0;					// movie duration
		private long movieTime = 0;					// track time if movie file
		private int source = 0;						// 0 unknown, 1 camera
		private boolean marked = false;
		private int rank = -1;

		public long getTime() { return time; }
		public String getPath() { return path; }
		public int getSource() { return source; }
		public long getMovieTime() { return movieTime; }
		public boolean isMovie() {
			// Only a .MOV name, in any letter case, counts here, while loadFile decides by
			// TrackUtils.isVideoPath.
			String extension = fileName.toUpperCase(Locale.US);
			return extension.endsWith(".MOV");
		}
		// load photo info from file
		public void loadFile(Context context, int source, String path) {
			// A missing or empty path, or a file that doesn't exist, leaves every field at its
			// default, so time stays 0.
			if (path == null || path.isEmpty()) return;
			File file = new File(path);
			if (!file.exists()) return;

			// finish setting up photo object
			this.path = path;
			folder = file.getParent() + '/';
			fileName = file.getName();
			size = file.length();

			if (TrackUtils.isVideoPath(fileName)) {
				// For videos, time and movieTime hold the same value from TrackUtils.
				this.time = TrackUtils.getAdjustedDate(context, path, source).getTime();
				movieTime = this.time;
				duration = TrackUtils.getTrimmedDurationSeconds(context, path, source);
			} else {
				try {
					ExifInterface ei = new ExifInterface(this.path);
					// EXIF DateTime carries no zone, so it is parsed in the default time zone; a
					// missing tag or a read or parse failure leaves time at 0.
					String dateString = ei.getAttribute(ExifInterface.TAG_DATETIME);
					if (dateString != null) {
						DateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
						this.time = format.parse(dateString).getTime();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// source is set from the parent folder's name alone; the source argument only reaches
			// the TrackUtils calls.
			if (folder.endsWith("OLYMPUS/") || folder.endsWith("OMDS/")) {
				this.source = 1;
			} else {
				this.source = 0;
			}
		}
	}

	// TrackLog vars
	private List<TrackPoint> loglist = new ArrayList<>();
	private long startTime = 0;					// milliseconds from 1970
	private long endTime = 0;
	private long startElapsed = 0;				// start time shifted by the start offset
	private long endElapsed = 0;
	private int startOffset = 0;				// timezone offset
	private int endOffset = 0;
	// stats
	private Integer countMax = null;
	private Integer countMin = null;
	private Integer countAvg = null;
	private Float speedMax = null;
	private Float speedMin = null;
	private Float speedAvg = null;
	private Float altMax = null;
	private Float altMin = null;
	private Float altAvg = null;
	private Float climbMax = null;
	private Float climbMin = null;
	private Float climbAvg = null;
	private Float reservedStat = null;

	private Float maxSpeed = null;
	private Float avgSpeed = null;
	private Float ascent = null;
	private Float descent = null;
	private String offsetText = null;
	/**
	 * Set from the duration line by parseDuration, independent of the records.
	 */
	private Long duration = null;

	private String logText = "";				// log text copy

	public long getEndTime() { return endTime; }
	public Float getClimbAvg() { return climbAvg; }
	public Float getClimbMin() { return climbMin; }
	public Float getClimbMax() { return climbMax; }

	public String getOffsetText() {
		return offsetText;
	}

	public Float getDescent() {
		return descent;
	}

	public Float getAscent() {
		return ascent;
	}

	public Float getAvgSpeed() {
		return avgSpeed;
	}

	public Float getMaxSpeed() {
		return maxSpeed;
	}

	/** TrackLog constructor */
	public TrackLog(String logText) {
		reset();
		parseLog(logText);
	}

	/**
	 * Compute log's stats.
	 *
	 * @param map log records keyed by time
	 */
	private void computeStats(NavigableMap<Long, LogParser.LogRecord> map) {
		FloatStatistics countStats = new FloatStatistics();
		FloatStatistics speedStats = new FloatStatistics();
		FloatStatistics altStats = new FloatStatistics();
		FloatStatistics climbStats = new FloatStatistics();
		long prevTime = -1;
		Float totalDistance = null;
		Float prevAltitudeMeters = null;
		for (long thisTime : map.keySet()) {
			LogParser.LogRecord rec = map.get(thisTime);
			TrackPoint point = new TrackPoint();
			// Taken from the list size, so each kept point's index is its position in loglist.
			point.setIndex(loglist.size());
			point.setTime(thisTime);
			// keep points at least one second apart
			if (0 > prevTime || point.getElapsed() - prevTime >= 1000L) {
				point.setCount(rec.satelliteCount);
				// speed holds the metres altitude, which the ascent and rate code below reads
				// through getSpeed.
				point.setSpeed(rec.altitudeMeters);
				point.setAltitude(rec.altitudeFeet);
				point.setClimb(rec.temperature);
				point.setGroundSpeed(rec.pressure);
				loglist.add(point);
				countStats.addInt(point.getCount());
				speedStats.addValue(point.getSpeed());
				altStats.addValue(point.getAltitude());
				climbStats.addValue(point.getClimb());

				// This fails only until some point has a metres altitude; those points take the
				// else branch, which starts the chain.
				if (prevAltitudeMeters != null && -1 != prevTime) {
					long deltaTime = point.getElapsed() - prevTime;
					if (0 == deltaTime) {
						prevAltitudeMeters = point.getSpeed();
						prevTime = point.getElapsed();
					} else if (point.getSpeed() != null) {
						float deltaAltitudeMeters = Math.abs(point.getSpeed() - prevAltitudeMeters);
						// An unchanged altitude adds zero to ascent.
						if (prevAltitudeMeters <= point.getSpeed()) {
							if (ascent == null) {
								ascent = deltaAltitudeMeters;
							} else {
								ascent += deltaAltitudeMeters;
							}
						} else {
							if (descent == null) {
								descent = deltaAltitudeMeters;
							} else {
								descent += deltaAltitudeMeters;
							}
						}

						// deltaTime is truncated to whole seconds: a 6 m change over 3000 ms gives
						// 2.0, and over 2500 ms gives 3.0.
						float ms = deltaAltitudeMeters / (deltaTime / 1000L);
						if (maxSpeed != null) {
							ms = Math.max(maxSpeed, ms);
						}
						maxSpeed = ms;

						// totalDistance sums absolute altitude changes, so it equals ascent plus
						// descent.
						if (totalDistance == null) {
							totalDistance = deltaAltitudeMeters;
						} else {
							totalDistance += deltaAltitudeMeters;
						}
						// prevTime and prevAltitudeMeters advance only here and in the else
						// branch, so the next comparison skips over a point without metres
						// altitude.
						prevAltitudeMeters = point.getSpeed();
						prevTime = point.getElapsed();
					}
				} else {
					prevAltitudeMeters = point.getSpeed();
					prevTime = point.getElapsed();
				}
			}
		}
		// map to start and end vars
		if (loglist.size() > 0) {
			// Keys were visited in ascending order, so the first and last kept points are the
			// earliest and latest.
			startTime = loglist.get(0).getTime();
			startElapsed = loglist.get(0).getElapsed();
			endTime = loglist.get(loglist.size() - 1).getTime();
			endElapsed = loglist.get(loglist.size() - 1).getElapsed();

			// map stats into t-log
			countMax = (countStats.min() == null) ? null : countStats.min().intValue();
			countMin = (countStats.max() == null) ? null : countStats.max().intValue();
			countAvg = (countStats.average() == null) ? null : countStats.average().intValue();
			speedMax = speedStats.min();
			speedMin = speedStats.max();
			speedAvg = speedStats.average();
			altMax = altStats.min();
			altMin = altStats.max();
			altAvg = altStats.average();
			climbMax = climbStats.min();
			climbMin = climbStats.max();
			climbAvg = climbStats.average();
		}
		// With no kept points both values are still 0 from reset, so this average is skipped.
		// Example: 30 m of total change over 10000 ms gives 3.0.
		long logDuration = endElapsed - startElapsed;
		if (0 < logDuration && totalDistance != null) {
			avgSpeed = totalDistance / (logDuration / 1000L);
		}
		// When speedStats reports a single value, both speeds are reported as zero.
		if (speedStats.count() == 1) {
			maxSpeed = 0f;
			avgSpeed = 0f;
		}
		// Once a rate exists, absent totals become 0 rather than null.
		if (maxSpeed != null) {
			if (ascent == null) {
				ascent = 0f;
			}
			if (descent == null) {
				descent = 0f;
			}
		}
	}

	/**
	 * Returns the index of the last point whose elapsed time is at or before time, 0 when time
	 * precedes every point, and the last index when it follows all; loglist must be non-empty and
	 * in ascending elapsed order, which computeStats ensures. Example: elapsed 0, 1000, 2000, 3000
	 * and time 2500 narrow to indices 2 and 3, and since 3000 > 2500 the result is 2.
	 */
	private int findSampleIndex(long time) {
		int leftIndex = 0;
		int rightIndex = loglist.size()-1;
		int middleIndex = rightIndex / 2;
		for (;;) {
			long middle = loglist.get(middleIndex).getElapsed();
			if (time < middle) {
				rightIndex = middleIndex;
			} else if (time > middle) {
				leftIndex = middleIndex;
			} else {
				return middleIndex;
			}
			if (leftIndex == rightIndex) {
				break;
			}
			if (leftIndex + 1 == rightIndex) {
				// With two candidates left, the right one wins only if it is not after time.
				return loglist.get(rightIndex).getElapsed() <= time ? rightIndex : leftIndex;
			}
			middleIndex = (rightIndex - leftIndex) / 2 + leftIndex;
		}
		return leftIndex;
	}

	private static Long parseDuration(String log) {
		if (null == log || log.isEmpty()) return null;

		// Parse duration
		Long duration = parseDurationWithTag(log, "\\$OL");
		if (duration == null) {
			duration = parseDurationWithTag(log, "\\$OM");
		}
		return duration;
	}

	private static Long parseDurationWithTag(String log, String tag) {
		// Parse times
		String tim = tag + "SNSGPSTIM,"; // record header
		String yyyy = tim + "([\\d]{8}),"; // YYYYMMDD
		String hhmmss = yyyy + "([\\d]{6}),"; // HHMMSS
		String yyyy2 = hhmmss + "([\\d]{8}),"; // YYYYMMDD
		String hhmmss2 = yyyy2 + "([\\d]{6})"; // HHMMSS
		String regex = hhmmss2 + ".*\\n";
		java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex, Pattern.MULTILINE);
		Matcher m = p.matcher(log);
		// Only the first matching line is used; a parse failure returns null.
		if (m != null && m.find() && m.groupCount() == 4) {
			try {
				DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				Date startTime = format.parse(m.group(1) + m.group(2));
				Date endTime = format.parse(m.group(3) + m.group(4));
				// The first stamp minus the second, in milliseconds, so the result is positive
				// only when the first is later.
				return startTime.getTime() - endTime.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static Long readDurationFromFile(String logPath) {
		if (null == logPath || logPath.isEmpty()) return null;

		byte[] buffer = null;
		try (BufferedInputStream f = new BufferedInputStream(new FileInputStream(logPath))) {
			// The buffer is sized from available() and filled by one read; if opening the file
			// fails, buffer stays null and null is returned.
			buffer = new byte[f.available()];
			f.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (buffer == null) {
			return null;
		}

		// Decoded with the platform default charset, with carriage returns dropped before the
		// regex search.
		String log = new String(buffer).trim().replaceAll("\r", "");
		return parseDuration(log);
	}

	//************************************************************************** TrackLog Methods
	public void addMediaFiles(Context context, int source, String[] paths) {
		// With no points there is nothing to match files against, and findSampleIndex needs a
		// non-empty list.
		if (loglist.size() <= 0) return;

		for (String path : paths) {
			TrackFile track = new TrackFile();
			track.loadFile(context, source, path);
			// A path that fails to load still yields a TrackFile with time 0 and is attached like
			// any other.
			long time = track.getTime();
			if (track.isMovie()) {
				time = track.getMovieTime();
			}
			// File times are compared with the points' elapsed times, which include startOffset.
			int sampleIndex = findSampleIndex(time);

			TrackPoint point = loglist.get(sampleIndex);
			point.addPoint(track);
			// Re-sorting after each add keeps a point's files in time order.
			point.sortPoints();
		}
	}

	public void setSampleSelected(int index, boolean value) {
		if (this.loglist.size() <= index) return;
		// Only one point holds its own flag at a time; the index must not be negative.
		this.deselectAll();
		this.loglist.get(index).setSelected(value);
	}

	public void selectByFileName(String filename) {
		// A match among a linked point's files selects the linking point and returns at once; a
		// match among a point's own files only ends that inner loop, so a later own-file match
		// replaces the selection.
		for (TrackPoint point : loglist) {
			for (int k : point.getIndices()) {
				TrackPoint this2 = loglist.get(k);
				int n = this2.getPointCount();
				for (int i = 0; i < n; ++i) {
					if (this2.getPoint(i).getPath().equals(filename)) {
						setSampleSelected(point.getIndex(), true);
						return;
					}
				}
			}
			int n = point.getPointCount();
			for (int i = 0; i < n; ++i) {
				if (filename.equals(point.getPoint(i).getPath())) {
					setSampleSelected(point.getIndex(), true);
					break;
				}
			}
		}
	}


	/** Parse log string into t-log */
	public void parseLog(String log) {
		parseLogRange(log, null, null);
	}

	/**
	 * Parse log string into t-log
	 *
	 * @param log the log text
	 * @param start the first date of the range, or {@code null} for the first record
	 * @param end the last date of the range, or {@code null} for the last record
	 */
	public void parseLogRange(String log, Date start, Date end) {
		// Resetting first clears loglist and sets startOffset to 0, so a null log leaves an empty
		// track.
		this.reset();
		if (log == null) return;

		logText = log;	// keep the original log
		log = log.replaceAll("\r", "");
		// The prefix is a regex anchored at line start. Two fixed headers are tried first.
		// Otherwise, when more lines follow, a first line of at least three slash-separated parts
		// beginning with @ supplies its first part.
		String prefix = "^@Olympus/";
		if (logText.startsWith("@Olympus")) {
			prefix = "^@Olympus/";
		} else if (logText.startsWith("@OM Digital Solutions")) {
			prefix = "^@OM Digital Solutions/";
		} else {
			String[] split = log.split("\n");
			if (1 < split.length) {
				String[] split2 = split[0].split("/");
				if (3 <= split2.length && split2[0].startsWith("@")) {
					prefix = "^" + split2[0] + "/";
				}
			}
		}
		// Expects the prefix, then two offsets separated by a slash, each a sign or 0 followed by
		// four digits; without a match both offsets stay 0 and offsetText stays null.
		String utcOffset = prefix + "((?:\\+|\\-|0)[\\d]{4})";
		String timeOffset = utcOffset + "/";
		String deviceOffset = timeOffset + "((?:\\+|\\-|0)[\\d]{4})";
		Pattern p = Pattern.compile(deviceOffset, Pattern.MULTILINE);
		Matcher m = p.matcher(log);
		if (m != null && m.find() && m.groupCount() == 2) {
			offsetText = m.group(1) + "/" + m.group(2);
			startOffset = TrackUtils.parseTimezoneOffset(m.group(1));
			endOffset = TrackUtils.parseTimezoneOffset(m.group(2));
		}

		duration = parseDuration(log);

		// The original text is passed with its carriage returns; LogParser strips them itself.
		NavigableMap<Long, LogParser.LogRecord> outerMap = LogParser.parseRecords(logText);
		if (null != outerMap) {
			NavigableMap<Long, LogParser.LogRecord> innerMap = LogParser.subRange(outerMap, start, end);
			// compute statistics
			computeStats(innerMap);

			// For a non-empty map innerMap is a view of outerMap, so clearing it removes those
			// entries from outerMap too; loglist already holds the values it needs.
			innerMap.clear();
			outerMap.clear();
		}
	}

	// clear t-log
	public void reset() {
		// Clearing loglist drops its points along with their files and links.
		this.loglist.clear();
		this.startTime = 0;
		this.endTime = 0;
		this.startElapsed = 0;
		this.endElapsed = 0;
		this.startOffset = 0;
		this.endOffset = 0;
		this.countMax = null;
		this.countMin = null;
		this.countAvg = null;
		this.speedMax = null;
		this.speedMin = null;
		this.speedAvg = null;
		this.altMax = null;
		this.altMin = null;
		this.altAvg = null;
		this.climbMax = null;
		this.climbMin = null;
		this.climbAvg = null;
		this.reservedStat = null;
		this.maxSpeed = null;
		this.avgSpeed = null;
		this.ascent = null;
		this.descent = null;
		this.offsetText = null;
		this.duration = null;
		this.logText = "";
	}

	public void clearAll() {
		// Each point's links are cleared, and maxCount recomputed, before its files go.
		for (TrackPoint trackPoint : loglist) {
			trackPoint.clearIndices();
			trackPoint.clearPoints();
		}
	}

	public void deselectAll() {
		for (TrackPoint trackPoint : loglist) {
			trackPoint.setSelected(false);
		}
	}

	public void clearSelectedIndices() {
		for (TrackPoint trackPoint : loglist) {
			trackPoint.clearIndices();
		}
	}

	//***** log properties
	public Float getAltMin() { return this.altMin; }
	public Float getAltMax() { return this.altMax; }
	public Float getSpeedAvg() { return this.speedAvg; }
	public Float getSpeedMin() { return speedMin; }
	public Float getSpeedMax() { return speedMax; }
	public Long getDuration() { return this.duration; }
	public Integer getCountAvg() {
		return this.countAvg;
	}
	public Integer getCountMin() {
		return this.countMin;
	}
	public Integer getCountMax() {
		return this.countMax;
	}

	/**
	 * Selection includes links, so the result may be a point whose own flag is false.
	 */
	public int indexOfSelected() {
		for (int i = 0; i < this.loglist.size(); ++i) {
			if (loglist.get(i).isSelected()) return i;
		}
		return -1;
	}

	public int getSampleCount() {
		return this.loglist.size();
	}

	public TrackPoint getSample(int i) {
		// Out-of-range indices give null rather than throwing.
		if (i < 0 || this.loglist.size() <= i) return null;
		return this.loglist.get(i);
	}

	public long getStartOffset() { return this.startOffset; }
	public long getStartElapsed() { return this.startElapsed; }
	public long getStartTime() { return this.startTime; }

	public long getEndOffset() { return this.endOffset; }
	public long getEndElapsed() { return this.endElapsed; }

	/*
	 * Statistic names used by GpsTrackRecorder. computeStats keeps the pressure statistics in
	 * count*, the altitude (meters) in speed*, the temperature in climb* (each *Max holding the
	 * minimum and *Min the maximum), the maximum vertical speed in maxSpeed and the elevation
	 * totals in ascent and descent.
	 */
	public String getTitle() { return offsetText; }
	public long getStartTimeOffset() { return getStartOffset(); }
	public long getEndTimeOffset() { return getEndOffset(); }
	public Float getMinAltitude() { return speedMax; }
	public Float getAvgAltitude() { return speedAvg; }
	public Integer getMinPressure() { return countMax; }
	public Integer getMaxPressure() { return countMin; }
	public Integer getAvgPressure() { return countAvg; }
	public Float getMinTemperature() { return climbMax; }
	public Float getMaxTemperature() { return climbMin; }
	public Float getAvgTemperature() { return climbAvg; }
	public Float getMaxVerticalSpeed() { return maxSpeed; }
	public Float getTotalPlusElevation() { return ascent; }
	public Float getTotalMinusElevation() { return descent; }
	/** The sensor log measures no horizontal distance: always null. */
	public Float getTotalDistance() { return reservedStat; }

	/** Drops the samples, their linked files and the log text. */
	public void release() {
		// clearAll must run first, since reset empties loglist and would leave nothing to clear.
		clearAll();
		reset();
	}

}
