/*
 * A drawing tool that turns a finger drag into a freehand curve and hands later edits of that
 * curve to its Bezier parent. Each down event creates and commits a new command, and while that
 * command is in its initial drawing mode, the down, move and up events add START, middle and END
 * points to the shared FreehandLine2. On release, the line may be closed and smoothed, drawing
 * mode is switched off, and a trivial result is removed from the CommandsManager. Once drawing
 * mode is off, every event falls through to the BezierTool handling.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.FreeHandCommand;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class FreeHandTool extends BezierTool {
    /**
     * Minimum spacing between two sampled points: 10 passed through ScrProps.scale.
     */
    private static final float THRESHOLD = ScrProps.scale(10);
    private FreehandLine2 mFreeLine;

    public boolean handleDown(PointF coordinate) {
        boolean res;
        // Every touch-down starts a fresh command, so mFreeLine always refers to the curve being
        // drawn by this gesture.
        createNewCommand();
        commitNewCommand();

        if (mCommand != null && mCommand.mInitialDrawingMode) {
            // Records the undo state before the first point goes in.
            commitUndo();
            BezierPoint bp = new BezierPoint(coordinate, false);
            bp.mProp = BezierPoint.PROP.START;
            mFreeLine.addPoint(bp);
            res = true;
        } else {
            res = super.handleDown(coordinate);
        }

        return res;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        boolean res;
        if (mCommand != null && mCommand.mInitialDrawingMode) {

            // The point is built before the spacing test, so a rejected sample is simply dropped.
            BezierPoint bp = new BezierPoint(coordinate, false);
            // skip points closer than THRESHOLD to the last one
            if (mFreeLine.mPoints.size() == 0 ||
                    MathUtils.getLength(coordinate, mFreeLine.mPoints.get(mFreeLine.mPoints.size() - 1)) > THRESHOLD) {
                mFreeLine.addPoint(bp);
                mFreeLine.updatePath(false);
            }
            res = true;
        } else {
            res = super.handleMove(coordinate);
        }

        return res;
    }

    public boolean handleUp(PointF coordinate) {
        boolean res;

        if (mCommand != null && mCommand.mInitialDrawingMode) {

            BezierPoint bp = new BezierPoint(coordinate, false);
            bp.mProp = BezierPoint.PROP.END;
            mFreeLine.addPoint(bp);
            // The END point is added first so the inherited closing check can see the final
            // position.
            maybeClose(bp);
            // Smoothing needs more than 8 points, counting the START and END points, so short
            // strokes keep their raw samples.
            if (mFreeLine.mPoints.size() > 8) {
                mFreeLine.smooth();
            }
            mFreeLine.updatePath(false);

            // Clearing drawing mode here sends later gestures on the same command to BezierTool
            // editing.
            mCommand.mInitialDrawingMode = false;
            if (mCommand.isTrivial()) {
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
    public BaseCommand createNewCommand() {
        // Builds the curve and its command together; setCommand then binds the tool fields to
        // them.
        FreeHandCommand fcomm = new FreeHandCommand(new FreehandLine2());
        setCommand(fcomm);
        return fcomm;
    }

    public void setCommand(FreeHandCommand comm) {
        mCommand = comm;
        // mFreeLine and mCurve are the same object; the cast throws if the command's curve is not
        // a FreehandLine2.
        mFreeLine = (FreehandLine2)comm.mCurve;
        mCurve = comm.mCurve; // still need it for basetool features
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        // Any command that is not a FreeHandCommand makes this cast throw.
        setCommand((FreeHandCommand)command);
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        super.onDoubleTap(pointF);
    }
}
