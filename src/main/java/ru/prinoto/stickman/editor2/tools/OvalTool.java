/*
 * A tool that draws a circle as a closed Bezier curve. The touch-down creates and commits a
 * command and remembers the centre. Each move rebuilds the curve from that centre and the finger
 * position. The release ends drawing mode and deletes the command if its curve is too small.
 * Outside drawing mode, all events go to BezierTool.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class OvalTool extends BezierTool {

    private PointF mCenter;

    @Override
    public boolean handleDown(PointF coordinate) {
        boolean res;
        createNewCommand();
        commitNewCommand();

        if (mCommand != null && mCommand.mInitialDrawingMode) {
            commitUndo();
            // The centre is kept until release; the moves read it to size the circle.
            mCenter = coordinate;
            res = true;
        } else {
            res = super.handleDown(coordinate);
        }

        return res;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        boolean res = true;
        // Checking mCenter keeps a move that arrives without a matching down from building an
        // oval.
        if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
            makeOval(mCurve, mCenter, coordinate);
            mCurve.updatePath(true);
        } else {
            res = super.handleMove(coordinate);
        }

        return res;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        boolean res;

        if (mCommand != null && mCommand.mInitialDrawingMode) {
            // Clearing the centre stops further moves from reshaping the circle once drawing ends.
            mCenter = null;
            mCommand.mInitialDrawingMode = false;
            // A tap with almost no drag leaves a tiny curve, which is dropped here instead of
            // staying in the drawing.
            if (mCommand.mCurve.tooSmall()) {
                CommandsManager.sInstance.deleteCommand(mCommand);
            }
            ToolsManager.getCurrentTool().resetState();
            res = true;
        } else {
            res = super.handleUp(coordinate);
        }

        return res;
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.OVAL;
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        super.onDoubleTap(pointF);
    }

    // builds a circle of four bezier points around the center
    private void makeOval(BezierCurve curve, PointF center, PointF touchPoint) {
        // Only the horizontal distance sets the radius, and the finger's y is ignored. Dragging
        // left gives a negative value, which mirrors the four points but still traces the same
        // circle.
        float halfSide = touchPoint.x - center.x;

        // This is the usual factor for approximating a quarter circle with one cubic segment. For
        // example, with a radius of 50 the handles stick out about 27.6.
        final float constant = 0.55191505f;
        float control = constant * halfSide;

        BezierPoint up = new BezierPoint(center.x, center.y - halfSide);
        // Control1 comes before the point and control2 after it, going up, right, down, left. With
        // the centre at (100,100) and a radius of 50, the point is (100,50) and its handles are
        // (72.4,50) and (127.6,50).
        up.mControl1.set(up.x - control,up.y);
        up.mControl2.set(up.x + control, up.y);

        BezierPoint right = new BezierPoint(center.x + halfSide, center.y);
        right.mControl1.set(right.x, right.y - control);
        right.mControl2.set(right.x, right.y + control);

        BezierPoint down = new BezierPoint(center.x, center.y + halfSide);
        down.mControl1.set(down.x + control,down.y);
        down.mControl2.set(down.x - control, down.y);

        BezierPoint left = new BezierPoint(center.x - halfSide, center.y);
        left.mControl1.set(left.x, left.y + control);
        left.mControl2.set(left.x, left.y - control);

        // The curve is rebuilt from scratch on every move, so no points from earlier moves remain.
        curve.mPoints.clear();
        curve.addPoint(up);
        curve.addPoint(right);
        curve.addPoint(down);
        curve.addPoint(left);
        curve.setClosed(true);
    }

}
