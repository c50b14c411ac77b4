/*
 * Lets the user drag, pinch-scale and two-finger-rotate a bitmap drawn through mMatrix. Gesture
 * results accumulate in mMove, a Movement with translate, scale and rotate; updateMatrix writes it
 * into mMatrix via applyToMatrix, optionally refreshes the inverse, then calls the subclass's
 * commit. One-finger events move the picture; two-finger events go to processMultitouch, which
 * measures rotation itself and passes the event to a ScaleGestureDetector for scaling.
 * OnTransformListener gets per-step differences during a gesture and final values when it ends.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public abstract class PictureMoverView extends ImageView  {

    public interface OnTransformListener {
        public void onFinish(Movement movement);
        public void onRotate(float angle);
        public void onRotateDif(float angleDiff);
        public void onMoveDif(float[] dMove);
        public void onScaleDif(float dScale);
        public void onScale(float scale);
        public void onStart();
    }

    private class ExtScaleGestureDetector extends ScaleGestureDetector {

        float mCurrAngle = 0;

        public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
            super(context, listener);
        }

        public void onStartRotate(float angle) {
            mCurrAngle = angle;
        }

        void onRotate(float newAngle) {
            if (!mMultitouchRotating) return;
            // The rotation is the change in finger-line angle since the last event: from 30° to
            // 45° adds 15° to mMove.rotate.
            float rotDiff = newAngle - mCurrAngle;
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotateDif(rotDiff);
            }
            mMove.rotate = mMove.rotate + rotDiff;
            mMove.rotate = normalizeAngleDegrees(mMove.rotate);
            mCurrAngle = newAngle;
            // The inverse is not refreshed while rotating, so touch points keep being mapped
            // through the pre-gesture inverse and the measured angle does not feed back on the
            // rotation it causes; onEndRotate refreshes it.
            updateMatrix(false);
            invalidate();
        }

        public void onEndRotate() {
            updateMatrix(true);
            if (mOnTransformListener != null) {
                mOnTransformListener.onRotate(mMove.rotate);
            }
        }

    }

    protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        /* Точка, вокруг которой надо масштабировать */
        float[] mPinchCenter;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // default value squares the value
            float scale = (float) Math.sqrt(detector.getScaleFactor());

            // Scaling is allowed inside (MIN_SCALE, MAX_SCALE], at or below the minimum only when
            // growing, and at or above the maximum only when shrinking. The test uses the value
            // before this step, so one step can overshoot: 2.15 × 1.1 ≈ 2.37.
            boolean overMin = mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE;
            boolean underMin = (mMove.scale <= MIN_SCALE && scale > 1);
            boolean overMax = (mMove.scale >= MAX_SCALE && scale < 1);

            // проверяем, чтоб не пытаться масштабировать ниже нуля или слишком маленько
            if (overMin || underMin || overMax) {
                // Returning true while scaling is off still makes the detector take this span as
                // its new baseline, so the ignored pinch does not build up and jump later.
                if (!mMultitouchScaling) return true;

                if (mPinchCenter == null) {
                    mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY()};
                }

                if (mOnTransformListener != null) {
                    mOnTransformListener.onScaleDif(scale);
                }

                mMove.scale *= scale;

                updateMatrix(false);
                invalidate();
            }
            
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mPinchCenter = new float[] { detector.getFocusX(), detector.getFocusY()};
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks one-finger moves after a pinch so the remaining finger does not drag the
            // picture from its stale last position; ACTION_UP clears it.
            mStopMoving = true;
            mPinchCenter = null;
            updateMatrix(true);
            if (mOnTransformListener != null) {
                mOnTransformListener.onScale(mMove.scale);
            }
        }
    }
    protected static final float MAX_SCALE = 2.2f;
    protected static final float MIN_SCALE = 0.2f;

    protected Bitmap mImage;

    protected float mCenterX;
    protected float mCenterY;

    protected float mConstantXOffset;
    protected float mConstantYOffset;

    public float mDefaultMultiplier = 1;
    public Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();

    protected PaintFlagsDrawFilter mPaintFilter =
            new PaintFlagsDrawFilter(0,
                    Paint.FILTER_BITMAP_FLAG);
    protected Paint mImagePaint = new Paint();
    
    /**
     * -1 marks that no finger is down.
     */
    protected float mLastDownX = -1, mLastDownY = -1;

    private float[] mTouchPoint1 = {0, 0};
    private float[] mTouchPoint2 = {0, 0};

    protected boolean mMultitouchScaling = true;
    protected boolean mMultitouchRotating = true;
    
    /* Специальные переменные для мультитача */
    private boolean mStopMoving;

    private OnTransformListener mOnTransformListener;
    public Movement mMove = new Movement();
    private ExtScaleGestureDetector mScaleGestureDetector
            = new ExtScaleGestureDetector(getContext(), new SceneScaleGestureListener());
    
    public PictureMoverView(Context context) {
        super(context);
    }
    
    public PictureMoverView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setOnTransformListener(OnTransformListener listener) {
        mOnTransformListener = listener;
    }
    
    protected void init() {
        
        mCenterX = ScrProps.screenWidth / 2;
        mCenterY = ScrProps.screenHeight / 2;
        
    }
    
    /**
     * Pass false during a running gesture to skip re-inverting; the inverse is then stale until a
     * later call passes true.
     */
    public void updateMatrix(boolean updateInvertMatrix) {
        mMove.applyToMatrix(mMatrix);
        if (updateInvertMatrix) {
            mMatrix.invert(mInvertMatrix);
        }
        commit();
    }
    
    public void updateMatrix(Movement move) {

        mMove.set(move);
        updateMatrix(true);
    }
    
    /**
     * Called after every matrix update; implemented by subclasses.
     */
    public abstract void commit();

    public void rotate(float newRotate) {
        mMove.rotate = newRotate;
        updateMatrix(true);
        invalidate();

    }

    public void scale(float newScale) {
        if (mOnTransformListener != null) {
            // The listener gets the ratio of new to old scale: going from 1.5 to 3 reports 2.
            mOnTransformListener.onScaleDif(newScale / mMove.scale);
        }
        mMove.scale = newScale;
        updateMatrix(true);
        invalidate();

    }

    /**
     * dx and dy are added straight to the translation and are reported to the listener before the
     * matrix changes.
     */
    public void move(float dx, float dy) {
        if (mOnTransformListener != null) {
            mOnTransformListener.onMoveDif(new float[] {dx, dy});
        }

        mMove.translate[0] += dx;
        mMove.translate[1] += dy;
        updateMatrix(true);
        invalidate();

    }
    
    protected void inverseTransform(float[] srcPoint) {
        mInvertMatrix.mapPoints(srcPoint);
    }

    private void processMultitouch(MotionEvent event) {

        try {
            mTouchPoint1[0] = event.getX(0);
            mTouchPoint1[1] = event.getY(0);
            mTouchPoint2[0] = event.getX(1);
            mTouchPoint2[1] = event.getY(1);

            // Both points are mapped into content coordinates, so the angle is measured in the
            // picture's own frame.
            mInvertMatrix.mapPoints(mTouchPoint1);
            mInvertMatrix.mapPoints(mTouchPoint2);

            int action = event.getAction();
            // Masking the action removes the pointer index bits so the pointer up and down cases
            // can be recognised.
            boolean endMultitouch = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
            boolean startMultitouch = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;


            if (startMultitouch) {
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                        mTouchPoint2[0], mTouchPoint2[1]);
                // Sets the starting angle so the next rotate step measures from this finger
                // position.
                mScaleGestureDetector.onStartRotate((float) Math.toDegrees(angle));
            } else if (!endMultitouch){
                double angle = getAngle(mTouchPoint1[0], mTouchPoint1[1],
                        mTouchPoint2[0], mTouchPoint2[1]);
                mScaleGestureDetector.onRotate((float) Math.toDegrees(angle));
            } else {
                mScaleGestureDetector.onEndRotate();
            }

            // The detector sees the event after the rotation handling, so rotation and scaling can
            // both change mMove in one event.
            mScaleGestureDetector.onTouchEvent(event);
        } catch (IllegalArgumentException e) {
           
        }

    }



    /**
     * Returns the direction from the first point to the second in radians, in (-π, π]: from (0,0)
     * to (1,1) gives π/4, which is 45°.
     */
    public static double getAngle(float x1, float y1, float x2, float y2) {

        float dx = x2 - x1;
        float dy = y2 - y1;
        return Math.atan2(dy, dx);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Exactly two pointers go to multitouch, fewer go to the one-finger path, and three or
        // more are consumed with no effect.
        if (event.getPointerCount() == 2) {
            processMultitouch(event);
        } else if (event.getPointerCount() <= 2) {
           
            // Raw view coordinates are used, so a drag moves the picture by screen pixels, not
            // content units.
            float[] sceneTouch = { event.getX(), event.getY() };
            
            // The action is not masked here; with a single pointer it equals the masked value.
            switch (event.getAction()) { 
               case MotionEvent.ACTION_DOWN: {

                   mLastDownX = sceneTouch[0];
                   mLastDownY = sceneTouch[1];
                   if (mOnTransformListener != null) mOnTransformListener.onStart();
                   break;
               }

               case MotionEvent.ACTION_UP: {
                   mStopMoving = false;
                   mLastDownX = -1;
                   mLastDownY = -1;
                   if (mOnTransformListener != null) mOnTransformListener.onFinish(mMove);
                   break;
               }
                   
               case MotionEvent.ACTION_MOVE:
                   if (!mStopMoving) {
                       // Moves by the distance since the last event: from x 100 to 110 moves 10.
                       move(sceneTouch[0] - mLastDownX, sceneTouch[1] - mLastDownY);
                       mLastDownX = sceneTouch[0];
                       mLastDownY = sceneTouch[1];
                   } else {
                       // Returns without invalidating, since nothing changed.
                       return true;
                   }
                   break;
            
            }

            invalidate();
        }
        
        return true;
    }
    
    @Override
    public void onDraw(Canvas canvas) {
        if (mImage != null) {
            // The draw filter turns on bitmap filtering, smoothing the picture when it is scaled
            // or rotated.
            canvas.setDrawFilter(mPaintFilter);
            canvas.drawBitmap(mImage, mMatrix, mImagePaint);
        }

    }

    /**
     * Wraps by one turn only: 190 becomes -170, but 550 becomes 190 and stays out of range, so
     * only inputs in [-540, 540] are sure to come out within [-180, 180].
     */
    public float normalizeAngleDegrees(float degrees) {
        if (degrees > 180) {
            degrees -= 360f;
        } else if (degrees < -180) {
            degrees += 360f;
        }
        return degrees;
    }
}
