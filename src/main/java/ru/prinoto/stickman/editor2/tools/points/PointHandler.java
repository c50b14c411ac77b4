/*
 * Keeps a square hit box centred on its point, with the side divided by the editor's current scale
 * factor so the box keeps a constant on-screen size. The side is doubled when mExtraSize is set.
 */
package ru.prinoto.stickman.editor2.tools.points;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class PointHandler {

    public DraggablePoint mPoint;
    public static Paint sPaint = new Paint();
    public boolean mExtraSize = false;

    private float DEFAULT_BB_SIDE = 70;
    private float mSide = DEFAULT_BB_SIDE;
    public RectF mBb = new RectF();

    static {
        sPaint.setColor(Color.YELLOW);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(4);
    }

    public PointHandler(DraggablePoint p) {
        mPoint = p;
        updateBB();
    }

    public PointHandler(DraggablePoint p, float bbSize) {
        mPoint = p;
        this.DEFAULT_BB_SIDE = bbSize;
        mSide = bbSize;
        updateBB();
    }

    public void updateBB() {
        float scale = CommandsManager.sInstance.getScaleFactor();
        if (mExtraSize) {
            mSide = DEFAULT_BB_SIDE * 2 / scale;
        } else {
            mSide = DEFAULT_BB_SIDE / scale;
        }
        // The paint is static, so this stroke width applies to every handler and is set by
        // whichever one updated last.
        sPaint.setStrokeWidth(4 / scale);
        // Example: a side of 70 at scale 2 gives 35, so the box spans x-17.5 to x+17.5.
        mBb.set(mPoint.x - mSide/2, mPoint.y - mSide / 2, mPoint.x + mSide / 2, mPoint.y + mSide / 2);
    }

    public float getSize() {
        return mSide;
    }

    public DraggablePoint getPoint() {
        return mPoint;
    }
}
