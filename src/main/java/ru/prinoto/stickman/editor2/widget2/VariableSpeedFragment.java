/*
 * Edits per-frame playback speeds as a draggable Bezier curve drawn over a VariableSpeed grid.
 * Pivot points, each a frame index and a speed, are sliced into grid columns and turned into curve
 * points with speedToY. The curve is committed as a single BezierCommand to the shared
 * CommandsManager. When the finger lifts, curve points are snapped to grid columns and read back
 * into pivot points with yToSpeed; if their x order is broken, the previous pivot points are
 * redrawn instead. Apply broadcasts the pivot points as JSON, and Cancel broadcasts the same
 * action with no extras. Static helpers resize pivot arrays when the frame count changes and
 * expand them into speed values.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;
import com.lansatro.fingerpaint.R;

import java.util.ArrayList;
import java.util.Arrays;

import ru.prinoto.stickman.editor2.DrawingSurface;
import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.widget2.VariableSpeed.GridPoint;

public class VariableSpeedFragment extends Fragment {

    public static final String ACTION = "action.varspeed";
    public static final String EXTRA_SPEEDS = ACTION+".speeds";

    private static final String TAG = "VariableSpeedFragment";

    private Button mPreparing;
    
    /**
     * Current pivot points, shared by the touch handler, layout listener, setPivotPoints and the
     * Apply button; the Apply button serializes it as the broadcast payload.
     */
    public PivotPoint[] mPivotPoints;
    
    private VariableSpeed mVarSpeed;

    private DrawingSurface mVectorSurface;
    
    /**
     * Curve currently being edited; replaced on every applyPivotPoints call through
     * resetVectorCommand.
     */
    private BezierCurve mCurve;
    
    /**
     * Set only after a finger lift, and only when mEventHandler is non-null.
     */
    public boolean mTampered = false;

    /**
     * Frame highlighted once the first layout pass completes.
     */
    public int mHlFrame = 0;
    
    public Handler mEventHandler;

    private Button mApply;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.varspeed_test, null);
        return v;
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
        mApply = (Button)v.findViewById(R.id.slice_btn);
        mApply.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ACTION);
                i.putExtra(EXTRA_SPEEDS, Stuff.sGson.toJson(mPivotPoints));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
            
        });
        mPreparing = (Button) v.findViewById(R.id.preparing); 
        mPreparing.setVisibility(View.VISIBLE);
        
        // Sends ACTION without EXTRA_SPEEDS, so a receiver can tell cancel from apply by the
        // missing extra.
        v.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent i = new Intent(ACTION);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
            }
            
        });

        //vector surface init
        mVectorSurface = (DrawingSurface) v.findViewById(R.id.surface);
        mVectorSurface.mMovingCanvas = false;
        mVectorSurface.mNoMultitouch = true;
        mVectorSurface.mDrawBackground = false;
        mVectorSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        
        mVarSpeed = (VariableSpeed) v.findViewById(R.id.varspeed);
        
        //vectors setup
        CommandsManager.sInstance.init();
        CommandsManager.sInstance.mNoClip = true;
        State.sInstance.initPureStack();
        
        mVectorSurface.mOnTouchListener = new DrawingSurface.OnTouch() {

            @Override
            public void onUp() {
                final int windowHeight = mVarSpeed.getHeight();
                
                // If a dragged point passes a neighbour in x, mPivotPoints is left unchanged and
                // redrawn below, which undoes the drag.
                if (!pointsOrderBroken()) { // point shouldn't be trimmed and he also shouldn't break the order
                    snapToGrid();
                    mPivotPoints = makePivotPoints(windowHeight);
                }
                // Runs in both branches and rebuilds the curve from mPivotPoints, so the snapped
                // or restored shape replaces the raw dragged one.
                applyPivotPoints(mPivotPoints, windowHeight);

                if (mEventHandler != null) {
                    mEventHandler.obtainMessage().sendToTarget();
                    mTampered = true;
                }
            }
            
            // Returns true if any point lies to the right of its next neighbour; equal x values
            // count as ordered.
            private boolean pointsOrderBroken() {
                for (int i=0; i<mCurve.getPoints().size()-1;i++) {
                    BezierPoint left = mCurve.getPoints().get(i);
                    BezierPoint right = mCurve.getPoints().get(i+1);
                    if (left.x > right.x) {
                        return true;
                    }
                }
                return false;
            }
            
            
        };
        

        // apply the pivot points once the layout is measured, then stop listening
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // mVarSpeed has no height until it is measured, so this is the earliest point
                // where speeds can be mapped to y.
                applyPivotPoints(mPivotPoints, mVarSpeed.getHeight());
                hlFrame(mHlFrame);
                
                // Removing the listener keeps later layouts from resetting the curve and the
                // highlight.
                v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }
    
    
    
    public void setPreparingStatus(boolean visible) {
        mPreparing.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Returns null for one frame, a flat two-point default when orig is null, and otherwise orig
     * resized so its last index is newLen-1. Example: a last index of 9 (10 frames) with newLen 6
     * trims to index 5. Trimming and extending change PivotPoint objects inside orig.
     */
    public static PivotPoint[] changeLength(PivotPoint[] orig, int newLen) {
        PivotPoint[] points = null;

        if (newLen == 1) {
            Log.d(TAG, "changeLength:  newLen is 1 - deleting pivot points");
        } else {
            int lastFrameIndex = newLen - 1;
            if (orig == null) {
                points = createNew(lastFrameIndex);
            } else {
                // The frame count is inferred from the last pivot's index, so orig must be ordered
                // by index.
                int len = orig[orig.length -1].index + 1;
                if (len == newLen) {
                    Log.d(TAG, "changeLength:  nothing changed");
                    points = orig;
                } else if (len > newLen) {
                    Log.d(TAG, "changeLength:  trim to index "+lastFrameIndex);
                    points = trimTo(orig, lastFrameIndex);
                } else {
                    Log.d(TAG, "changeLength:  extend to index "+lastFrameIndex);
                    points = extendTo(orig, lastFrameIndex);
                }
            }
        }

        return points;   
    }
    
    /**
     * Speed 1 at the first and last frame gives a flat curve.
     */
    private static PivotPoint[] createNew(int lastFrameIndex) {
        PivotPoint[] points = new PivotPoint[2];
        points[0] = new PivotPoint(0, 1f);
        points[1] = new PivotPoint(lastFrameIndex, 1f);
        Log.d(TAG, "changeLength: init new pivotpoints");
        return points;
    }
    
    /**
     * Keeps points before lastFrameIndex, then moves the first point at or beyond it onto
     * lastFrameIndex and drops the rest. Example: indices 0,3,7,9 trimmed to 5 give 0,3,5, where 5
     * is the former 7 object keeping its speed.
     */
    private static PivotPoint[] trimTo(PivotPoint[] orig, int lastFrameIndex) {
        ArrayList<PivotPoint> newPointsArr = new ArrayList<PivotPoint>();

        for (PivotPoint piv : orig) {
            if (piv.index < lastFrameIndex) {
                newPointsArr.add(piv);
            } else {
                PivotPoint firstAfterEnd = piv;
                firstAfterEnd.index = lastFrameIndex;
                newPointsArr.add(firstAfterEnd);
                break;
            }
        }
        
        return newPointsArr.toArray(new PivotPoint[0]);
    }
    
    /**
     * Stretches only the last pivot to the new end; the inner points keep their frame indices.
     */
    private static PivotPoint[] extendTo(PivotPoint[] orig, int lastFrameIndex) {
        orig[orig.length -1].index = lastFrameIndex;
        return orig;
    }

    /**
     * With orig null, creates the flat default for newLength frames; setView redraws at once,
     * which needs a measured mVarSpeed.
     */
    public PivotPoint[] setPivotPoints(PivotPoint[] orig, int newLength, boolean setView) {
        if (orig == null) {
            mPivotPoints = createNew(newLength - 1);
        } else {
            mPivotPoints = orig;
        }
        if (setView) {
            applyPivotPoints(mPivotPoints, mVarSpeed.getHeight());
        }
        
        return mPivotPoints;
    }

    /**
     * Slices the pivots into per-column grid points for the current height, builds the editable
     * curve from them, then hands the grid to mVarSpeed for drawing.
     */
    public void applyPivotPoints(PivotPoint[] points, int windowHeight) {
        GridPoint[] slice = VariableSpeed.slice(points, windowHeight);
        makeCurve(points, slice, windowHeight);
        mVarSpeed.setGrid(slice);
    }
    
    /**
     * Skipped before the view exists. mVarSpeed.hlIndex returns an offset that shifts the vector
     * surface horizontally, keeping the curve aligned with the grid.
     */
    public void hlFrame(final int frame) {
        if (getView() == null)
            return;

        float offset = mVarSpeed.hlIndex(frame);
        mVectorSurface.shift(offset, 0);
        mVarSpeed.invalidate();
    }
    
    /**
     * Gives one value per frame transition, framesNumber-1 in all. With null points every value is
     * 1. Otherwise the last pivot index must equal framesNumber-1, or IllegalStateException is
     * thrown.
     */
    public static float[] getSpeedValues(PivotPoint[] points, int framesNumber) {
        float[] values = null;
        if (points == null) { // no pivot points
            values = new float[framesNumber-1];
            Arrays.fill(values, 1.0f);
        } else { //the last one should repeat the scene's length
            final int lastFrameIndex = points[points.length - 1].index;
            if (framesNumber - 1 != lastFrameIndex) {
                throw new IllegalStateException();
            } else {
                values = new float[lastFrameIndex];
                // The height of 1000 only serves the slice call; only the speed of each grid entry
                // is read.
                GridPoint[] grid = VariableSpeed.slice(points, 1000);
                for (int i=0; i<values.length; i++) {
                    values[i] = grid[i].speed;
                }
            }
        }
        
        return values;
    }
    
    
    private void makeCurve(PivotPoint[] pivotPoints, GridPoint[] grid, int height) {
        PointF[] points = new PointF[pivotPoints.length];
        for (int i=0; i< pivotPoints.length; i++) {
            PivotPoint pp = pivotPoints[i];
            // x comes from the grid column of the pivot's frame and y from its speed, so grid must
            // cover every pivot index.
            points[i] = new PointF(grid[pp.index].barX, speedToY(pp.speedValue, height));
        }
        
        resetVectorCommand(points);
    }
    
    
    /**
     * The vertical middle is speed 1. Above it, speed falls linearly to 0.2 at the top; below it,
     * speed rises to 7 at the bottom. Example with height 1000: y=250 gives distance 0.5 and speed
     * 0.6, and y=750 gives 1+6*0.5=4.
     */
    public static float yToSpeed(float y, int windowHeight) {
        final int halfScreenHeight = windowHeight/2;
        float distance = Math.abs((halfScreenHeight - y)/(float) halfScreenHeight);
        return (y < halfScreenHeight) ?
                1 - 0.8f * distance :
                1 + 6f * distance;
    }
    
    /**
     * Inverse of yToSpeed using the same two slopes. Example with height 1000: speed 0.6 gives
     * 500-(0.4/0.8)*500=250.
     */
    public static float speedToY(float speed, int windowHeight) {
        final int halfScreenHeight = windowHeight/2;
        float y = (speed <= 1) ?
                halfScreenHeight - (1 - speed)/0.8f * halfScreenHeight :
                halfScreenHeight + (speed - 1)/6f  * halfScreenHeight;
        return y;
    }
    
    /**
     * 
     * @param pivotPoints curve points in view coordinates (x: frame bar, y: speed)
     */
    private void resetVectorCommand(PointF[] pivotPoints) {
        // Clearing first keeps only one curve command in the manager at a time.
        CommandsManager.sInstance.clear();
        
        // The Bezier tool is restricted to editing the points of a single open curve, with no
        // moving, closing or grabbing of other curves.
        BezierTool bezier = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        bezier.mAllowCatchingCurves = false;
        bezier.mAllowMoving = false;
        bezier.mAllowClosing = false; //not for speed editor
        bezier.mSingleCurveMode = true;
        
        // Fallback: a flat line across the grid at mid-screen, which is speed 1, with both points
        // pinned in x.
        if (pivotPoints == null) {
            GridPoint[] grid = mVarSpeed.getGrid();
            // create a line
            mCurve = BezierCurve.makeLine(grid[0].barX, 
                                            ScrProps.screenHeight / 2,
                                            grid[grid.length-1].barX,
                                            ScrProps.screenHeight / 2);
            
            for (BezierPoint point : mCurve.getPoints()) {
                point.mXPinned = true;
            }
            
            mCurve.updatePath(true);    
            
        } else {
            mCurve = new BezierCurve();
            for (int i=0; i < pivotPoints.length; i++) {
                BezierPoint bp = new BezierPoint(pivotPoints[i].x, pivotPoints[i].y);
                mCurve.addPoint(bp);
                // Pinning the end points in x keeps the curve spanning from the first frame to the
                // last.
                if (i==0 || i == pivotPoints.length-1) {
                    bp.mXPinned = true;
                }
            }
            mCurve.updatePath(true);
        }

        
        BezierCommand command = new BezierCommand(mCurve);
        command.mInitialDrawingMode = false;
        CommandsManager.sInstance.commitCommand(command);
        // Starts editing the committed command right away, so the curve is draggable without
        // selecting it first.
        ToolsManager.getCurrentTool().startEditCommand(command);
        
    }
    
    private PivotPoint[] makePivotPoints(int windowHeight) {
        PivotPoint[] pp = new PivotPoint[mCurve.getPoints().size()];
        for (int i=0; i<mCurve.getPoints().size(); i++) {
            BezierPoint bp = mCurve.getPoints().get(i);
            PivotPoint piv = new PivotPoint(-1, 1f);

            for (GridPoint grid: mVarSpeed.getGrid()) {
                // Matches only points lying within 0.1px of a column's barX plus X_OFFSET, as
                // placed by snapToGrid. A point with no match keeps index -1, and if several
                // columns match, the last one wins.
                if (Math.abs(grid.barX + mVarSpeed.X_OFFSET - bp.x) < 0.1f) {
                    piv.index = grid.index;
                }
            }

            piv.speedValue = yToSpeed(bp.y, windowHeight);
            pp[i] = piv;
        }
        return pp;
    }
    
    private void snapToGrid() {
        GridPoint[] grid = mVarSpeed.getGrid();
        // Snaps the tool's edited curve, which after resetVectorCommand is the command built on
        // mCurve.
        BezierCurve c = ToolsManager.getCurrentTool().mCommand.mCurve;
        for (BezierPoint p : c.getPoints()) {
            snapPointToGrid(p, grid);
        }
        c.updatePath(true);
    }
    
    private void snapPointToGrid(BezierPoint p, GridPoint[] grid) {
        // Truncates x before comparing. Because of the strict less-than, a tie keeps the earlier
        // column.
        int x = (int) p.x;
        int closestIndex = 0;
        float closestDist = Float.MAX_VALUE;

        for (int i=0; i<grid.length; i++) {
            if (Math.abs(grid[i].barX - x) < closestDist) {
                closestIndex = i;
                closestDist = Math.abs( grid[i].barX - x);
            }
        }

        p.x = grid[closestIndex].barX + mVarSpeed.X_OFFSET;
        // Resetting both control handles makes each point a sharp corner rather than a smooth
        // joint.
        p.mControl1.reset();
        p.mControl2.reset();
    }


    /**
     * A frame index paired with its speed multiplier, where 1 is normal speed.
     */
    public static class PivotPoint {
        public int index;
        public float speedValue;
        public PivotPoint(int i, float s) {
            index = i;
            speedValue = s;
        }
    }
}
