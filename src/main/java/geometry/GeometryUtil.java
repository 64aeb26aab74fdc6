package geometry;

import android.graphics.PointF;

/** Plane geometry used by the crop screen and the tone curve view. */
public final class GeometryUtil {

    private GeometryUtil() {
    }

    /** Distance between (x1,y1) and (x2,y2). */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /** Distance from (px,py) to the infinite line through (x1,y1) and (x2,y2). */
    public static float pointLineDistance(float x1, float y1, float x2, float y2, float px, float py) {
        float length = distance(x1, y1, x2, y2);
        if (length == 0.0f) {
            return distance(x1, y1, px, py);
        }
        return Math.abs((x2 - x1) * (y1 - py) - (x1 - px) * (y2 - y1)) / length;
    }

    /** Distance from (px,py) to the segment from (x1,y1) to (x2,y2). */
    public static float distanceToSegment(float x1, float y1, float x2, float y2, float px, float py) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        float lengthSq = dx * dx + dy * dy;
        if (lengthSq == 0.0f) {
            return distance(x1, y1, px, py);
        }
        float t = ((px - x1) * dx + (py - y1) * dy) / lengthSq;
        t = Math.max(0.0f, Math.min(1.0f, t));
        return distance(x1 + t * dx, y1 + t * dy, px, py);
    }

    /**
     * Intersection of the line through a1 and a2 with the line through b1 and b2. Parallel lines
     * give a point at infinity (coordinates NaN or infinite).
     */
    public static PointF intersection(PointF a1, PointF a2, PointF b1, PointF b2) {
        float d = (a1.x - a2.x) * (b1.y - b2.y) - (a1.y - a2.y) * (b1.x - b2.x);
        float a = a1.x * a2.y - a1.y * a2.x;
        float b = b1.x * b2.y - b1.y * b2.x;
        float x = (a * (b1.x - b2.x) - (a1.x - a2.x) * b) / d;
        float y = (a * (b1.y - b2.y) - (a1.y - a2.y) * b) / d;
        return new PointF(x, y);
    }

    /**
     * Sets result to the line through point that is parallel to the line from lineStart to
     * lineEnd: result.start is point and result.end is point moved by the direction vector.
     */
    public static void computeParallelLine(PointF lineStart, PointF lineEnd, PointF point, ParallelLine result) {
        result.start = new PointF(point.x, point.y);
        result.end = new PointF(point.x + (lineEnd.x - lineStart.x), point.y + (lineEnd.y - lineStart.y));
    }
}
