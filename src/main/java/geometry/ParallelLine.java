package geometry;

import android.graphics.PointF;

/** A straight line given by two points on it, start and end. */
public class ParallelLine {

    public PointF start;
    public PointF end;

    public ParallelLine(float startX, float startY, float endX, float endY) {
        start = new PointF(startX, startY);
        end = new PointF(endX, endY);
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
