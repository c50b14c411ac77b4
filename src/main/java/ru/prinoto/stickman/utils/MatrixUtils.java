package ru.prinoto.stickman.utils;

import android.graphics.Matrix;

import ru.prinoto.stickman.units.UPoint;

public class MatrixUtils {

    private static final float[] sValues = new float[9];
    private static final float[] sPoint = new float[2];

    /** the scale that the matrix applies */
    public static synchronized float getMatrixMultiplier(Matrix m) {
        m.getValues(sValues);
        return (float) Math.hypot(sValues[Matrix.MSCALE_X], sValues[Matrix.MSKEW_Y]);
    }

    /** maps the point through the matrix, in place */
    public static synchronized void translatePoint(Matrix m, UPoint p) {
        sPoint[0] = p.x;
        sPoint[1] = p.y;
        m.mapPoints(sPoint);
        p.x = sPoint[0];
        p.y = sPoint[1];
    }
}
