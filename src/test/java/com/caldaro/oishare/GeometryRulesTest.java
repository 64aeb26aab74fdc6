package com.caldaro.oishare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import geometry.GeometryUtil;
import geometry.ParallelLine;
import geometry.VectorUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plane geometry the crop frame, the tone curve and the signs rest on. */
@RunWith(RobolectricTestRunner.class)
public class GeometryRulesTest {

    @Test
    public void distancesToPointsLinesAndSegments() {
        assertEquals(5f, GeometryUtil.distance(0, 0, 3, 4), 1e-5f);
        // To the line through (0,0)-(10,0) and to the segment between them, from inside and past its end.
        assertEquals(3f, GeometryUtil.pointLineDistance(0, 0, 10, 0, 5, 3), 1e-5f);
        assertEquals(3f, GeometryUtil.pointLineDistance(0, 0, 10, 0, 20, -3), 1e-5f);
        assertEquals(3f, GeometryUtil.distanceToSegment(0, 0, 10, 0, 5, 3), 1e-5f);
        assertEquals(5f, GeometryUtil.distanceToSegment(0, 0, 10, 0, 13, 4), 1e-5f);
        // A line or segment of no length is its point.
        assertEquals(5f, GeometryUtil.pointLineDistance(1, 1, 1, 1, 4, 5), 1e-5f);
        assertEquals(5f, GeometryUtil.distanceToSegment(1, 1, 1, 1, 4, 5), 1e-5f);
    }

    @Test
    public void linesMeetWhereBothPass() {
        PointF p = GeometryUtil.intersection(new PointF(0, 0), new PointF(4, 4), new PointF(0, 4), new PointF(4, 0));
        assertEquals(2f, p.x, 1e-5f);
        assertEquals(2f, p.y, 1e-5f);
        // A turned crop frame's top edge meets the vertical through the frame's right side.
        p = GeometryUtil.intersection(new PointF(0, 10), new PointF(100, 20), new PointF(50, 0), new PointF(50, 100));
        assertEquals(50f, p.x, 1e-4f);
        assertEquals(15f, p.y, 1e-4f);
        // Parallel lines never meet.
        p = GeometryUtil.intersection(new PointF(0, 0), new PointF(1, 1), new PointF(0, 1), new PointF(1, 2));
        assertFalse(Float.isFinite(p.x) && Float.isFinite(p.y));
    }

    @Test
    public void parallelLineThroughAPointAndVectors() {
        ParallelLine line = new ParallelLine(0, 0, 0, 0);
        GeometryUtil.computeParallelLine(new PointF(1, 1), new PointF(4, 5), new PointF(10, 0), line);
        assertEquals(new PointF(10, 0), line.start);
        assertEquals(new PointF(13, 4), line.end);
        // The new line keeps the direction and passes through the point at the distance between the two lines.
        assertEquals(0f, GeometryUtil.pointLineDistance(line.start.x, line.start.y, line.end.x, line.end.y, 10, 0), 1e-5f);
        assertEquals(GeometryUtil.pointLineDistance(1, 1, 4, 5, 10, 0),
                GeometryUtil.pointLineDistance(line.start.x, line.start.y, line.end.x, line.end.y, 1, 1), 1e-4f);
        PointF point = new PointF(3, -2);
        PointF v = VectorUtils.fromPoint(point);
        assertTrue(v.equals(3, -2));
        assertNotSame(point, v);
        point.set(0, 0);
        assertTrue(v.equals(3, -2));
    }
}
