/*
 * A tool that draws a rectangle as a closed four-point curve centred on the touch-down position.
 * The down event creates and commits a command and stores the centre. Each move rebuilds the
 * corners so the finger marks one corner. The release ends drawing mode and deletes a too-small
 * result. Outside drawing mode, BezierTool handles the events.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class RectangleTool extends BezierTool {

    private PointF mCenter;

    @Override
    public boolean handleDown(PointF coordinate) {
        boolean res;
        createNewCommand();
        commitNewCommand();

        if (mCommand != null && mCommand.mInitialDrawingMode) {
            commitUndo();
            // The centre is stored for the later moves and cleared on release.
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
        if (mCommand != null && mCommand.mInitialDrawingMode && mCenter != null) {
            // The finger position is taken as one corner, and the opposite corner is mirrored
            // through the centre.
            makeCenteredRectangle(mCenter, coordinate);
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
            // Without the centre, moves after release skip the rebuild branch.
            mCenter = null;
            mCommand.mInitialDrawingMode = false;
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
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        super.onDoubleTap(pointF);
    }

    private void makeCenteredRectangle(PointF center, PointF touchPoint) {
        mCurve.mPoints.clear();

        // With the centre at (50,50) and the finger at (80,70), the differences are 30 and 20,
        // giving corners at (20,30), (80,30), (80,70) and (20,70) in that order.
        float xdiff = touchPoint.x - center.x;
        float ydiff = touchPoint.y - center.y;

        mCurve.mPoints.add(new BezierPoint(center.x - xdiff, center.y - ydiff));
        mCurve.mPoints.add(new BezierPoint(center.x + xdiff, center.y - ydiff));
        mCurve.mPoints.add(new BezierPoint(center.x + xdiff, center.y + ydiff));
        mCurve.mPoints.add(new BezierPoint(center.x - xdiff, center.y + ydiff));
        mCurve.setClosed(true);
    }
}
