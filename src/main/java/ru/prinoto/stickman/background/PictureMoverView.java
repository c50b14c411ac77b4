/*
 * Draws mImage through mMatrix, which updateMatrix rebuilds from the PictureMove mMove, and lets
 * the user edit mMove by touch: one finger drags the translation, two fingers pinch to scale and
 * turn to rotate. Two-pointer events go to processMultitouch, which tracks rotation itself and
 * then feeds the scale detector; single-pointer events drive the drag. A registered
 * OnTransformListener hears onStart, onProgress during gestures, and the final value or move when
 * each ends.
 */
package ru.prinoto.stickman.background;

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

public class PictureMoverView extends ImageView {
	
	/**
	 * These bounds apply to pinch gestures only; scale and updateMatrix accept any value.
	 */
	protected static final float MIN_SCALE = 0.2f;
	protected static final float MAX_SCALE = 2.2f;
	
	public float mConstantXOffset;
	public float mConstantYOffset;
	public float mDefaultMultiplier = 1f;
	
	protected Bitmap mImage;
		
	protected float mCenterX;
	protected float mCenterY;
	
	// matrix that applied to canvas
	protected Matrix mMatrix = new Matrix();
	/**
	 * Maps touch points into picture space; it is refreshed only when updateMatrix gets
	 * afterFinish true, so during a pinch or turn it still holds the matrix from the gesture's
	 * start.
	 */
	protected Matrix mInvertMatrix = new Matrix();
	
	protected PaintFlagsDrawFilter mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	/**
	 * -1 marks that no drag is in progress; ACTION_DOWN and each ACTION_MOVE store the last touch
	 * position here.
	 */
	protected float mLastDownX = -1;
	protected float mLastDownY = -1;
	public boolean mNoScaling = false;
	
	Matrix mOpMatrix = new Matrix();
	private float[] mTouchPoint1 = new float[] {0f, 0f};
	private float[] mTouchPoint2 = new float[] {0f, 0f};
	protected  boolean mMultitouchScaling = true; 
	protected boolean mMultitouchRotating = true;
	/**
	 * Set when a pinch ends so the remaining finger's moves don't translate from a stale last
	 * position; cleared on ACTION_UP.
	 */
	private boolean mStopMoving;
	
	public PictureMove mMove = new PictureMove();
	private ExtScaleGestureDetector mScaleGestureDetector = new ExtScaleGestureDetector(getContext(),
			new SceneScaleGestureListener());
	
	private OnTransformListener mOnTransformListener;
	
	public static interface OnTransformListener {
		public void onScale(float scale);
		public void onRotate(float degr);
		public void onTranslate(float[] translate);
		
		public void onStart();
		public void onProgress(PictureMove move);
		public void onFinish(PictureMove move);
	}
	
	private class ExtScaleGestureDetector extends ScaleGestureDetector {

		float mCurrAngle = 0;
		
		/**
		 * Finger turns smaller than this many degrees are ignored, and the final angle is snapped
		 * to a multiple of it.
		 */
		float GRID_STEP = 6f;

		public ExtScaleGestureDetector(Context context, OnScaleGestureListener listener) {
			super(context, listener);
		}

		public void onStartRotate(float newAngle){
			mCurrAngle = newAngle;
		}

		void onRotate(float newAngle) {
			if (!mMultitouchRotating) {
				return;
			}
			
			// ignore small changes
			float diff = newAngle - mCurrAngle;
			// Small changes keep the old baseline, so turning from 30 to 34 does nothing, while
			// reaching 37 adds 7 and makes 37 the new baseline.
			if (Math.abs(diff) < GRID_STEP) {
				return;
			}
			
			mMove.rotate += newAngle - mCurrAngle;
			// When the finger angle crosses ±180, atan2 jumps, e.g. 179 to -179 gives a diff of
			// -358; with rotate at 10 that yields -348, which normalizing turns into 12, a net
			// turn of 2 degrees.
			mMove.rotate = normalizeAngleDegrees(mMove.rotate);
			mCurrAngle = newAngle;
			updateMatrix(false);
			invalidate();
			if (mOnTransformListener != null) {
				mOnTransformListener.onProgress(mMove);
			}
		}

