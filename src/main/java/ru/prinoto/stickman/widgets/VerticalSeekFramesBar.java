/*
 * Turns the horizontal frame seek bar into a vertical one by transposing its geometry.
 * Measurement, size changes, drawing and touch input all reach the superclass with X and Y
 * swapped, so its horizontal logic runs along this view's height.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.inap.animation.a3danimation.R;
import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.utils.Palette;

public class VerticalSeekFramesBar extends SeekFramesBar {
    protected int mOldHeight;
    protected int mOldWidth;
    protected int mHeight;
    protected int mWidth;

    public VerticalSeekFramesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        mFrameSel = BitmapFactory.decodeResource(getResources(), R.drawable.vertical_seek_frames_bar_sel);
    }

    /**
     * The framework passes width first, so the parameter named h actually holds the width. The
     * superclass therefore receives the height as its width, and mWidth and mHeight hold the
     * transposed sizes.
     */
    @Override
    protected synchronized void onSizeChanged(int h, int w, int oldh,
            int oldw) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        mOldWidth = oldw;
        mOldHeight = oldh;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures with the width and height specs swapped, then swaps the measured result back
        // into this view's axes.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Counts how many frame slots fit along the height. For example, 450 px left after both
        // offsets, with a slot distance of 50, gives 9.
        WINDOW_SIZE = (int) ((getHeight() - FRAMES_OFFSET_X * 2) / (float) FRAMES_DISTANCE);
        // Raised to at least 1 because activePointPosition takes the current index modulo this
        // value.
        WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;

        if (mScene != null && updateOnLayout && !isInEditMode()) {
            updateFrames();
            refresh();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setTextSize(12 * ScrProps.sMetrics.scaledDensity);
        // The current frame number is drawn 1-based before the canvas is rotated, so the text
        // stays upright.
        String text = "" + (mScene.getCurrentIndex() + 1);
        float tx = 10;
        float ty = getHeight() / 2;
        mPaint.setColor(Palette.MAJOR_COLOR_PALE);
        canvas.drawText(text, tx, ty, mPaint);

        // Rotating 90 degrees and then shifting by the width maps the superclass's point (x, y) to
        // (width - y, x), so its horizontal axis runs from top to bottom.
        canvas.rotate(90);
        canvas.translate(0, -getWidth());

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes a copied event with X and Y swapped, so the superclass reads the vertical
        // position as its horizontal one. Every event is reported as consumed.
        super.onTouchEvent(MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
                event.getAction(),
                event.getY(), event.getX(),
                event.getMetaState()));
        return true;
    }

    @Override
    public int[] activePointPosition() {
        int[] pos = new int[2];
        getLocationOnScreen(pos);
        // Screen position of the selected-frame marker's centre. Its slot within the visible
        // window moves it down: for example, frame index 12 with a window of 9 sits in slot 3.
        pos[1] += FRAMES_OFFSET_X + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameSel.getWidth() / 2;
        pos[0] += FRAMES_OFFSET_Y + mFrameSel.getHeight() / 2;
        return pos;
    }
}
