package app.devicelog;

import activity.ActivityDetail;

import gps.track.TrackParser;

import com.caldaro.oishare.OIShareApplication;
import com.caldaro.oishare.track.loglist.TrackUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds the ActivityDetail of the log the phone is recording now: the newest GPS log (".LOG")
 * and sensor log (".SNS") that GpsTrackRecorder writes to files/TempLog. The start time comes
 * from the file name (yyyyMMddHHmmss). Run it off the main thread.
 */
public class ActivityDetailLoader {

    private final OIShareApplication app;

    public ActivityDetailLoader(OIShareApplication app) {
        this.app = app;
    }

    /**
     * @return a detail with id -1; its paths stay null when there is no such file
     */
    public ActivityDetail load() {
        ActivityDetail detail = new ActivityDetail(-1);
        File dir = new File(app.getFilesDir(), "TempLog");
        File gpsLog = newest(dir, ".LOG");
        File snsLog = newest(dir, ".SNS");
        if (gpsLog != null) {
            detail.setGpsLogFilePath(gpsLog.getAbsolutePath());
            TrackParser.GpsLogParseResult parsed = TrackParser.parseFile(gpsLog.getAbsolutePath(), 0L);
            if (parsed != null) {
                detail.setMovingDistance(parsed.distance); // the distance recorded so far
            }
        }
        if (snsLog != null) {
            detail.setSnsLogFilePath(snsLog.getAbsolutePath());
        }
        File named = gpsLog != null ? gpsLog : snsLog;
        if (named != null) {
            detail.setStartDateTime(startTimeOf(named));
        }
        return detail;
    }

    private static File newest(File dir, String suffix) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        File found = null;
        for (File file : files) {
            if (file.isFile() && file.getName().toUpperCase(Locale.US).endsWith(suffix)
                    && (found == null || file.lastModified() > found.lastModified())) {
                found = file;
            }
        }
        return found;
    }

    private static String startTimeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot < 0 ? name : name.substring(0, dot);
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            format.setLenient(false);
            return TrackUtils.formatTimestamp(format.parse(stem));
        } catch (ParseException e) {
            return TrackUtils.formatTimestamp(new java.util.Date(file.lastModified()));
        }
    }
}
