/*
 * Edits one BezierCurve, wrapped in a BezierCommand, through touches. createNewCommand or
 * startEditCommand binds mCurve and mCommand together. handleDown chooses what the touch takes
 * hold of: a point handler, a caught segment, a new point, the whole curve or another command.
 * handleMove then drags it by the change since the last touch, and handleUp may close the curve
 * and refreshes its path and handlers. Every change takes an undo snapshot through commitUndo
 * before it happens.
 */
package ru.prinoto.stickman.editor2.tools;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

/**
 * Creates and edits one Bezier curve: adds points, drags points, control points and segments,
 * inserts points and closes the curve.
 */
public class BezierTool extends BaseTool {

    public static int DEFAULT_FILL_COLOR = Color.WHITE;
    public static int DEFAULT_STROKE_COLOR = Color.BLACK;
    public static float DEFAULT_STROKE_WIDTH = 5;

    /** how far from the curve a double tap still inserts a point */
    private static final float INSERT_PRECISION = 40f;

    /** drag a segment of the curve */
    public boolean mAllowCatchingCurves = true;
    /** drag the whole curve */
    public boolean mAllowMoving = true;
    /** join the ends when one is dropped near the other */
    public boolean mAllowClosing = true;
    /** never switch to another curve */
    public boolean mSingleCurveMode = false;

    protected BezierCurve mCurve;

    /**
     * The handler taken hold of in handleDown, moved in handleMove and cleared by
     * resetInternalState when the finger lifts.
     */
    private PointHandler mHandler;
    /**
     * True when the touch started on the curve's body, so handleMove shifts the whole curve.
     */
    private boolean mMovingCurve;

    private static Paint sControlsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BezierTool() {
    }

