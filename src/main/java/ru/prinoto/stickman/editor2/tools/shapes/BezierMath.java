/*
 * Cubic Bézier helpers: the curve point at a parameter t, linear interpolation between two points,
 * and a sampled nearest-point search on one segment.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Pair;

import ru.prinoto.stickman.utils.MathUtils;

public final class BezierMath {

    private static final float BEZIER_SEARCH_STEP = 0.01f;

    /**
     * Samples t = 0, 0.01, 0.02 and on while t <= 1, and returns the smallest distance to from and
     * its t; ties keep the smaller t.
     */
    static Pair<Float, Float> distance(PointF from, PointF p1, PointF p2, PointF p3, PointF p4) {

        float dist = Float.MAX_VALUE;
        float closestT = 0;

        float t = 0f;
        while (t <= 1) {
            PointF sample = bezier(p1, p2, p3, p4, t);
            float curDist = MathUtils.getLength(from.x, from.y, sample.x, sample.y);
            if (curDist < dist) {
                dist = curDist;
                closestT = t;
            }
            t = BEZIER_SEARCH_STEP + t;
        }

        return new Pair<>(dist, closestT);
    }

    /**
     * Weights u^3, 3tu^2, 3t^2u and t^3 sum to 1, so t = 0 gives p0 and t = 1 gives p3.
     */
    public static PointF bezier(PointF p0, PointF p1, PointF p2, PointF p3, float t) {
        float u = 1 - t;
        return new PointF(
            (float) (Math.pow(u, 3) * p0.x + 3 * t * Math.pow(u, 2) * p1.x + 3.0 * Math.pow(t, 2) * u * p2.x + Math.pow(t, 3) * p3.x),
            (float) (Math.pow(u, 3) * p0.y + 3 * t * Math.pow(u, 2) * p1.y + 3.0 * Math.pow(t, 2) * u * p2.y + Math.pow(t, 3) * p3.y));
    }

    public static PointF between(PointF p0, PointF p1, float t) {
        return new PointF(p0.x * (1 - t) + p1.x * t, p0.y * (1 - t) + p1.y * t);
    }
}
