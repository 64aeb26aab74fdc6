package geometry;

import android.graphics.PointF;

/** Vectors in the plane, kept as PointF. */
public final class VectorUtils {

    private VectorUtils() {
    }

    /** The vector from the origin to the point, as a new PointF the caller may keep. */
    public static PointF fromPoint(PointF point) {
        return new PointF(point.x, point.y);
    }
}
