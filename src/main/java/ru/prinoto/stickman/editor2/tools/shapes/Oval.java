/*
 * An ellipse shape whose outline lives directly in mPath and whose only tracked point is
 * mCenterPoint. setStart and setRadius build an axis-aligned ellipse from a drag, while shiftBy,
 * rotate and scale each load one transform into mOpsMatrix, move the center with it and transform
 * the path with it, so center and outline stay in step. updatePath does not rebuild the outline;
 * it only refreshes the bounding box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

public class Oval extends Shape {
    private PointF mCenterPoint = new PointF();

    @Override
    public Path updatePath(boolean updateBB) {
        // The flag is ignored; the box is refreshed on every call.
        mBb.update();

        return mPath;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    @Override
    public void shiftBy(float dx, float dy) {
        // setTranslate replaces the matrix contents, so no earlier transform is reapplied.
        mOpsMatrix.setTranslate(dx, dy);

        mapPoints();

        mPath.transform(mOpsMatrix);

        updatePath(false);
    }

    @Override
    public void rotate(float degree) {
        // Rotates about the box center; the box then becomes the axis-aligned bounds of the
        // rotated outline.
        mOpsMatrix.setRotate(degree, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();

        mPath.transform(mOpsMatrix);

        updatePath(false);
    }

    @Override
    public void scale(float xCoef, float yCoef) {
        float xCoefActual = xCoef, yCoefActual = yCoef;
        
        // Same shrink limit as the other shapes: below a padded size of 25 a shrinking factor
        // becomes 1.
        if (xCoef < 1) {
            xCoefActual = mBb.getWidth() - 2 * BoundingBox.PADDING < 25.0f ? 1
                    : xCoef;
        }

        if (yCoef < 1) {
            yCoefActual = mBb.getHeight() - 2 * BoundingBox.PADDING < 25.0f ? 1
                    : yCoef;
        }

        mOpsMatrix.reset();
        mOpsMatrix.postScale(xCoefActual, yCoefActual, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();

        mPath.transform(mOpsMatrix);
        updatePath(false);
    }

    public void setStart(PointF startPoint) {
        // Stores the caller's PointF itself, so later transforms move that same object.
        mCenterPoint = startPoint;
    }

    public void setRadius(PointF currentPoint) {
        mPath.reset();

        // Half-axes from the drag, e.g. center (100,100) and point (160,130) give a 40..160 by
        // 70..130 oval.
        float a = Math.abs(currentPoint.x - mCenterPoint.x);
        float b = Math.abs(currentPoint.y - mCenterPoint.y);

        RectF r = new RectF();
        r.bottom = mCenterPoint.y + b;
        r.top = mCenterPoint.y - b;
        r.right = mCenterPoint.x + a;
        r.left = mCenterPoint.x - a;
        // The box is not refreshed here.
        mPath.addOval(r, Path.Direction.CW);
    }

    @Override
    protected void mapPoints() {
        PointF p1 = mCenterPoint;
        float[] points = new float[] {p1.x, p1.y};
        mOpsMatrix.mapPoints(points);

        p1.x = points[0];
        p1.y = points[1];
    }
    
    /**
     * New PointF and Path objects, so transforming the copy leaves this oval untouched; only
     * center and path are copied.
     */
    public Oval copy() {
        Oval o = new Oval();
        o.mCenterPoint = new PointF();
        o.mCenterPoint.set(mCenterPoint);
        
        o.mPath = new Path(mPath);
        
        return o;
    }
}
