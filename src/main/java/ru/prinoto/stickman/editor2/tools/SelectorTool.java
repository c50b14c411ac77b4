/*
 * A tool that selects a shape by touch and then moves, scales or rotates it. On touch-down, a
 * selected command is tested for a scaling handle first, then for a rotating handle, and only then
 * for a hit on some shape. Each test that starts a change calls commitUndo before anything moves.
 * On moves, the chosen handle, or a plain shift, is applied using the position or angle stored on
 * the previous event. On release, the handles are cleared and the stored position and angle are
 * set back to their sentinel values. A double tap passes the touched shape to the Bezier tool for
 * editing.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class SelectorTool extends BaseTool {

    // scale or rotate (can't do both at the time)
    private PointHandler mScalingHandler, mRotatingHandler;

    public SelectorTool() {
    }

    @Override
    public boolean handleDown(PointF coordinate) {
        // Returns false only when the touch hits no shape, so the caller knows the event was not
        // used.
        boolean dispatched = true;
        mLastX = coordinate.x;
        mLastY = coordinate.y;

        if (mCommand != null) { // first of all handle scaling
            // Scaling handles take priority, so a point where a scaling and a rotating handle
            // overlap always scales.
            mScalingHandler = mCommand.getBB().checkScalingHandler(coordinate);
            if (mScalingHandler != null) {
                commitUndo();
                mLastX = coordinate.x;
                mLastY = coordinate.y;
            } else {
                mRotatingHandler = mCommand.getBB().checkRotatingHandler(coordinate);
                if (mRotatingHandler != null) {
                    commitUndo();
                    // Stores the starting angle of the finger around the box centre; moves rotate
                    // by the change from this value.
                    mLastAngle = MathUtils.getAngle(coordinate.x, coordinate.y,
                            mCommand.getBB().getCenter().x,
                            mCommand.getBB().getCenter().y);
                } else {
                    // try to find command to which the point belongs
                    BezierCommand touchedCommand = (BezierCommand) CommandsManager.sInstance
                            .findCommandInPoint(coordinate, null);
                    if (touchedCommand == null) { // pointer outside of shapes
                        mCommand = null;
                        if (mListener != null) {
                            mListener.onSelected(null);
                        }
                        dispatched = false;
                    } else if (touchedCommand != mCommand) {
                        commitUndo();
                        mCommand = touchedCommand;
                        if (mListener != null) {
                            mListener.onSelected(mCommand);
                        }
                    } else { // found current bc
                        commitUndo(); // start moving
                    }
                }
            }
        } else { // try to select command
            // With nothing selected, a touch can only select a shape; the handles are not checked.
            BezierCommand touchedCommand = (BezierCommand) CommandsManager.sInstance
                    .findCommandInPoint(coordinate, null);
            if (touchedCommand != null) {
                commitUndo();
                mCommand = touchedCommand;
                if (mListener != null) {
                    mListener.onSelected(mCommand);
                }
            } else {
                dispatched = false;
            }
        }

        return dispatched;
    }

    public boolean handleMove(PointF coordinate) {
        boolean dispatched;
        if (mCommand == null) {
            dispatched = false;
        } else {
            // Deltas are measured from the previous event, not from touch-down, so each move
            // applies only its increment.
            float dx = coordinate.x - mLastX;
            float dy = coordinate.y - mLastY;

            if (mRotatingHandler != null) {
                // The sentinel set in handleUp marks the angle as unset, so no rotation happens
                // until a down event has set a real angle.
                if (mLastAngle != -Double.MIN_VALUE) {
                    double angle = MathUtils.getAngle(coordinate.x, coordinate.y,
                            mCommand.getBB().getCenter().x,
                            mCommand.getBB().getCenter().y);
                    // The angle difference is in radians, and moveRotateHandler takes degrees.
                    float grad = (float) Math.toDegrees(angle - mLastAngle);
                    mCommand.mCurve.moveRotateHandler(mRotatingHandler, grad);
                    mLastAngle = angle;
                }
            } else if (mScalingHandler != null) {
                mCommand.mCurve.moveScaleHandler(mScalingHandler, dx, dy);
            } else {
                mCommand.mCurve.shiftBy(dx, dy); // don't calc BB!
            }

            // The last position is updated on every move, which keeps the next delta incremental.
            mLastX = coordinate.x;
            mLastY = coordinate.y;
            dispatched = true;
        }

        return dispatched;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        mRotatingHandler = null;
        mScalingHandler = null;

        // Sentinel values; mLastAngle's sentinel is what handleMove tests before rotating.
        mLastX = Float.MIN_VALUE;
        mLastY = Float.MIN_VALUE;
        mLastAngle = -Double.MIN_VALUE;

        return true;
    }

    @Override
    public void onDoubleTap(PointF pointF) {
        // A double tap on empty space finds no command, and editBezier then does nothing.
        editBezier((BezierCommand) CommandsManager.sInstance.findCommandInPoint(pointF, null));
    }

    @Override
    public boolean commit() {
        // Returning false from both commit and undo means this tool keeps no undo state of its
        // own.
        return false;
    }

    @Override
    public boolean undo() {
        return false;
    }

    public void editBezier(BezierCommand comm) {
        if (comm != null) {
            // change current editor
            ToolsManager.setTool(ToolsManager.TOOL.BEZIER).startEditCommand(comm);
            if (mListener != null) {
                mListener.onSelected(comm);
            }
        }
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
            // Rebuilds the path of the newly adopted command before its first draw.
            mCommand.mCurve.updatePath(true);
        }
    }

    @Override
    public void stopEditCommand() {
        // Clears the selection and any handle being dragged, so the next down starts from the
        // unselected branch.
        mCommand = null;
        mRotatingHandler = null;
        mScalingHandler = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCommand != null) {
            if (mDrawShape) {
                // Draws the shape only when mDrawShape is set.
                mCommand.run(canvas, null);
            }
            // draw the bounding box unless a handler is being dragged
            if (mRotatingHandler == null && mScalingHandler == null) {
                BoundingBox bb = mCommand.getBB();
                if (bb != null) {
                    bb.draw(canvas);
                }
            }
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.SELECTOR;
    }

    @Override
    public void resetInternalState() {
    }
}
