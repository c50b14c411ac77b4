/*
 * An ImageView strip that draws one vertical bar per grid frame, fills the span after the
 * highlighted frame and prints that frame's speed as a percentage. slice builds the grid from
 * pivot points: frames sit 50 px apart, and each frame's speed is read off the straight line
 * between neighbouring pivots through VariableSpeedFragment's speed/Y mapping. setGrid caches the
 * bar lines, hlIndex scrolls so the highlighted frame sits at the centre and returns the scroll
 * change, and onDraw renders everything shifted by X_OFFSET. Touch events are consumed without any
 * action.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import ru.prinoto.stickman.utils.MathUtils;

/**
 * 
 * @see VariableSpeedFragment
 * 
 */
public class VariableSpeed extends ImageView {

    private static final int BG_SHADE = Color.parseColor("#55111111");
    public List<PointF> mSlices;

    /**
     * barX is transient, so serializers that honour that modifier leave it out; speed defaults to
     * 1, which shows as 100%.
     */
    public static class GridPoint {
        public int index;
        public transient float barX;
        public float speed = 1f;
    }

    public GridPoint[] mGrid;
    /**
     * Horizontal scroll offset applied in onDraw; hlIndex sets it.
     */
    public float X_OFFSET = 0;
    public int mHlFrameIndex = -1;
    private Paint mPaint;
    /**
     * Four floats per frame (x0, y0, x1, y1), the layout that Canvas.drawLines expects.
     */
    private float[] mVBars;

    public VariableSpeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3);
        mPaint.setTextSize(26);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    public void setGrid(GridPoint[] gridPoints) {
        mGrid = gridPoints;

        mVBars = new float[mGrid.length * 4];
        for (int frame = 0; frame < mGrid.length; frame++) {
            int i = frame * 4;
            mVBars[i] = mGrid[frame].barX;
            mVBars[i + 1] = 0;
            mVBars[i + 2] = mGrid[frame].barX;
            // Read at call time, so before layout getHeight() is 0 and the bars have no length.
            mVBars[i + 3] = getHeight();
        }
        invalidate();
    }

    public float hlIndex(int index) {
        mHlFrameIndex = index;

        float swipe;
        if (mGrid == null) {
            swipe = 0;
        } else {
            // Needs at least two grid points. Example: width 400, index 3 and a 50 px frame give
            // X_OFFSET = 200 - 150 = 50, and from an old offset of 0 the returned swipe is 50.
            float oneFrame = mGrid[1].barX - mGrid[0].barX;
            float oldx = X_OFFSET;
            X_OFFSET = getWidth() / 2 - index * oneFrame;
            swipe = X_OFFSET - oldx;
        }
        return swipe;
    }

    public int centerX() {
        return getWidth() / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.save();
        canvas.translate(X_OFFSET, 0);

        canvas.drawColor(BG_SHADE);

        int vBarHeight = ScrProps.scale(60);

        // Clips to a band vBarHeight tall around the vertical centre, so the bars and the
        // highlight show only inside it.
        canvas.clipRect(-Integer.MAX_VALUE, getHeight() / 2 - vBarHeight / 2, Integer.MAX_VALUE, getHeight() / 2
                + vBarHeight / 2);

        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(4);

        if (mVBars != null) {
            canvas.drawLines(mVBars, mPaint);
        }

        mPaint.setStyle(Paint.Style.FILL);

        // rect
        if (mHlFrameIndex != -1 && mVBars != null && mHlFrameIndex * 4 + 7 < mVBars.length) {
            // Spans from this frame's bar top to the next frame's bar bottom; the index check
            // above ensures the next bar exists.
            canvas.drawRect(mVBars[mHlFrameIndex * 4], mVBars[mHlFrameIndex * 4 + 1], mVBars[mHlFrameIndex * 4 + 6],
                    mVBars[mHlFrameIndex * 4 + 7], mPaint);
        }

        String text = "";

        if (mGrid != null && mHlFrameIndex > -1 && mHlFrameIndex < mGrid.length) {
            GridPoint sp = mGrid[mHlFrameIndex];
            // Frame numbers are passed 1-based, and the percentage is 100/speed truncated: speed 2
            // gives 50, speed 0.5 gives 200.
            text = String.format(Locale.getDefault(), mStringFormat, mHlFrameIndex + 1, mHlFrameIndex + 2, (int)(1 / sp.speed * 100)) + "%";
        }
        float lw = mPaint.measureText(text);
        // Restored before the text is drawn, so the text is neither scrolled nor clipped.
        canvas.restore();
        mPaint.setTextSize(40);
        mPaint.setAlpha(128);
        canvas.drawText(text, centerX() - lw / 2, getHeight() * 3 / 4f + 100, mPaint);
    }

    /**
     * Resolved when the class is initialised, so StaticContextHolder.mCtx must be set before then.
     */
    private static final String mStringFormat = StaticContextHolder.mCtx.getString(R.string.varspeed_text);

    static GridPoint[] slice(VariableSpeedFragment.PivotPoint[] pivotPoints, int widgetHeight) {
        // Sized by the last pivot's index, so pivots must be in ascending index order.
        GridPoint[] grid = new GridPoint[pivotPoints[pivotPoints.length - 1].index + 1];
        for (int i = 0; i < grid.length; i++) {
            grid[i] = new GridPoint();
            grid[i].index = i;
            grid[i].barX = i * 50;
        }

        List<float[]> segments = new LinkedList<float[]>();

        for (int i = 0; i < pivotPoints.length - 1; i++) {
            VariableSpeedFragment.PivotPoint pp1 = pivotPoints[i];
            VariableSpeedFragment.PivotPoint pp2 = pivotPoints[i + 1];
            // One segment per pair of adjacent pivots, from (barX, y of speed) to the next
            // pivot's.
            segments.add(new float[] { grid[pp1.index].barX, VariableSpeedFragment.speedToY(pp1.speedValue, widgetHeight), grid[pp2.index].barX, VariableSpeedFragment.speedToY(pp2.speedValue, widgetHeight) });
        }

        List<PointF> spanCenters = new LinkedList<PointF>();

        int gridIndex = 0;
        for (float[] segment : segments) {
            double alpha = MathUtils.getAngle(segment[0], segment[1], segment[2], segment[3]);
            // The span centre is 25 px right of a bar, halfway to the next bar at 50 px spacing.
            float currSpanCenterX = grid[gridIndex].barX + 25;
            // Example: pivots at indexes 0 and 2 give a segment from x 0 to 100, and centres 25
            // and 75 set frames 0 and 1. Centre 125 then stops the loop, so the last frame keeps
            // speed 1.
            while (currSpanCenterX < segment[2]) {// center will get beyond 2nd point on next segment (or won't, if we have last seg)
                // The y offset is the x distance from the segment start times the tangent of
                // MathUtils.getAngle's result, truncated to int.
                int yOffset = (int) ((currSpanCenterX - segment[0]) * Math.tan(alpha));
                int y = (int) (segment[1] + yOffset);
                spanCenters.add(new PointF(currSpanCenterX, y));
                grid[gridIndex].speed = VariableSpeedFragment.yToSpeed(y, widgetHeight);

                gridIndex++;
                currSpanCenterX = grid[gridIndex].barX + 25;
            }
        }
        return grid;
    }

	public GridPoint[] getGrid() {
		return mGrid;
	}
	
}
