package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.gpslog.LogParser;
import app.gpslog.ScheduleEntry;
import app.gpslog.TrackLog;
import app.map.FloatStatistics;
import gps.track.TrackParser;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.NavigableMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the track logs rest on: reading GPS and sensor logs, their distances and statistics, the camera's log list. */
@RunWith(RobolectricTestRunner.class)
public class TrackRulesTest {

    /** A GPS log as the phone or camera writes it: header with the time zones, then GGA/RMC sentences. */
    private static final String GPS_LOG = "@Example Imaging Corp/+0900/+0900\r\n"
            + "$GPGGA,093000.0,3500.0000,N,13900.0000,E,1,00,00.00,0.0,M,0,M,0,*00\r\n"
            + "$GPRMC,093000,A,3500.0000,N,13900.0000,E,000.0,000.0,161226,00,*00\r\n"
            + "$GPRMC,093030,V,3500.5000,N,13900.0000,E,000.0,000.0,161226,00,*00\r\n" // no fix: skipped
            + "$GPRMC,093100,A,3501.0000,N,13900.0000,E,000.0,000.0,161226,00,*00\r\n"
            + "$GPRMC,093300,A,3502.0000,N,13900.0000,E,000.0,000.0,161226,00,*00\r\n";

    @Test
    public void gpsLogDistanceSpeedsAndTimeZone() {
        TrackParser.GpsLogParseResult r = TrackParser.parseText(GPS_LOG, null);
        // Two legs of one minute of latitude each along a meridian (about 1849 m each at 35 degrees).
        float leg = TrackParser.distanceMeters(35.0, 139.0, 35.0 + 1 / 60.0, 139.0);
        assertEquals(1849, leg, 5);
        assertEquals(2 * leg, r.distance, 1);
        assertEquals(180000, r.endTime.getTime() - r.startTime.getTime());
        assertEquals(2 * leg / 180, r.averageSpeed, 0.01);
        assertEquals(leg / 60, r.maxSpeed, 0.01); // the faster leg: one minute in 60 s, not 120 s
        assertEquals("+0900/+0900", r.timeZone);
        assertEquals(9 * 3600000L, r.startTimeAdjusted.getTime() - r.startTime.getTime());
        // A duration from the sensor log shifts the times.
        assertEquals(r.startTime.getTime() + 5000, TrackParser.parseText(GPS_LOG, 5000L).startTime.getTime());
        // A log with no valid fix has no times.
        assertNull(TrackParser.parseText("@Example Imaging Corp/+0900/+0900\n$GPRMC,093000,V,,,,,,,161226,00,*00\n", null).startTime);
        assertEquals(-(5 * 3600000 + 30 * 60000), TrackParser.parseUtcOffset("-0530"));
    }

    /** A log cut off in its last sentence (the logger stopped while writing it) keeps the fixes before it. */
    @Test
    public void gpsLogCutOffInItsLastSentenceKeepsItsFixes() throws Exception {
        float leg = TrackParser.distanceMeters(35.0, 139.0, 35.0 + 1 / 60.0, 139.0);
        assertEquals(2 * leg, TrackParser.parseText(GPS_LOG + "$GPRMC,0934", null).distance, 1);
        File log = File.createTempFile("gps", ".log");
        log.deleteOnExit();
        Files.write(log.toPath(), ("@Example Imaging Corp/+0900/+0900\n$GPGGA,093000.0,3500.0000,N,13900.0000,E,1,00,00.00,0.0,M,0,M,0,*00\n"
                + "$GPRMC,093000,A,3500.0000,N,13900.0000,E,000.0,000.0,161226,00,*00\n$GPRMC,0934").getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, TrackParser.parseTimedPoints(log.getPath(), null).size());
    }

    /** A sensor log as PressureLogger (tag $OM) writes it; the camera's own logs use $OL. */
    private static final String SNS_LOG = "@Example Imaging Corp/+0900/+0900\r\n"
            + "$OMTIM,20261216,093000\r\n$OMCMP,\r\n$OMPRE,1000,100.0,328.1\r\n$OMTMP,20.5\r\n$OMACC,,,\r\n"
            + "$OMTIM,20261216,093100\r\n$OMCMP,\r\n$OMPRE,996,130.0,426.5\r\n$OMTMP,21.5\r\n$OMACC,,,\r\n"
            + "$OMTIM,20261216,093300\r\n$OMCMP,\r\n$OMPRE,999,110.0,360.9\r\n$OMTMP,19.0,1,0\r\n$OMACC,,,\r\n";

