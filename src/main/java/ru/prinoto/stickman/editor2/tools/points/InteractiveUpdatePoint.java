/*
 * A draggable point tied to one Bezier curve segment and a holdPoint value, both fixed at
 * construction. It reports the INTERACTIVE type so callers can tell it apart.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

/**
 * An interactor which moves along a segment.
 */
public class InteractiveUpdatePoint extends DraggablePoint {

    public final BezierCurve.Segment segment;
    public final float holdPoint;

    public InteractiveUpdatePoint(PointF coordinate, BezierCurve.Segment segment, float holdPoint) {
        super(coordinate);
        this.segment = segment;
        this.holdPoint = holdPoint;
    }

    @Override
    public TYPE getType() {
        return TYPE.INTERACTIVE;
    }
}