		public void onEndRotate(){
			float last = mMove.rotate % GRID_STEP;
			// For positive angles this rounds to the nearest multiple of GRID_STEP: 20 has
			// remainder 2 and drops to 18, 23 has remainder 5 and rises to 24.
			last = last < GRID_STEP/2 ? - mMove.rotate % GRID_STEP : GRID_STEP - mMove.rotate % GRID_STEP;
			mMove.rotate += last;
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onRotate(mMove.rotate);
			}
		}
	}
	

	protected class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
		
		float[] mPinchCenter;
		
		public boolean onScale(ScaleGestureDetector detector) {
			
			if (mNoScaling) {
				return true;
			}
			
			// The square root damps the pinch, so a detector factor of 1.21 scales by 1.1.
			float scaleFactor = (float) Math.sqrt(detector.getScaleFactor());
			
			boolean normalScale = mMove.scale <= MAX_SCALE && mMove.scale > MIN_SCALE;
			boolean tooSmall = mMove.scale <= MIN_SCALE && scaleFactor > 1;
			boolean tooBig = mMove.scale >= MAX_SCALE && scaleFactor < 1;
			
			// Limits are checked before multiplying, so one step can pass them, e.g. 2.15 × 1.1 =
			// 2.365; after that only steps back toward the range are applied.
			if (!normalScale && !tooSmall && !tooBig) {
				return true;
			}
			
			if (!mMultitouchScaling) {
				return true;
			}
			
			if (mPinchCenter == null) {
				mPinchCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
			}
			float[] pinchCenter = new float[] {mPinchCenter[0], mPinchCenter[1]};
			
			Matrix inverted = new Matrix();
			mOpMatrix.invert(inverted);
			inverted.mapPoints(pinchCenter);
			
			mMove.scale *= scaleFactor;
			updateMatrix(false);
			invalidate();
			if (mOnTransformListener != null) {
				mOnTransformListener.onProgress(mMove);
			}
			return true;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mPinchCenter = new float[] {detector.getFocusX(), detector.getFocusY()};
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
			mStopMoving = true;
			mPinchCenter = null;
			updateMatrix(true);
			if (mOnTransformListener != null) {
				mOnTransformListener.onScale(mMove.scale);
			}
		}
	};	
	
	public PictureMoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PictureMoverView(Context context) {
		super(context);
	}
	
	public void setOnTransformListener(OnTransformListener callback) {
		this.mOnTransformListener = callback;
	}
	
	protected void init() { 
		mCenterX = ScrProps.screenWidth / 2;
		mCenterY = ScrProps.screenHeight / 2;
	}
	
	/**
	 * False during a gesture rebuilds only mMatrix; true also recomputes mInvertMatrix.
	 */
	public void updateMatrix(boolean afterFinish) {
		// calculate matrix from move params
		mMove.setMoveToMatrix(mMatrix);
		
		if (afterFinish) {
			mMatrix.invert(mInvertMatrix);
		}
		
		commit(); // hook for additional work in subclasses
	}
	
	public void reset() {
		updateMatrix(new PictureMove());
	}
	
	public void updateMatrix(PictureMove newMove) {
		mMove.set(newMove);
		updateMatrix(true);
	}
	
	public void rotate(float newRotate) {
		mMove.rotate = newRotate;
		updateMatrix(true);
		invalidate();
	}
	
	public void scale(float newScale) {
		mMove.scale = newScale;
		updateMatrix(true);
		invalidate();
	}
	
	public void move(float offsetX, float offsetY) {
		mMove.translate[0] += offsetX;
		mMove.translate[1] += offsetY;
		updateMatrix(true);
		invalidate();
	}
	
	protected void inverseTransform(float[] xy) {
		mInvertMatrix.mapPoints(xy);
	}
	
	private void processMultitouch(MotionEvent aEvent) {
		try {
			mTouchPoint1[0] = aEvent.getX(0);
			mTouchPoint1[1] = aEvent.getY(0);
			mTouchPoint2[0] = aEvent.getX(1);
			mTouchPoint2[1] = aEvent.getY(1);
			// Both pointers are mapped with the inverse from the gesture's start, so every angle
			// is measured in the same frame as the baseline set on POINTER_DOWN.
			mInvertMatrix.mapPoints(mTouchPoint1);
			mInvertMatrix.mapPoints(mTouchPoint2);
			final int action = aEvent.getAction();
			final boolean isPointerUp = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
			final boolean isPointerDown = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;
			// The second finger landing sets the rotation baseline, one of the two lifting snaps
			// the angle, and any other action, such as a move, rotates.
			if(isPointerDown){
				double rad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				float newDegrees = (float) Math.toDegrees(rad);
				mScaleGestureDetector.onStartRotate(newDegrees);
			}else if(!isPointerUp){
				double rad = getAngle(mTouchPoint1[0], mTouchPoint1[1], mTouchPoint2[0], mTouchPoint2[1]);
				float newDegrees = (float) Math.toDegrees(rad);
				mScaleGestureDetector.onRotate(newDegrees);
			}else{
				mScaleGestureDetector.onEndRotate();
			}
			mScaleGestureDetector.onTouchEvent(aEvent);			
		}
		catch (IllegalArgumentException e) {
			// ignore invalid pointer indices
		}
	}
	
	/**
	 * Returns the direction from point 1 to point 2 in radians between -π and π; (0, 0) to (0, 10)
	 * gives π/2, i.e. 90 degrees.
	 */
	public static double getAngle(float touchX1, float touchY1, float touchX2, float touchY2){
		float diffX = touchX2 - touchX1;
		float diffY = touchY2 - touchY1;

		return Math.atan2(diffY, diffX);
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() == 2) {
			processMultitouch(event);
		}
		else if (event.getPointerCount() > 2) {
			// more than two pointers are ignored
		}
		else {
			float[] sceneTouch = new float[]{event.getX(), event.getY()};
			
			switch (event.getAction()) {
			
			case MotionEvent.ACTION_DOWN:
				mLastDownX = sceneTouch[0];
				mLastDownY = sceneTouch[1];
				if (mOnTransformListener != null) {
					mOnTransformListener.onStart();
				}
				break;
				
			case MotionEvent.ACTION_UP:
				mStopMoving = false;
				mLastDownX = -1;
				mLastDownY = -1;
				if (mOnTransformListener != null) {
					mOnTransformListener.onFinish(mMove);
				}
				break;
				
			case MotionEvent.ACTION_MOVE:
				
				if (mStopMoving) {
					return true;
				}
				
				// Offsets are taken from the previous event in view coordinates, so moving from
				// (100, 100) to (105, 98) adds (5, -2) to translate.
				float xOffset = sceneTouch[0] - mLastDownX;
				float yOffset = sceneTouch[1] - mLastDownY;

				move(xOffset, yOffset);
				if (mOnTransformListener != null) {
					mOnTransformListener.onProgress(mMove);
				}

				mLastDownX = sceneTouch[0];
				mLastDownY = sceneTouch[1];
				break;
				
			}
			
			invalidate();
		}
		return true;		
	}
	
	public void commit() {
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until mImage is set; the draw filter turns on bitmap filtering for the
		// scaled or rotated picture.
		if (mImage != null) {
			canvas.setDrawFilter(mPaintFilter);
			canvas.drawBitmap(mImage, mMatrix, null);
		}
	}
	
	/**
	 * Wraps once by 360, which brings any input between -540 and 540 into range, e.g. 190 becomes
	 * -170.
	 */
	public float normalizeAngleDegrees(float angle) {

		if (angle > 180) {
			angle-=360;
		}
		else if (angle < -180) {
			angle+=360;
		}

		return angle;
	}
}
