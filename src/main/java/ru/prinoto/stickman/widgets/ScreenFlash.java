/*
 * Draws one animated circle at (mX, mY) as a short flash. start picks a paint style and colour,
 * then runs one of three animator sets that drive the radius and alpha of a State object through
 * its setters. The radius animators show the view when they begin, hide it when they end and
 * invalidate on every update. onDraw rebuilds the circle from the current State each time.
 */
package ru.prinoto.stickman.widgets;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public class ScreenFlash extends ImageView {
    private Paint mPaint = new Paint();
    private Path mPath = new Path();
    private State mState = new State();
    private ObjectAnimator mAnimatorRadiusBlue, mAnimatorRadiusRed, mAnimatorAlphaAppear, mAnimatorAlphaDisappear;
    private ObjectAnimator mAnimatorRadiusOrange;
    private AnimatorSet mOrangeAnimator;
    private AnimatorSet mBlueAnimator;
    private AnimatorSet mRedAnimator;
    private static final int START_SIZE = ScrProps.scale(40);
    private static final int STROKE_SIZE = ScrProps.scale(5);

    public static enum TYPE {BLUE, RED, ORANGE}

    /**
     * Circle centre in this view's pixels, set by start.
     */
    public int mX, mY;

    public ScreenFlash(Context context) {
        super(context);
        init();
    }

    public ScreenFlash(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        // ObjectAnimator finds setRadius and setAlpha on State by these names. Blue: the outline
        // shrinks from START_SIZE to 5 while fading in over 600 ms.
        mAnimatorRadiusBlue = ObjectAnimator.ofFloat(mState, "radius", START_SIZE, 5).setDuration(600);
        // Factor 2 makes progress follow t to the fourth power, so change is slow at first and
        // fast at the end.
        mAnimatorRadiusBlue.setInterpolator(new AccelerateInterpolator(2));
        mAnimatorAlphaAppear = ObjectAnimator.ofFloat(mState, "alpha", 0, 1).setDuration(600);
        mAnimatorAlphaAppear.setInterpolator(new AccelerateInterpolator(2));
        mBlueAnimator = new AnimatorSet();
        mBlueAnimator.playTogether(mAnimatorRadiusBlue, mAnimatorAlphaAppear);
        // Listeners sit on the radius animator only, so visibility follows its 600 ms run.
        mAnimatorRadiusBlue.addListener(mOnStartEndListener);
        mAnimatorRadiusBlue.addUpdateListener(mOnUpdateListener);

        // Red: the outline grows from 5 to START_SIZE while fading out.
        mAnimatorRadiusRed = ObjectAnimator.ofFloat(mState, "radius", 5, START_SIZE).setDuration(600);
        mAnimatorRadiusRed.setInterpolator(new AccelerateInterpolator(2));
        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 0).setDuration(600);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));
        mRedAnimator = new AnimatorSet();
        mRedAnimator.playTogether(mAnimatorRadiusRed, mAnimatorAlphaDisappear);
        mAnimatorRadiusRed.addListener(mOnStartEndListener);
        mAnimatorRadiusRed.addUpdateListener(mOnUpdateListener);

        // Orange: a filled disc shrinks from three times START_SIZE to 5.
        mAnimatorRadiusOrange = ObjectAnimator.ofFloat(mState, "radius", START_SIZE * 3, 5).setDuration(600);
        mAnimatorRadiusOrange.setInterpolator(new AccelerateInterpolator(2));
        // The field is reassigned here; mRedAnimator keeps the fade it was given above. Alpha
        // stays at 1 for 1000 ms, but the view is hidden when the 600 ms radius animator ends.
        mAnimatorAlphaDisappear = ObjectAnimator.ofFloat(mState, "alpha", 1, 1).setDuration(1000);
        mAnimatorAlphaDisappear.setInterpolator(new AccelerateInterpolator(2));
        mOrangeAnimator = new AnimatorSet();
        mOrangeAnimator.playTogether(mAnimatorRadiusOrange, mAnimatorAlphaDisappear);
        mAnimatorRadiusOrange.addListener(mOnStartEndListener);
        mAnimatorRadiusOrange.addUpdateListener(mOnUpdateListener);

        setFocusable(false);
        setClickable(false);
    }

    public void start(int x, int y, TYPE color) {
        mX = x;
        mY = y;
        switch (color) {
            case RED:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#ff4f47"));
                mRedAnimator.start();
                break;
            case BLUE:
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#91cbff"));
                mBlueAnimator.start();
                break;
            case ORANGE:
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setStrokeWidth(STROKE_SIZE);
                mPaint.setColor(Color.parseColor("#0079ff"));
                mOrangeAnimator.start();
                break;
        }
    }

    private Animator.AnimatorListener mOnStartEndListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            // Showing on start and hiding with GONE on end keeps the view out of layout between
            // flashes.
            setVisibility(VISIBLE);
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            setVisibility(GONE);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
    };

    private ValueAnimator.AnimatorUpdateListener mOnUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            invalidate();
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        mPath.reset();
        // Alpha is applied after the colour set in start, which carries its own alpha; a state
        // alpha of 0.5 gives 127.
        mPaint.setAlpha((int)(255 * mState.mAlpha));
        mPath.addCircle(mX, mY, mState.mRadius, Path.Direction.CCW);
        canvas.drawPath(mPath, mPaint);
    }

    /**
     * Public with public setters so that ObjectAnimator can reach them by reflection; radius
     * starts at 0 and alpha at 1 before any animation.
     */
    public class State {
        float mRadius = 0;
        float mAlpha = 1;

        public void setRadius(float rad) {
            mRadius = rad;
        }

        public void setAlpha(float alpha) {
            mAlpha = alpha;
        }
    }
}
