/*
 * A PointF with a unique integer id and a PointHandler hit box that follows it. Equality and
 * hashing go by the id, not the coordinates. Subclasses report their kind through getType and
 * extend updateHandlers and map.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Matrix;
import android.graphics.PointF;

import ru.prinoto.stickman.utils.MathUtils;

public class DraggablePoint extends PointF {

    public static int ID_COUNT = 0;
    /**
     * Each instance takes the next value of the shared counter, so copies at the same coordinates
     * still compare unequal.
     */
    public int mId = ID_COUNT++;


    /**
     * A reused buffer for mapPoints, so map allocates nothing per call.
     */
    private float[] mOps = new float[2];
    public boolean mXPinned = false;
    public boolean mYPinned = false;

    public PointHandler mHandler;

    public enum TYPE {DRAGGABLE, BEZIER, CONTROL, INTERACTIVE};

    public DraggablePoint() {
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public DraggablePoint(float x, float y) {
        super(x, y);
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public DraggablePoint(PointF coordinate) {
        super(coordinate.x, coordinate.y);
        mHandler = new PointHandler(this);
        updateHandlers();
    }

    public void updateHandlers() {
        mHandler.updateBB();
    }

    public void map(Matrix matrix) {
        mOps[0] = x;
        mOps[1] = y;
        matrix.mapPoints(mOps);
        set(mOps[0], mOps[1]);
        // The handler box is refreshed after the move so hit testing uses the new position.
        updateHandlers();
    }

    public boolean isControl() {
        return false;
    }

    public float distanceTo(PointF another) {
        return MathUtils.getLength(x, y, another.x, another.y);
    }

    public TYPE getType () {
        return TYPE.DRAGGABLE;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DraggablePoint && this.mId == ((DraggablePoint) o).mId;
    }

    @Override
    public int hashCode() {
        return mId;
    }
}
