/*
 * Models an editable cubic Bézier shape as an ordered list of BezierPoint anchors, each with an
 * incoming control mControl1 and an outgoing control mControl2. Neighbouring anchors are joined by
 * one cubic segment that runs from the first anchor's mControl2 through the second's mControl1. A
 * closed curve adds one more segment, from the last anchor back to the first. Transforms, handler
 * drags, splitting and smoothing change anchors and controls, and updatePath then rebuilds mPath
 * for draw. Hit tests and nearest-position searches sample each segment through BezierMath, and
 * Segment and BezierPosition carry their results.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.graphics.ColorUtils;
import android.util.Pair;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.UndoRedoManager;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.InteractiveUpdatePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class BezierCurve extends Shape {

    /** precision for clicking points and control points  */
    protected static final float POINT_CATCH_PRECISION = 40F;

    /** precision for clicking the curve  */
    protected static final float CURVE_CATCH_PRECISION = 40F;

    /** curve and control points lines color */
    public int mControlsColor = Color.DKGRAY;

    UndoRedoManager mUndoManager = new UndoRedoManager();

    public BezierCurve() {
        mFillColor = BezierTool.DEFAULT_FILL_COLOR;
        mStrokeColor = BezierTool.DEFAULT_STROKE_COLOR;
        mStrokeWidth = BezierTool.DEFAULT_STROKE_WIDTH;
        updatePath(true);
    }

    public BezierCurve(int fillColor, int strokeColor, float strokeWidth) {
        mFillColor = fillColor;
        mStrokeColor = strokeColor;
        mStrokeWidth = strokeWidth;
        updatePath(true);
    }

    public BezierCurve(BezierCurve anotherCurve) {
        setCurve(anotherCurve);
    }

    public void writeUndo() {
    }

    public boolean undo() {
        return true;
    }

    /**
     * Clears first so no old points survive, then adds each copy through addPoint so its controls
     * are ensured; the path is rebuilt only after mIsClosed is copied, because updatePath reads it
     * to decide on the closing segment.
     */
    void setCurve(BezierCurve anotherCurve) {
        clear();
        for (int i = 0; i < anotherCurve.mPoints.size(); i++) {
            BezierPoint copy = new BezierPoint(anotherCurve.mPoints.get(i));
            addPoint(copy);
        }
        mStrokeColor = anotherCurve.mStrokeColor;
        mFillColor = anotherCurve.mFillColor;
        mControlsColor = anotherCurve.mControlsColor;
        mStrokeWidth = anotherCurve.mStrokeWidth;
        mIsClosed = anotherCurve.mIsClosed;
        updatePath(true);
        updateHandlers();
    }

    /**
     * Clears the curve and resets everything
     */
    @Override
    public void clear() {
        super.clear();
        mIsClosed = false;
    }

    /**
     * Adds a point to the curve
     */
    public void addPoint(BezierPoint point) {
        // Done before the point joins the list, since updatePath, catchCurve and
        // findClosestPosition read both controls of every neighbouring pair.
        point.ensureControlPoints();
        mPoints.add(point);
    }

    /**
     * Rebuilds mPath from scratch: a moveTo at the first anchor, then one cubicTo per neighbouring
     * pair. For example, anchors A, B, C give A-B and B-C, plus C-A when closed. mBb is updated
     * only when updateBB is true and there is at least one point, and the transform methods pass
     * false.
     */
    @Override
    public Path updatePath(boolean updateBB) {
        mPath.reset();

        if (mPoints.size() == 0) {
            // do nothing
        } else {
            mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

            for (int idx = 0; idx < mPoints.size() - 1; idx++) {
                BezierPoint point1 = mPoints.get(idx);
                BezierPoint point2 = mPoints.get(idx + 1);

                BezierControl firstCtrl = point1.mControl2;
                BezierControl secondCtrl = point2.mControl1;

                mPath.cubicTo(firstCtrl.x, firstCtrl.y, secondCtrl.x, secondCtrl.y, point2.x, point2.y);
            }

            if (isClosed()) {
                BezierPoint point1 = mPoints.get(mPoints.size() - 1);
                BezierPoint point2 = mPoints.get(0);

                BezierControl firstCtrl = point1.mControl2;
                BezierControl secondCtrl = point2.mControl1;

                mPath.cubicTo(firstCtrl.x, firstCtrl.y, secondCtrl.x, secondCtrl.y, point2.x, point2.y);
            }

            if (updateBB) {
                mBb.update();
            }
        }

        return mPath;
    }

    @Override
    public boolean containsQuick(float x, float y) {
        return mBb.contains(x, y);
    }

    /**
     * set replaces whatever mOpsMatrix held before, so each call applies only its own matrix
     * before mapPoints runs and the path is rebuilt.
     */
    public void transform(Matrix matrix) {
        mOpsMatrix.set(matrix);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void shiftBy(float dx, float dy) {
        mOpsMatrix.setTranslate(dx, dy);
        mapPoints();
        updatePath(false);
    }

    @Override
    public void rotate(float degrees) {
        mOpsMatrix.setRotate(degrees, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Refuses to shrink an axis once that side of the box minus POINT_CATCH_PRECISION is under 25,
     * that is, the side is under 65. Example: width 60 with xFactor 0.5 gives 60 - 40 = 20 < 25,
     * so xFactor becomes 1; growing is never blocked. reset is needed because postScale multiplies
     * onto the matrix's current contents.
     */
    @Override
    public void scale(float xFactor, float yFactor) {
        xFactor = xFactor < 1 && mBb.getWidth() - POINT_CATCH_PRECISION < 25 ? 1 : xFactor;
        yFactor = yFactor < 1 && mBb.getHeight() - POINT_CATCH_PRECISION < 25 ? 1 : yFactor;
        mOpsMatrix.reset();
        mOpsMatrix.postScale(xFactor, yFactor, mBb.getCenter().x, mBb.getCenter().y);
        mapPoints();
        updatePath(false);
    }

    public void scale(float xFactor, float yFactor, PointF pivot) {
        mOpsMatrix.reset();
        mOpsMatrix.postScale(xFactor, yFactor, pivot.x, pivot.y);
        mapPoints();
        updatePath(false);
    }

    /**
     * Samples each segment for its nearest point, and the first segment within
     * CURVE_CATCH_PRECISION decides. If that hit has t <= 0.1 or t >= 0.9, null is returned
     * without trying later segments. Otherwise the result is the handler of a new
     * InteractiveUpdatePoint at the exact curve position, carrying its t; this range keeps t away
     * from 0 and 1 for the divisions in updateSegment. The closing segment is tried only when no
     * open segment was in range.
     */
    public PointHandler catchCurve(PointF point) {

        for (int idx = 0; idx < mPoints.size() - 1; idx++) {
            BezierPoint point1 = mPoints.get(idx);
            BezierPoint point2 = mPoints.get(idx + 1);

            BezierControl firstCtrl = point1.mControl2;
            BezierControl secondCtrl = point2.mControl1;

            Pair<Float, Float> closePoint = BezierMath.distance(point, point1, firstCtrl, secondCtrl, point2);

            if (closePoint.first <= CURVE_CATCH_PRECISION) {
                Segment segment = new Segment(point1, point2);
                PointF exactPoint = BezierMath.bezier(point1, firstCtrl, secondCtrl, point2, closePoint.second);
                if (closePoint.second > .1 && closePoint.second < 0.9) {
                    return new InteractiveUpdatePoint(exactPoint, segment, closePoint.second).mHandler;
                } else {
                    return null;
                }
            }
        }

        if (isClosed()) {
            BezierPoint point1 = mPoints.get(mPoints.size() - 1);
            BezierPoint point2 = mPoints.get(0);

            BezierControl firstCtrl = point1.mControl2;
            BezierControl secondCtrl = point2.mControl1;

            Pair<Float, Float> closePoint = BezierMath.distance(point, point1, firstCtrl, secondCtrl, point2);

            if (closePoint.first <= CURVE_CATCH_PRECISION) {
                Segment seg = new Segment(point1, point2);
                PointF exactPoint = BezierMath.bezier(point1, firstCtrl, secondCtrl, point2, closePoint.second);
                return closePoint.second > .1 && closePoint.second < 0.9 ? new InteractiveUpdatePoint(exactPoint, seg, closePoint.second).mHandler : null;
            }
        }
        return null;
    }

    /**
     * A curve-interior handler reshapes its segment with the drag delta scaled by 0.6; any other
     * handler is left to Shape.
     */
    @Override
    public void moveHandler(PointHandler handler, float dx, float dy) {
        if (handler.getPoint() instanceof InteractiveUpdatePoint) {
            InteractiveUpdatePoint ip = (InteractiveUpdatePoint)handler.getPoint();
            updateSegment(ip, dx * 0.6f, dy * 0.6f);
            updatePath(false);
        } else {
            super.moveHandler(handler, dx, dy);
        }
    }

    /**
     * Moves the segment's two inner controls so the curve point at t follows the drag exactly. The
     * point at t shifts by 3tu^2 times the first control's move plus 3t^2u times the second's, so
     * these weights give (1-f)d + f d = d. Example: t = 0.5 gives f = 0.5 and both weights 4/3, so
     * a drag of 3 moves each control by 4. Below t = 1/6 or above 5/6, f is 0 or 1 and only the
     * nearer control moves.
     */
    private void updateSegment(InteractiveUpdatePoint up, float dx, float dy) {
        Segment s = up.segment;
        float t = up.holdPoint;
        float u = 1 - t;
        float f;
        if (t < 1f/6) {
            f = 0;
        } else if (t > 5f/6) {
            f = 1;
        } else {
            f = t;
        }

        float weight1 = (1-f) / (3*t*u*u);
        float weight2 = f / (3*t*t*u);

        PointF p1 = new PointF(s.first.mControl2.x + dx * weight1, s.first.mControl2.y + dy * weight1);
        PointF p2 = new PointF(s.second.mControl1.x + dx * weight2, s.second.mControl1.y + dy * weight2);
        s.first.mControl2.set(p1);
        s.second.mControl1.set(p2);

        up.x += dx;
        up.y += dy;
    }

    public boolean isClosed() {
        return mIsClosed;
    }

    /**
     * Only sets the flag and closes mPath's current contour; the cubic closing segment appears
     * after the next updatePath call.
     */
    public void setClosed(boolean cl) {
        mIsClosed = cl;
        mPath.close();
    }

    /**
     * Wraps from the first anchor to the last only on a closed curve, and returns null for a
     * one-point curve or the first anchor of an open one. point must be in mPoints, since indexOf
     * gives -1 otherwise and get(-2) throws.
     */
    public BezierPoint getPreviousPoint(BezierPoint point) {
        BezierPoint point1 = null;
        if (mPoints.size() == 1) {

        } else {
            int index = mPoints.indexOf(point);
            if (index == 0) { // first point
                if (mIsClosed) {
                    point1 = mPoints.get(mPoints.size() - 1);
                } else {
                    // no predecessors
                }
            } else {
                point1 = mPoints.get(index -1);
            }
        }
        return point1;
    }

    public BezierPoint getNextPoint(BezierPoint point) {
        BezierPoint point1 = null;
        if (mPoints.size() == 1) {

        } else {
            int index = mPoints.indexOf(point);
            if (index == mPoints.size() - 1) { // last point
                if (mIsClosed) {
                    point1 = mPoints.get(0);
                } else {
                    // no followers
                }
            } else {
                point1 = mPoints.get(index + 1);
            }
        }
        return point1;
    }

    /**
     * Adds each point's copy() straight to mPoints, bypassing addPoint, and copies the closed flag
     * before updatePath so the closing segment is built.
     */
    public BezierCurve copy() {
        BezierCurve clone = new BezierCurve();
        for (int i = 0; i < mPoints.size(); i++) {
            clone.mPoints.add(mPoints.get(i).copy());
        }
        clone.mStrokeColor = mStrokeColor;
        clone.mFillColor = mFillColor;
        clone.mControlsColor = mControlsColor;
        clone.mStrokeWidth = mStrokeWidth;
        clone.mIsClosed = mIsClosed;
        clone.updatePath(true);
        clone.updateHandlers();
        return clone;
    }

    // edge points are the starting point and the ending point of a not-closed curve
    public boolean isEdgePoint(BezierPoint point) {
        return !mIsClosed && (mPoints.indexOf(point) == 0 || mPoints.indexOf(point) == mPoints.size() - 1);
    }

    /**
     * Find an actual point on a curve that is closest to the given coordinates
     * @param p the coordinates to search from
     */
    public BezierPosition findClosestPosition(PointF p) {   // quite similar to catchCurve method

        // Unlike catchCurve, scans every segment with no distance limit. Strict comparison keeps
        // the earlier segment on ties. Returns null when no segment was scanned, such as an open
        // curve with fewer than two anchors.
        Segment res = null;
        float dist = Float.MAX_VALUE;
        float t = 0;
        PointF pos = null;

        for (int idx = 0; idx < mPoints.size() - 1; idx++) {
            BezierPoint point1 = mPoints.get(idx);
            BezierPoint point2 = mPoints.get(idx + 1);

            BezierControl firstCtrl = point1.mControl2;
            BezierControl secondCtrl = point2.mControl1;

            Pair<Float, Float> closePoint = BezierMath.distance(p, point1, firstCtrl, secondCtrl, point2);

            if (closePoint.first < dist) {
                dist = closePoint.first;
                t = closePoint.second;
                res = new Segment(point1, point2);
                pos = BezierMath.bezier(point1, firstCtrl, secondCtrl, point2, t);
            }
        }
        // check the segment from the end to the beginning of the curve
        if (isClosed()) {
            BezierPoint point1 = mPoints.get(mPoints.size() - 1);
            BezierPoint point2 = mPoints.get(0);

            BezierControl firstCtrl = point1.mControl2;
            BezierControl secondCtrl = point2.mControl1;

            Pair<Float, Float> closePoint = BezierMath.distance(p, point1, firstCtrl, secondCtrl, point2);

            if (closePoint.first < dist) {
                t = closePoint.second;
                res = new Segment(point1, point2);
                pos = BezierMath.bezier(point1, firstCtrl, secondCtrl, point2, t);
            }
        }

        if (res != null && pos != null) {
            return new BezierPosition(res, pos, t);
        } else {
            return null;
        }
    }

    /**
     * Splits the segment at t by de Casteljau's construction, so the two resulting segments trace
     * the original curve. The first anchor's outgoing control shrinks to p01 and the second's
     * incoming control to p23. The new anchor at the curve point takes p0112 and p1223 as its
     * controls; at t = 0.5, p01 is the midpoint of p0 and p1, and p0112 the midpoint of p01 and
     * p12.
     */
    public void splitAt(Segment segment, float t) {
        if (mPoints.size() < 2) {
            return;
        }

        PointF p0 = segment.first;
        PointF p1 = segment.first.mControl2;
        PointF p2 = segment.second.mControl1;
        PointF p3 = segment.second;
        PointF p = BezierMath.bezier(p0, p1, p2, p3, t);

        PointF p01 = BezierMath.between(p0, p1, t);
        PointF p12 = BezierMath.between(p1, p2, t);
        PointF p23 = BezierMath.between(p2, p3, t);
        PointF p0112 = BezierMath.between(p01, p12, t);
        PointF p1223 = BezierMath.between(p12, p23, t);

        BezierPoint newPoint = new BezierPoint(p, false);
        newPoint.mControl1 = new BezierControl(newPoint, p0112.x, p0112.y);
        newPoint.mControl2 = new BezierControl(newPoint, p1223.x, p1223.y);
        segment.first.mControl2 = new BezierControl(segment.first, p01.x, p01.y);
        segment.second.mControl1 = new BezierControl(segment.second, p23.x, p23.y);

        // The new anchor goes just before segment.second. For the closing segment of [A, B, C]
        // that is index 0, giving [N, A, B, C], whose pairs C-N and N-A replace C-A. mPath is not
        // rebuilt here.
        int pos = mPoints.indexOf(segment.second);
        mPoints.add(pos, newPoint);
    }

    /**
     * Fills only a closed curve and strokes only when the width is at least 1, so a thinner stroke
     * leaves a fill-only shape; the paints get this curve's colours on every call.
     */
    @Override
    public void draw(Canvas canvas) {
        sStrokePaint.setColor(mStrokeColor);
        sFillPaint.setColor(mFillColor);

        if (isClosed()) {
            canvas.drawPath(getPath(), sFillPaint);
        }

        if (mStrokeWidth >= 1) {
            sStrokePaint.setStrokeWidth(mStrokeWidth);
            canvas.drawPath(getPath(), sStrokePaint);
        }
    }

    public boolean isEmpty() {
        return mPoints.size() == 0;
    }

    public boolean isTrivial() {
        return mPoints.size() < 2;
    }

    public BezierPoint getFirstPoint() {
        return isEmpty() ? null : mPoints.get(0);
    }

    public BezierPoint getLastPoint() {
        return isEmpty() ? null : mPoints.get(mPoints.size() - 1);
    }

    public BezierPoint findClosestPoint(PointF coord) {
        float min = Float.MAX_VALUE;
        BezierPoint closest = null;

        for (BezierPoint point : mPoints) {
            float dist = point.distanceTo(coord);
            if (dist < min) {
                closest = point;
                min = dist;
            }
        }
        return closest;
    }

    /**
     * Returns the live list, so caller edits change the curve; smooth swaps in a new list, and a
     * reference held across that call no longer matches mPoints.
     */
    public List<BezierPoint> getPoints() {
        return mPoints;
    }

    /**
     * Corners go straight into mPoints without addPoint, and updatePath runs before setClosed, so
     * the cubic closing segment appears only after a later updatePath.
     */
    public static BezierCurve makeRectangle(float x, float y, float width, float height) {
        BezierCurve curve = new BezierCurve();
        curve.mPoints.add(new BezierPoint(x, y));
        curve.mPoints.add(new BezierPoint(x + width, y));
        curve.mPoints.add(new BezierPoint(x + width, y + height));
        curve.mPoints.add(new BezierPoint(x, y + height));
        curve.updatePath(true);
        curve.setClosed(true);

        return curve;
    }

    /**
     * Three anchors, with the first and last both at (x, y) and the middle at (x, y + height).
     * Controls pushed height / 2 sideways bend the first segment right and the second left. For x
     * = 50, y = 0, height = 100, the right side runs through (100, 0) and (100, 100), and the left
     * through (0, 100) and (0, 0).
     */
    public static BezierCurve makeOval(float x, float y, float height) {
        BezierCurve curve = new BezierCurve();

        BezierPoint p1 = new BezierPoint(x, y);
        p1.mControl2 = new BezierControl(p1, x + height / 2, y);

        BezierPoint p2 = new BezierPoint(x, y + height);
        p2.mControl2 = new BezierControl(p2, x - height / 2, y + height);
        p2.mControl1 = new BezierControl(p2, x + height / 2, y + height);

        BezierPoint p3 = new BezierPoint(x, y);
        p3.mControl1 = new BezierControl(p3, x - height / 2, y);

        curve.mPoints.add(p1);
        curve.mPoints.add(p2);
        curve.mPoints.add(p3);

        curve.updatePath(true);
        curve.setClosed(true);

        return curve;
    }

    public static BezierCurve makeLine(float startx, float starty, float endx, float endy) {
        BezierCurve curve = new BezierCurve();
        BezierPoint p1 = new BezierPoint(startx, starty);
        BezierPoint p2 = new BezierPoint(endx, endy);

        curve.mPoints.add(p1);
        curve.mPoints.add(p2);

        curve.updatePath(true);
        return curve;
    }

    /**
     * Keeps every third anchor from index 0, giving each the positions of its previous and next
     * neighbours as its controls, and keeps the tail from lastEndIndex unchanged. Example with 10
     * anchors: the loop keeps 0 and 3, then stops since 6 < 10 - 4 fails, and 6 to 9 are appended,
     * leaving 0, 3, 6, 7, 8, 9. Needs at least one anchor, and mPath holds only a moveTo until
     * updatePath runs.
     */
    public void smooth() {
        List<BezierPoint> basePoints = new LinkedList<>();

        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        int i;
        int lastEndIndex = 0;
        // every third point becomes a base point, its neighbours become its controls
        for (i = 0; i < mPoints.size() - 4; i+=3) {
            BezierPoint base = mPoints.get(i);
            base.mProp = BezierPoint.PROP.NO;
            basePoints.add(base);

            if (i != 0) {
                BezierPoint prev = mPoints.get(i - 1);
                base.mControl1.set(prev.x, prev.y);
            }
            if (i != mPoints.size() - 1) {
                BezierPoint next = mPoints.get(i + 1);
                base.mControl2.set(next.x, next.y);
            }

            lastEndIndex = i + 3;
        }

        int remainedCount = mPoints.size() - lastEndIndex;

        for (i = remainedCount; i > 0; i--) {
            BezierPoint rp = mPoints.get(mPoints.size() - i);
            basePoints.add(rp);
        }

        mPoints = basePoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }

    /**
     * Fewer than 9 square units of box area, for example a 3 by 3 box, counts as too small.
     */
    public boolean tooSmall() {
        BoundingBox bb = makeBoundingBox(false);
        return bb.getHeight() * bb.getWidth() < 9;
    }

    /**
     * With retainOpacity, the current fill alpha replaces the new colour's alpha, so only the RGB
     * part changes.
     */
    public void setFillColor(int newColor, boolean retainOpacity) {
        if (retainOpacity) {
            int opacity = getFillOpacity();
            mFillColor = ColorUtils.setAlphaComponent(newColor, opacity);
        } else {
            mFillColor = newColor;
        }
    }

    public void setStrokeColor(int newColor, boolean retainOpacity) {
        if (retainOpacity) {
            int opacity = getStrokeOpacity();
            mStrokeColor = ColorUtils.setAlphaComponent(newColor, opacity);
        } else {
            mStrokeColor = newColor;
        }
    }

    /**
     * The shift sign-extends, so the mask is needed: 0x80FF0000 >> 24 is 0xFFFFFF80, and & 255
     * gives 128.
     */
    public int getFillOpacity() {
        return (mFillColor >> 24) & 255;
    }

    public int getStrokeOpacity() {
        return (mStrokeColor >> 24) & 255;
    }

    /* returns the color without transparency */
    public int getFillPureColor() {
        return mFillColor | 0xFF000000;
    }

    public int getStrokePureColor() {
        return mStrokeColor | 0xFF000000;
    }

    public static class BezierPosition {
        public final Segment segment;
        public final PointF point;
        public final float t;

        public BezierPosition(Segment segment, PointF point, float t) {
            this.segment = segment;
            this.point = point;
            this.t = t;
        }

        @Override
        public String toString() {
            return "BezierPosition{" +
                    "segment=" + segment +
                    ", point=" + point +
                    ", t=" + t +
                    '}';
        }
    }

    /**
     * first is the anchor whose mControl2 starts the segment and second the one whose mControl1
     * ends it; on a closed curve's last segment, first is the last anchor.
     */
    public static class Segment extends Pair<BezierPoint, BezierPoint> {

        public Segment(BezierPoint first, BezierPoint second) {
            super(first, second);
        }

        @Override
        public String toString() {
            return "Segment{" +
                    "start=" + first +
                    ", end=" + second +
                    '}';
        }
    }
}