    @Override
    public boolean handleDown(PointF coordinate) {
        // The position is stored even when there is no curve, so the first move delta is measured
        // from the touch down.
        mLastX = coordinate.x;
        mLastY = coordinate.y;
        if (mCurve == null) {
            return false;
        }

        // The handlers are refreshed first, so hit testing uses the curve's current geometry.
        mCurve.updateHandlers();
        mHandler = mCurve.findHandlerAtPoint(coordinate);
        // With NO_CONTROL_POINTS, a hit on a control point is ignored and the touch is tested
        // further down.
        if (mHandler != null && Constants.NO_CONTROL_POINTS && mHandler.getPoint().isControl()) {
            mHandler = null;
        }
        if (mHandler == null && mAllowCatchingCurves) {
            mHandler = mCurve.catchCurve(coordinate);
        }
        if (mHandler != null) {
            // One snapshot per gesture, taken at touch down, so a whole drag undoes in one step.
            commitUndo();
            return true;
        }

        // Relies on mCommand being set whenever mCurve is, as createNewCommand and
        // startEditCommand do. The new point's handler becomes mHandler, so the same gesture can
        // drag it.
        if (mCommand.mInitialDrawingMode) { // a new curve: every tap adds a point
            commitUndo();
            BezierPoint point = new BezierPoint(coordinate);
            mCurve.addPoint(point);
            mCurve.updatePath(true);
            mHandler = point.mHandler;
            return true;
        }

        if (mAllowMoving && mCommand.containsExact(coordinate)) {
            commitUndo();
            mMovingCurve = true;
            return true;
        }

        if (!mSingleCurveMode) { // edit another curve
            BaseCommand touched = CommandsManager.sInstance.findCommandInPoint(coordinate, mCommand);
            if (touched instanceof BezierCommand) {
                // Rebinds mCurve to the touched command; no undo snapshot is taken because nothing
                // has changed yet.
                startEditCommand(touched);
                if (mListener != null) {
                    mListener.onSelected(touched);
                }
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean handleMove(PointF coordinate) {
        float dx = coordinate.x - mLastX;
        float dy = coordinate.y - mLastY;
        boolean dispatched = true;

        if (mHandler != null) {
            DraggablePoint point = mHandler.getPoint();
            // A pinned axis gets no movement. For example, with mXPinned a move of (10, 5) moves
            // the point only 5 down.
            mCurve.moveHandler(mHandler, point.mXPinned ? 0 : dx, point.mYPinned ? 0 : dy);
        } else if (mMovingCurve) {
            mCurve.shiftBy(dx, dy);
        } else {
            dispatched = false;
        }

        // The last position is updated on every move, so each delta is measured from the previous
        // move.
        mLastX = coordinate.x;
        mLastY = coordinate.y;
        return dispatched;
    }

    @Override
    public boolean handleUp(PointF coordinate) {
        // Only a dropped BezierPoint is tested for closing the curve.
        if (mHandler != null && mHandler.getPoint() instanceof BezierPoint) {
            maybeClose((BezierPoint) mHandler.getPoint());
        }
        if (mCurve != null) {
            mCurve.updatePath(true);
            mCurve.updateHandlers();
        }
        // Clears the handler and the curve-moving flag, so the next touch down starts fresh.
        resetInternalState();
        return true;
    }

    /** inserts a point where the curve is double-tapped */
    @Override
    public void onDoubleTap(PointF coordinate) {
        if (mCurve == null || mCurve.isTrivial()) {
            return;
        }
        BezierCurve.BezierPosition pos = mCurve.findClosestPosition(coordinate);
        // Splits only when the nearest point of the curve lies within INSERT_PRECISION of the tap.
        // A tap 30 away inserts a point; a tap 50 away does nothing.
        if (pos != null && PointF.length(pos.point.x - coordinate.x, pos.point.y - coordinate.y) < INSERT_PRECISION) {
            commitUndo();
            mCurve.splitAt(pos.segment, pos.t);
            mCurve.updatePath(true);
            mCurve.updateHandlers();
        }
    }

    /** closes the curve if an end point was dropped near the other end */
    void maybeClose(BezierPoint point) {
        // Closing needs at least three points, a curve that is still open, and the dropped point
        // being one of its ends.
        if (!mAllowClosing || mCurve.isClosed() || mCurve.mPoints.size() < 3 || !mCurve.isEdgePoint(point)) {
            return;
        }
        BezierPoint first = mCurve.getFirstPoint();
        BezierPoint last = mCurve.getLastPoint();
        // The curve is marked closed only if joinPoints succeeds.
        if (mCurve.areClose(first, last) && mCurve.joinPoints(first, last)) {
            mCurve.setClosed(true);
            mCurve.updatePath(true);
        }
    }

    @Override
    public BaseCommand createNewCommand() {
        mCurve = new BezierCurve();
        mCommand = new BezierCommand(mCurve);
        return mCommand;
    }

    @Override
    public void startEditCommand(BaseCommand command) {
        if (command instanceof BezierCommand) {
            mCommand = (BezierCommand) command;
            // The command already exists, so taps on it stop adding points.
            mCommand.mInitialDrawingMode = false;
            mCurve = mCommand.mCurve;
            mCurve.updatePath(true);
            mCurve.updateHandlers();
        }
        resetInternalState();
    }

    @Override
    public void stopEditCommand() {
        super.stopEditCommand();
        // With mCurve gone, handleDown returns false until another command is bound.
        mCurve = null;
        resetInternalState();
    }

    @Override
    public void resetState() {
        // The base class clears mCommand and resets the handler state; the curve has to be dropped
        // here as well.
        super.resetState();
        mCurve = null;
    }

    @Override
    public void resetInternalState() {
        mHandler = null;
        mMovingCurve = false;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mCommand == null) {
            return;
        }
        if (mDrawShape) {
            mCommand.run(canvas, null);
        }
        // controls are shown while the points of a ready curve are edited
        if (mDrawControls && !mCommand.mInitialDrawingMode) {
            // Sizes are divided by the canvas scale, so the controls keep the same size on screen.
            // At a scale of 2, lines are 1 unit wide and circles have a radius of 4.
            float scale = CommandsManager.sInstance.getScaleFactor();
            sControlsPaint.setColor(mCurve.mControlsColor);
            sControlsPaint.setStrokeWidth(2 / scale);
            for (BezierPoint p : mCurve.getPoints()) {
                if (!Constants.NO_CONTROL_POINTS) {
                    canvas.drawLine(p.x, p.y, p.mControl1.x, p.mControl1.y, sControlsPaint);
                    canvas.drawLine(p.x, p.y, p.mControl2.x, p.mControl2.y, sControlsPaint);
                    canvas.drawCircle(p.mControl1.x, p.mControl1.y, 8 / scale, sControlsPaint);
                    canvas.drawCircle(p.mControl2.x, p.mControl2.y, 8 / scale, sControlsPaint);
                }
                // Handler boxes are drawn even when control points are hidden.
                canvas.drawRect(p.mHandler.mBb, PointHandler.sPaint);
            }
        }
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }
}
