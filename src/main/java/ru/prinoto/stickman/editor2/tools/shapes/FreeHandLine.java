/*
 * Draws a freehand stroke stored as a flat list of BezierPoint in mPoints, where a point marked
 * END closes one sub-line and the next point begins another. updatePath splits the list at END
 * points and draws each sub-line as cubic segments over groups of three points with a straight
 * tail; updateRoughPath draws the same points as a plain polyline. Both rebuild mPath from scratch
 * and refresh the bounding box only when asked. Scaling maps the points through mOpsMatrix and
 * rebuilds the curve, while moving and rotating leave the line unchanged.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreeHandLine extends Shape {

    /**
     * Does nothing; no point is added through this method.
     */
    public void add(BezierPoint newPoint) {
    }

    public Path updateRoughPath(boolean updateBb) {
        mPath.reset();
        
        if (mPoints.size() != 0) {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

            for (int i = 1; i < mPoints.size(); i++) {
                final BezierPoint point = mPoints.get(i);

                // an END point inside the list starts a new sub-line at the following point
                if (point.mProp == BezierPoint.PROP.END && i != mPoints.size() - 1) {
                    // The END point itself gets no segment, and on the next iteration the
                    // following point receives a zero-length lineTo onto itself.
                    BezierPoint nxt = mPoints.get(i + 1);
                    mPath.moveTo(nxt.x, nxt.y);
                } else {
                    mPath.lineTo(mPoints.get(i).x, mPoints.get(i).y);
                }

            }
        }
        if (updateBb) {
            mBb.update();
        }

        return mPath;
    }

    @Override
    public Path updatePath(boolean updateBb) {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() != 0) {
            // Each sub-line ends with its own END point, so none is empty; points after the last
            // END join no line and are not drawn.
            List<List<BezierPoint>> lines = new LinkedList<>();
            List<BezierPoint> currentLine = new LinkedList<>();
            for (int i = 0; i < mPoints.size(); i++) {
                final BezierPoint point = mPoints.get(i);
                if (point.mProp == BezierPoint.PROP.END) {
                    currentLine.add(point);
                    lines.add(currentLine);
                    currentLine = new LinkedList<>();
                } else {
                    currentLine.add(point);
                }
            }

            for (List<BezierPoint> line : lines) {
                mPath.moveTo(line.get(0).x, line.get(0).y);
                int i = 0;
                // For a 7-point line only i = 0 runs, drawing a cubic through points 1, 2 to 3;
                // the tail below then adds straight segments to points 4, 5 and 6.
                for (i = 0; i < line.size() - 4; i = i + 3) {
                    BezierPoint start = line.get(i);
                    BezierPoint control1 = line.get(i + 1);
                    BezierPoint control2 = line.get(i + 2);
                    BezierPoint end = line.get(i + 3);

                    mPath.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
                }
                // the last three points are joined with straight segments
                BezierPoint pp1 = line.get(Math.max(0, line.size() - 3));
                // For 1- or 2-point lines the clamping repeats indices, e.g. 2 points give 0, 0,
                // 1.
                BezierPoint pp2 = line.get(Math.max(0, line.size() - 2));
                BezierPoint pp3 = line.get(line.size() - 1);
                mPath.lineTo(pp1.x, pp1.y);
                mPath.lineTo(pp2.x, pp2.y);
                mPath.lineTo(pp3.x, pp3.y);

            }
        }

        if (updateBb) {
            mBb.update();
        }

        return mPath;
    }

    /**
     * Builds cubics over the whole list, ignoring END marks, with no straight tail and no box
     * refresh.
     */
    public void optimize() {
        mPath.reset();
        mPath.incReserve(mPoints.size());

        if (mPoints.size() == 0) {
            return;
        }

        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
        for (int i = 0; i < mPoints.size() - 4; i = i + 3) {
            BezierPoint start = mPoints.get(i);
            BezierPoint control1 = mPoints.get(i + 1);
            BezierPoint control2 = mPoints.get(i + 2);
            BezierPoint end = mPoints.get(i + 3);

            mPath.cubicTo(control1.x, control1.y, control2.x, control2.y, end.x, end.y);
        }

    }

    

    /**
     * Left empty, so moving does not change the points or the path.
     */
    @Override
    public void shiftBy(float dx, float dy) {

    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    /**
     * Left empty, so BoundingBox.handleRotating only refreshes the frame for this shape.
     */
    @Override
    public void rotate(float degree) {

    }

    @Override
    public void scale(float xCoef, float yCoef) {
        float xCoefActual = xCoef, yCoefActual = yCoef;
        
        // Shrinking stops once the box minus padding drops below 25, e.g. width 60 gives 60 - 40 =
        // 20, so 0.9 becomes 1.
        if (xCoef < 1) {
            xCoefActual = mBb.getWidth() - 2 * BoundingBox.PADDING < 25.0f ? 1
                    : xCoef;
        }

        if (yCoef < 1) {
            yCoefActual = mBb.getHeight() - 2 * BoundingBox.PADDING < 25.0f ? 1
                    : yCoef;
        }

        // Reset so the matrix holds only this scale about the box center.
        mOpsMatrix.reset();
        mOpsMatrix.postScale(xCoefActual, yCoefActual, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();

        // The box is not refreshed here; BoundingBox.handleRescaling calls update() after scaling.
        updatePath(false);
    }

    @Override
    public FreeHandLine clone() throws CloneNotSupportedException {
        FreeHandLine newShape = new FreeHandLine();
        // Each point is taken through copy() before the path and box of the clone are built.
        for (int i = 0; i < mPoints.size(); i++) {
            newShape.mPoints.add(mPoints.get(i).copy());
        }
        newShape.mStrokeColor = mStrokeColor;
        newShape.mFillColor = mFillColor;

        newShape.updatePath(true);
        newShape.updateHandlers();
        return newShape;
    }

  

}
