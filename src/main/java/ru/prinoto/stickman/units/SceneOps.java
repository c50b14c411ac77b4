/*
 * Moves or scales a whole scene by applying one android Matrix to every point of every unit in
 * every frame. The translation and uniform-scaling helpers are built on applyMatrix and then
 * refresh each unit's bounding box.
 */
package ru.prinoto.stickman.units;

import android.graphics.Matrix;

public class SceneOps {

    public static void moveBy(Scene s, float dx, float dy) {
        Matrix op = new Matrix();
        op.setTranslate(dx, dy);

        applyMatrix(s, op);

        // update bboxes
        for (Frame frame : s.mFrames) {
            for (Unit unit : frame.getUnits()) {
                unit.updateBoundingBox();
            }
        }
    }

    public static void scale(Scene s, float ds, float[] pivot) {
        Matrix op = new Matrix();
        // Scales uniformly about pivot[0], pivot[1], so pivot needs at least two entries.
        op.setScale(ds, ds, pivot[0], pivot[1]);

        applyMatrix(s, op);

        for (Frame frame : s.mFrames) {
            for (Unit unit : frame.getUnits()) {
                // Each unit's mScale is multiplied as well, so the stored scale follows the
                // transformed geometry.
                unit.mScale *= ds;
                unit.updateBoundingBox();
            }
        }

    }

    public static void applyMatrix(Scene s, Matrix m) {
        for (Frame frame : s.mFrames) {
            for (Unit unit : frame.getUnits()) {
                for (UPoint p : unit.getPoints()) {
                    Unit.applyMatrix(p, m);
                }
            }
        }
    }


}
