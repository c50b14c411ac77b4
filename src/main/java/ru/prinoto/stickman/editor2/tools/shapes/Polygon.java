/*
 * A closed BezierCurve built either as a rectangle from a drag or by inserting points into its
 * edges. setStart fixes the center and setRectangle rebuilds four corners mirrored around it;
 * locateNewPoint finds the nearest edge within 50 units of a touch and the foot of the
 * perpendicular on it, and tryAddPoint inserts that point between the edge's ends. Edits and
 * scaling rebuild the path with updatePath(false), leaving the bounding box to be refreshed
 * separately.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.PointF;
import android.util.Log;

import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class Polygon extends BezierCurve {

    private PointF mCenterPoint = new PointF();

    public Polygon() {
        super();
    }

    @Override
    public void scale(float xCoef, float yCoef) {
        float xCoefActual = xCoef, yCoefActual = yCoef;

        if (xCoef < 1) {
            xCoefActual = mBb.getWidth() - 2 * BoundingBox.PADDING < 25.0f
                    ? 1 : xCoef;
        }

        if (yCoef < 1) {
            yCoefActual = mBb.getHeight() - 2 * BoundingBox.PADDING < 25.0f
                    ? 1 : yCoef;
        }

        mOpsMatrix.reset();
        // Reset first so the matrix holds only this scale about the box center.
        mOpsMatrix.postScale(xCoefActual, yCoefActual, mBb.getCenter().x, mBb.getCenter().y);

        mapPoints();

        updatePath(false);
    }

    private static final int ADD_POINT_THRESHOLD = 50;

    public BezierPoint[] locateNewPoint(PointF pos) {
        int p1Index = -1;
        int p2Index = -1;
        float minDist = Float.MAX_VALUE;
        float minProj = 0;

        for (int i = 0; i < mPoints.size(); i++) {
            // Wraps to 0 so the closing edge from the last point back to the first is also tested.
            int nexInd = i == mPoints.size() - 1 ? 0 : i + 1;
            PointF p1 = mPoints.get(i);
            PointF p2 = mPoints.get(nexInd);

            double alpha = MathUtils.getAngle(p1.x, p1.y, p2.x, p2.y)
                    - MathUtils.getAngle(p1.x, p1.y, pos.x, pos.y);

            // distance from pos to the edge line and the length of its projection on the edge
            float dist = (float) (Math.sin(alpha) * MathUtils.getLength(p1.x, p1.y, pos.x, pos.y));
            // With alpha as the angle between the edge and the line to pos, dist is the
            // perpendicular distance and proj the signed length along the edge.
            dist = Math.abs(dist);
            float proj = (float) (Math.cos(alpha) * MathUtils.getLength(p1.x, p1.y, pos.x, pos.y));
            // An edge is skipped when the projection lands past its far end or behind its start.
            boolean outsideRang = MathUtils.getLength(p1.x, p1.y, p2.x, p2.y) < Math.cos(alpha)
                    * MathUtils.getLength(p1.x, p1.y, pos.x, pos.y);
            boolean outsiteBack = Math.cos(alpha) < 0;
            boolean addHere = !outsideRang && !outsiteBack && dist < ADD_POINT_THRESHOLD;

            // The strict comparison keeps the first edge found on ties.
            if (addHere && dist < minDist) {
                minDist = dist;
                minProj = proj;
                p1Index = i;
                p2Index = nexInd;
            }

            Log.e("!>>>!!!!", outsideRang + " " + outsiteBack + " " + dist);
        }

        if (p1Index != -1 && p2Index != -1) {
            BezierPoint p1 = mPoints.get(p1Index);
            BezierPoint p2 = mPoints.get(p2Index);
            double alpha = MathUtils.getAngle(p1.x, p1.y, p2.x, p2.y);
            // The new point is p1 moved proj along the edge, e.g. edge (0,0)-(100,0) and pos
            // (40,10) give dist 10, proj 40 and point (40,0).
            float vx = (float) (minProj * Math.cos(alpha));
            float vy = (float) (minProj * Math.sin(alpha));
            BezierPoint newPoint = new BezierPoint(p1.x, p1.y);
            newPoint.offset(vx, vy);
            return new BezierPoint[] {p1, newPoint, p2};
        } else {
            return null;
        }
    }

    public void tryAddPoint(PointF pos) {
        BezierPoint[] res = locateNewPoint(pos);
        if (res != null) {
            // Inserting after p1 places a point on the closing edge at the end of the list,
            // between the last and first points.
            int insertInd = mPoints.indexOf(res[0]);
            mPoints.add(insertInd + 1, res[1]);

            updatePath(false);
        }
    }

    public void setStart(PointF startPoint) {
        mCenterPoint = startPoint;
    }

    public void setRectangle(PointF currentPoint) {
        // Corners mirror the drag around the center, e.g. center (100,100) and point (130,120)
        // give (70,80), (130,80), (130,120), (70,120).
        float a = currentPoint.x - mCenterPoint.x;
        float b = currentPoint.y - mCenterPoint.y;

        mPoints.clear();
        mPoints.add(new BezierPoint(mCenterPoint.x - a, mCenterPoint.y - b));
        mPoints.add(new BezierPoint(mCenterPoint.x + a, mCenterPoint.y - b));
        mPoints.add(new BezierPoint(mCenterPoint.x + a, mCenterPoint.y + b));
        mPoints.add(new BezierPoint(mCenterPoint.x - a, mCenterPoint.y + b));

        // The box is not refreshed here.
        updatePath(false);
    }

}
