/*
 * Passes both constructors straight to PointHandler and adds no behaviour of its own.
 */
package ru.prinoto.stickman.editor2.tools.points;

public class RotatingPointHandler extends PointHandler {

    public RotatingPointHandler(DraggablePoint p) {
        super(p);
    }

    public RotatingPointHandler(DraggablePoint p, float bbSize) {
        super(p, bbSize);
    }
}
