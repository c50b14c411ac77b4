/*
 * Keeps one affine matrix that maps scene coordinates to screen pixels, and its inverse, for views
 * that can be panned and zoomed. A subclass calls init to start from a uniform scale by the
 * application multiplier. After that, shift, resetViewport, simpleScale and setScale change the
 * matrix, and each recomputes the inverse right after, so inverseTransform matches transform.
 * Subclasses supply the scene size that bounds panning.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;

public abstract class NavigableView extends View {
	
	private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
	private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;
	
	/**
	 * Сколько умножать координаты на экран
	 */
	public float mDefaultMultiplier = 1;
	
	/**
	 * Масштабирование
	 */
	public float mScaleKoeff = 1;
	
	/**
	 * Общая матрица преобразований рассматриваемой площадки (сцены или превью)
	 */
	public Matrix mMatrix = new Matrix();
	
	/**
	 * Инверсия к матрице
	 */
	protected Matrix mInvertMatrix = new Matrix();
	
	public float mViewport[] = new float[2];

	public int mConstantXOffset = 0, mConstantYOffset = 0;
	
	public static float MAX_ZOOM = 2.1f;
	public static float MIN_ZOOM = .6f;
	
	protected static float ZOOM_KOEFF = 1.1f;
	protected static float UNZOOM_KOEFF = 0.9f;

	public NavigableView(Context context) {
		super(context);
		mDefaultMultiplier = getMultiplier();
	}

	public NavigableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultMultiplier = getMultiplier();
	}
	
	/**
	 * Not called by the constructors, so a subclass must call it. With multiplier 2, scene point
	 * (10, 5) then maps to (20, 10).
	 */
	protected void init() {
		mViewport = new float[] {DEF_VIEWPORT_W, DEF_VIEWPORT_H};
		mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
		mMatrix.invert(mInvertMatrix);
	}
	
	/**
	 * Application-wide multiplier
	 */
	protected float getMultiplier() {
		return ScrProps.getMultiplier();
	}

	/**
	 * Pans by (x, y) pixels, but drops the move on any axis whose current translation already lies
	 * past its limit in that direction. With a 1080-pixel screen and frame width 800, rightward
	 * moves stop once the x translation exceeds 680, and leftward ones once it is below -400. The
	 * test uses the translation before this move, so one call can still cross the limit.
	 */
	public void shift(float x, float y) {

		float[] values = new float[9];
		mMatrix.getValues(values);
		int xtrans = (int)values[Matrix.MTRANS_X];
		int ytrans = (int)values[Matrix.MTRANS_Y];
		
		SceneSize frame = getSceneSize();
		
		if ( (xtrans > (ScrProps.screenWidth - 0.5 * frame.w) && x > 0) || (xtrans < -0.5*frame.w && x < 0) ) {
			x = 0;
		}
		
		if ( (ytrans > (ScrProps.screenHeight - 0.5 * frame.h) && y > 0) || (ytrans < -0.5*frame.h && y < 0)) {
			y = 0;
		}
		
		mMatrix.postTranslate(x, y);
		mMatrix.invert(mInvertMatrix);
		invalidate();
	}
	
	/**
	 * Change video size to its normal scale at the concrete position
	 */
	public void resetViewport(int xoffset, int yoffset) {
		// The offsets persist for later resetViewport() calls.
		mConstantXOffset = xoffset;
		mConstantYOffset = yoffset;
		resetViewport();
    }
	
	/**
	 * Change video size to its normal scale
	 */
	public void resetViewport() {
    	mScaleKoeff = 1;
    	mMatrix.set(resetMatrix());
		mMatrix.invert(mInvertMatrix);
		postInvalidate();
	}
	
	/**
	 * Scratch matrix returned by resetMatrix and overwritten on each call; callers copy it, as
	 * resetViewport does with set.
	 */
	Matrix mOpsMatrix = new Matrix();
	
	/**
	 * @return default matrix for current content position
	 */
	public Matrix resetMatrix() {
    	// Multiplier 1.5 with offsets (20, 40) maps scene (100, 100) to screen (170, 190).
    	mOpsMatrix.reset();
    	mOpsMatrix.setScale(sceneScale(), sceneScale());
    	mOpsMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
    	return mOpsMatrix;
	}
	
	/**
	 * @return current content scale
	 */
	public float sceneScale() {
		return mDefaultMultiplier * mScaleKoeff;
	}
	
	protected void transform(float[] point) {
		mMatrix.mapPoints(point);
	}
	
	public void inverseTransform(float[] point) {
		mInvertMatrix.mapPoints(point);
	}
	
	public void transform(UPoint point) {
		float[] tmpPoint = new float[] {point.x, point.y};
		mMatrix.mapPoints(tmpPoint);
		point.x = tmpPoint[0];
		point.y = tmpPoint[1];
	}

	/**
	 * Zooms to an absolute factor while keeping the point center where mStartScaleMatrix put it;
	 * any earlier translation in mMatrix is dropped. With multiplier 1, an identity start matrix,
	 * center (100, 50) and scale 2, the center would land at (200, 100), so a shift of (-100, -50)
	 * brings it back. A null start matrix changes nothing.
	 */
	public void simpleScale(float scale, float[] center, Matrix mStartScaleMatrix) {
		
		if (mStartScaleMatrix == null) return;
		
		mScaleKoeff = scale;
		
		mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);
		
		float[] startScaleCenter = new float[] {center[0], center[1]};
		mStartScaleMatrix.mapPoints(startScaleCenter);
		
		float[] currentScaleCenter = new float[] {center[0], center[1]};
		mMatrix.mapPoints(currentScaleCenter);
		
		float xshift = startScaleCenter[0] - currentScaleCenter[0];
		float yshift = startScaleCenter[1] - currentScaleCenter[1];
		mMatrix.postTranslate(xshift, yshift);
		
		mMatrix.invert(mInvertMatrix);
		
		invalidate();
	}
	
	/**
	 * Change video scale to the desired value
	 */
	public void setScale(float absScale) {
		// Scales by the coefficient alone, without mDefaultMultiplier, then centres the viewport:
		// a 1080 by 1920 viewport on an equal screen at scale 0.5 gets offsets (270, 480).
		mScaleKoeff = absScale;
    	mMatrix.setScale(mScaleKoeff, mScaleKoeff);

    	float xOffset = (ScrProps.screenWidth - mViewport[0] * mScaleKoeff) / 2;
    	float yOffset = (ScrProps.screenHeight - mViewport[1] * mScaleKoeff) / 2;
    	mMatrix.postTranslate(xOffset, yOffset);
    	
    	mMatrix.invert(mInvertMatrix);
    	invalidate();
	}
	
	protected abstract SceneSize getSceneSize();

}
