/*
 * A PointHandler subtype that only forwards its two constructors and changes no behaviour.
 */
package ru.prinoto.stickman.editor2.tools.points;

public class ScalingPointHandler extends PointHandler {

    public ScalingPointHandler(DraggablePoint p) {
        super(p);
    }

    public ScalingPointHandler(DraggablePoint p, float bbSize) {
        super(p, bbSize);
    }
}
