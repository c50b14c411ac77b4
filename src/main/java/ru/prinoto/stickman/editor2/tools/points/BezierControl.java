/*
 * A Bezier handle tied to its owning BezierPoint, the master. It reports its distance and offset
 * from the master and can snap back onto it. Every method apart from the accessors reads the
 * master, so the master must be non-null.
 */
package ru.prinoto.stickman.editor2.tools.points;

import ru.prinoto.stickman.utils.MathUtils;

public class BezierControl extends DraggablePoint {

    private BezierPoint mMaster;

    public BezierControl(BezierPoint master, float x, float y) {
        super(x, y);
        mMaster = master;
    }

    public BezierPoint getMaster() {
        return mMaster;
    }

    public void setMaster(BezierPoint master) {
        mMaster = master;
    }

    @Override
    public boolean isControl() {
        return true;
    }

    /**
     * Норма
     */
    public float getLength() {
        return MathUtils.getLength(x, y, mMaster.x, mMaster.y);
    }

    public float[] getVector() {
        // Example: a control at (5, 7) with its master at (2, 3) gives {3, 4}.
        return new float[]{x - mMaster.x, y - mMaster.y};
    }

    @Override
    public TYPE getType() {
        return TYPE.CONTROL;
    }

    public void reset() {
        set(mMaster.x, mMaster.y);
    }
}
