/*
 * An anchor point of a Bezier curve that owns two control handles and moves them with itself under
 * a matrix. It can be deep-copied. Controls start at the anchor's own position, and mProp holds a
 * START, NO or END marker.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

public class BezierPoint extends DraggablePoint {

    public enum PROP {START, NO, END};

    public BezierControl mControl1;
    public BezierControl mControl2;
    public PROP mProp = PROP.NO;

    public BezierPoint(float x, float y) {
        super(x, y);
        ensureControlPoints();
    }

    public BezierPoint(PointF coordinate) {
        super(coordinate.x, coordinate.y);
        ensureControlPoints();
    }

    /**
     * With withControls false both controls stay null, which is why updateHandlers and map check
     * them.
     */
    public BezierPoint(PointF coordinate, boolean withControls) {
        super(coordinate.x, coordinate.y);
        if (withControls) {
            ensureControlPoints();
        }
    }

    public BezierPoint(BezierPoint another) {
        super(another.x, another.y);
        this.mProp = another.mProp;
        // Fresh controls are made with this point as master and then moved to the source's
        // coordinates, so the copy shares no control objects. The source must have both controls.
        ensureControlPoints();
        this.mControl1.set(another.mControl1.x, another.mControl1.y);
        this.mControl2.set(another.mControl2.x, another.mControl2.y);
    }

    public void ensureControlPoints() {
        if (mControl1 == null) {
            mControl1 = new BezierControl(this, x, y);
        }
        if (mControl2 == null) {
            mControl2 = new BezierControl(this, x, y);
        }
    }

    @Override
    public void updateHandlers() {
        super.updateHandlers();
        // The DraggablePoint constructor calls this override before the controls are assigned, so
        // the null checks are needed even for points that later get controls.
        if (mControl1 != null) {
            mControl1.updateHandlers();
        }
        if (mControl2 != null) {
            mControl2.updateHandlers();

        }
    }

    @Override
    public void map(Matrix matrix) {
        super.map(matrix);
        if (mControl1 != null) {
            mControl1.map(matrix);
        }
        if (mControl2 != null) {
            mControl2.map(matrix);

        }
    }

    public BezierPoint copy() {
        return new BezierPoint(this);
    }


    @Override
    public String toString() {
        return "BezierPoint("+x+", "+y+")";
    }

    @Override
    public TYPE getType() {
        return TYPE.BEZIER;
    }

    /**
     * A point counts as sharp when both handles lie closer than 1.0 to the anchor, as they do
     * right after ensureControlPoints.
     */
    public boolean isSharp() {
        return distanceTo(mControl1) < 1.0f && distanceTo(mControl2) < 1.0f;
    }
}
