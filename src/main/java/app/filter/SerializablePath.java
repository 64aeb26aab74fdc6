/*
 * Keeps a list of every moveTo and lineTo alongside the drawn Path geometry, so a stroke can be
 * serialized and rebuilt at another size. scaled() replays that list into a new SerializablePath
 * with each coordinate multiplied, and the new path records its own list, so it can be scaled
 * again. Only these two operations are recorded: curves, closes and other Path calls change the
 * drawing but are lost from the list and from scaled copies. android.graphics.Path is not
 * Serializable, so the serialized state is just the segment list and the counter.
 */
package app.filter;

import android.graphics.Path;

import app.util.AppLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class SerializablePath extends Path implements Serializable {
    /**
     * Ordered exactly as the calls were made; scaled depends on that order, because each LINE_TO
     * continues from the point before it.
     */
    private ArrayList<Segment> segments = new ArrayList();
    /**
     * Counts lineTo calls since the last moveTo; moveTo resets it to 0.
     */
    private int lineCount = 0;

    public SerializablePath() {
    }

    /**
     * Example: moveTo(10, 20) then lineTo(30, 40) scaled by 0.5 gives moveTo(5, 10) then
     * lineTo(15, 20); the source path is left unchanged.
     */
    public SerializablePath scaled(float scale) {
        if (AppLogger.isDebugLoggable()) {
            AppLogger.debugIfLoggable("SeriarizedPath", "SeriarizedPath.scalePath() scale: " + scale);
        }

        SerializablePath result = new SerializablePath();
        Iterator iterator = this.segments.iterator();

        while(iterator.hasNext()) {
            Segment seg = (Segment)iterator.next();
            if (seg.getType().equals(Segment.SegmentType.MOVE_TO)) {
                result.moveTo(seg.getX() * scale, seg.getY() * scale);
            } else if (seg.getType().equals(Segment.SegmentType.LINE_TO)) {
                result.lineTo(seg.getX() * scale, seg.getY() * scale);
            }
        }

        return result;
    }

    @Override
    public void lineTo(float x, float y) {
        this.segments.add(new LineSegment(x, y));
        ++this.lineCount;
        // The segment is recorded before the geometry is updated, so the list and the drawn path
        // stay in step for every call that goes through this override.
        super.lineTo(x, y);
    }

    @Override
    public void moveTo(float x, float y) {
        this.segments.add(new MoveSegment(x, y));
        this.lineCount = 0;
        super.moveTo(x, y);
    }

    /**
     * A recorded path operation: its kind plus the single point it targets, in the path's own
     * coordinates.
     */
    public static interface Segment {
        SegmentType getType();

        float getX();

        float getY();

        enum SegmentType {
            LINE_TO,
            MOVE_TO
        }
    }

    /**
     * Immutable point for a lineTo; Serializable so the segment list can be serialized with the
     * path.
     */
    public static class LineSegment implements Segment, Serializable {
        private float x;
        private float y;

        public LineSegment(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public float getX() {
            return this.x;
        }

        @Override
        public float getY() {
            return this.y;
        }

        @Override
        public SegmentType getType() {
            return SegmentType.LINE_TO;
        }
    }

    /**
     * Immutable point for a moveTo, starting a new contour when the path is replayed.
     */
    public static class MoveSegment implements Segment, Serializable {
        private float x;
        private float y;

        public MoveSegment(float x, float y) {
            this.x = x;
            this.y = y;
        }

        @Override
        public float getX() {
            return this.x;
        }

        @Override
        public float getY() {
            return this.y;
        }

        @Override
        public SegmentType getType() {
            return SegmentType.MOVE_TO;
        }
    }
}
