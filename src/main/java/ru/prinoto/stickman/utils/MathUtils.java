/*
 * Plane geometry helpers: the angle and the length of the segment between two points.
 */
package ru.prinoto.stickman.utils;

import android.graphics.PointF;

public class MathUtils {

    /** angle of the vector (x1,y1)->(x2,y2) in radians */
    public static double getAngle(float x1, float y1, float x2, float y2) {
        // The result is in (-π, π], with 0 along +x. For example, (0,0) to (0,1) gives π/2.
        return Math.atan2(y2 - y1, x2 - x1);
    }

    public static float getLength(float x1, float y1, float x2, float y2) {
        // Math.hypot avoids overflow in the intermediate squares.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static float getLength(PointF p1, PointF p2) {
        return getLength(p1.x, p1.y, p2.x, p2.y);
    }
}