    @Test
    public void sensorLogRecordsClimbAndStatistics() {
        NavigableMap<Long, LogParser.LogRecord> records = LogParser.parseRecords(SNS_LOG);
        assertEquals(3, records.size());
        LogParser.LogRecord first = records.firstEntry().getValue();
        assertEquals(100.0f, first.altitudeMeters, 0.001);
        assertEquals(328.1f, first.altitudeFeet, 0.001);
        assertEquals(20.5f, first.temperature, 0.001);
        assertNull("a first flag of 1 drops the temperature", records.lastEntry().getValue().temperature);
        // Climb per second against the next record; the last record has none.
        assertEquals(30f / 60, first.climbRate, 0.001);
        assertEquals(20f / 120, records.higherEntry(records.firstKey()).getValue().climbRate, 0.001);
        assertEquals(0f, records.lastEntry().getValue().climbRate, 0.001);
        // Altitudes outside -30..5000 m are clamped; $OL records win over $OM ones.
        String ol = "$OLTIM,20261216,100000\n$OLCMP,\n$OLPRE,500,6000.0,19685.0\n$OLTMP,\n";
        NavigableMap<Long, LogParser.LogRecord> camera = LogParser.parseRecords(SNS_LOG + ol);
        assertEquals(1, camera.size());
        assertEquals(5000f, camera.firstEntry().getValue().altitudeMeters, 0.001);

        // The saved track's figures.
        TrackLog log = new TrackLog(SNS_LOG);
        assertEquals(100f, log.getMinAltitude(), 0.001);
        assertEquals(Integer.valueOf(996), log.getMinPressure());
        assertEquals(Integer.valueOf(1000), log.getMaxPressure());
        assertEquals(Integer.valueOf(998), log.getAvgPressure());
        assertEquals(20.5f, log.getMinTemperature(), 0.001);
        assertEquals(21.5f, log.getMaxTemperature(), 0.001);
        assertEquals(21.0f, log.getAvgTemperature(), 0.001);
        assertEquals(30f, log.getTotalPlusElevation(), 0.001);
        assertEquals(20f, log.getTotalMinusElevation(), 0.001);
        assertEquals(0.5f, log.getMaxVerticalSpeed(), 0.001);
        assertEquals(180000L, log.getEndTime() - log.getStartTime());
        assertEquals(9 * 3600000L, log.getStartTimeOffset());

        // Statistics skip missing values; with none at all there is no figure.
        FloatStatistics s = new FloatStatistics();
        s.addValue(1f);
        s.addValue(null);
        s.addInt(2);
        assertEquals(1.5f, s.average(), 0.001);
        assertEquals(2, s.count());
        assertNull(new FloatStatistics().average());
        assertNull(new FloatStatistics().sum());
    }

    @Test
    public void cameraLogListEntriesAndMerge() {
        Context context = RuntimeEnvironment.getApplication();
        // The GPS log list (first page) and the sensor log list (second page) name the same recording.
        ScheduleEntry gps = new ScheduleEntry(context);
        assertTrue(gps.parseRecord("0,GPS0007.LOG,123,0,20261216,093000,20261216,103000,+0900,+0900", 2, -1));
        assertTrue(gps.isValid());
        assertEquals(7, gps.getRecordNumber());
        assertEquals("GPS0007", gps.getRecordPrefix());
        assertEquals(context.getString(R.string.label_schedule_list, "07"), gps.getDisplayText());
        assertEquals(".LOG", gps.getSecondaryExtension());
        assertTrue("shown in the camera's time zone", gps.getStartDisplay().endsWith(" 18:30"));
        assertTrue(gps.getEndDisplay().endsWith(" 19:30"));

        ScheduleEntry sns = new ScheduleEntry(context);
        assertTrue(sns.parseRecord("0,GPS0007.SNS,123,0,20261216,092000,20261216,104500,+0900,+0900", 1, -1));
        assertTrue(sns.isActive());
        gps.mergeFrom(sns);
        assertEquals(".SNS", gps.getPrimaryExtension());
        assertTrue("merged range starts with the earlier log", gps.getStartDisplay().endsWith(" 18:20"));
        assertTrue("and ends with the later one", gps.getEndDisplay().endsWith(" 19:45"));

        // Offsets past +2400 are read as negative ones; lines missing times or dates are refused.
        ScheduleEntry odd = new ScheduleEntry(context);
        assertTrue(odd.parseRecord("0,GPS0008.LOG,124,0,20261216,093000,20261216,103000,+2500,+0000", 2, -1));
        assertEquals("-1000/-1000", odd.getOffsets());
        // A line whose end offset is left empty has nine fields; the missing offset reads as +0000.
        ScheduleEntry noEnd = new ScheduleEntry(context);
        assertTrue(noEnd.parseRecord("0,GPS0010.LOG,126,0,20261216,093000,20261216,103000,+0900,", 2, -1));
        assertEquals("+0900/+0000", noEnd.getOffsets());
        assertFalse(new ScheduleEntry(context).parseRecord("0,GPS0009.LOG,125,0,20261216, ,20261216,103000,+0900,+0900", 2, -1));
        assertFalse(new ScheduleEntry(context).parseRecord("0,GPS0009.LOG,125,0,2026XX16,093000,20261216,103000,+0900,+0900", 2, -1));
        assertFalse(new ScheduleEntry(context).parseRecord("", 2, -1));
    }
}
