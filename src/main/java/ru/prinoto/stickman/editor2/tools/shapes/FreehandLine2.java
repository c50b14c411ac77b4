/*
 * A BezierCurve variant for freehand strokes that can thin raw points into curve base points and
 * join with other strokes. smooth keeps every third raw point as a base point, stores its
 * neighbours as its controls, keeps the trailing points as they are, and marks the first and last
 * points START and END. appendLine and prependLine clone the other line, optionally smooth the
 * clone, clear the marks at the seam and splice the points in, then rebuild the path and box.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;

public class FreehandLine2 extends BezierCurve {

    public FreehandLine2() {
    }

    public FreehandLine2(BezierCurve source) {
        super(source);
    }

    @Override
    public FreehandLine2 clone() throws CloneNotSupportedException {
        FreehandLine2 newCurve = new FreehandLine2(this);
        return newCurve;
    }

    @Override
    public void smooth() {
        List<BezierPoint> basePoints = new LinkedList<>();
        // for not multiple points count we will add last not used points separately
        int lastEndIndex = 0;

        // Only a moveTo is left in the path; the caller must rebuild it, as appendLine does
        // through updatePath.
        mPath.reset();
        mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);

        for (int i = 0; i < mPoints.size() - 4; i += 3) {
            BezierPoint base = mPoints.get(i);
            base.mProp = BezierPoint.PROP.NO;
            basePoints.add(base);

            // The first base point has no predecessor, so its control1 is left as it was.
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
        
        // With 4 points or fewer the loop never runs, lastEndIndex stays 0 and every point is
        // kept.
        int remainedCount = mPoints.size() - lastEndIndex;
        for (int i = remainedCount; i > 0; i--) {
            BezierPoint rp = mPoints.get(mPoints.size() - i);
            basePoints.add(rp);
        }

        // The base points are the same objects as before, now with rewritten controls and marks.
        mPoints = basePoints;
        mPoints.get(0).mProp = BezierPoint.PROP.START;
        mPoints.get(mPoints.size() - 1).mProp = BezierPoint.PROP.END;
    }
    
    public void appendLine(FreehandLine2 another, boolean smoothOther) {
        try {
            FreehandLine2 anotherClone = another.clone();
            if (smoothOther) {
                anotherClone.smooth();
            }

            // Clearing END lets updatePath treat both lines as one sub-line; the appended last
            // point keeps its own mark.
            getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(anotherClone.mPoints);
            updatePath(true);
            
        } catch (CloneNotSupportedException e) {
            // On failure this line is left unchanged.
            e.printStackTrace();
        }
    }

    public void prependLine(FreehandLine2 another, boolean smoothOther) {
        try {
            FreehandLine2 anotherClone = another.clone();
            if (smoothOther) {
                anotherClone.smooth();
            }

            // Both seam marks are cleared so the prepended points run straight into this line's
            // points.
            getFirstPoint().mProp = BezierPoint.PROP.NO;
            anotherClone.getLastPoint().mProp = BezierPoint.PROP.NO;
            mPoints.addAll(0, anotherClone.mPoints);
            updatePath(true);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

    }
}
