/*
 * Keeps a content-to-screen Matrix for a SurfaceView, with its inverse, so subclasses can pan,
 * zoom and map points both ways between drawing coordinates and screen pixels. Each method that
 * changes mMatrix re-inverts it into mInvertMatrix straight after, so inverseTransform always
 * undoes transform. Constructors only fetch the base multiplier; a subclass must call init to set
 * the viewport and the base scale. User zoom is counted in mScaleKoeff apart from the matrix, and
 * zoom and unzoom refuse steps past MAX_ZOOM or MIN_ZOOM.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.SurfaceView;

import com.lansatro.commons.utils.ScrProps;

public abstract class NavigableSurfaceView extends SurfaceView {

    /**
     * The default viewport is read from ScrProps once, when the class loads, and is shared by
     * every instance.
     */
    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    /**
     * These limits are public, static and mutable, so a change affects all instances; they bound
     * mScaleKoeff, not the full matrix scale, which also includes mDefaultMultiplier.
     */
    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    /**
     * Starting from 1, zoom allows seven steps (1.1^7 ≈ 1.95, the eighth would be ≈ 2.14 > 2.1)
     * and unzoom four (0.9^4 ≈ 0.66, the fifth would be ≈ 0.59 < 0.6).
     */
    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public float mScaleKoeff = 1;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();
    protected float[] mViewport = new float[2];

    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    protected float mDefaultMultiplier = 1;

    public NavigableSurfaceView(Context context) {
        super(context);
        // getMultiplier runs here, inside the superclass constructor, so a subclass override sees
        // its own fields before their initialisers have run.
        mDefaultMultiplier = getMultiplier();
    }

    public NavigableSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDefaultMultiplier = getMultiplier();
    }

    protected void init() {

        mViewport = new float[] {DEF_VIEWPORT_W, DEF_VIEWPORT_H};

        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.invert(mInvertMatrix);
    }

    protected float getMultiplier() {
        return ScrProps.getMultiplier();
    }

    public void shift(float dx, float dy) {

        float[] matArr = new float[9];
        mMatrix.getValues(matArr);
        // The current translation is in screen pixels, truncated to whole pixels for the limit
        // test below.
        int totalDx = (int) matArr[Matrix.MTRANS_X];
        int totalDy = (int) matArr[Matrix.MTRANS_Y];

        // Once the translation is more than half a screen to one side, further moves that way are
        // dropped. With width 1000 and totalDx 600, dx = +10 becomes 0 but dx = -10 passes. Only
        // the starting position is tested, so one large step can still go past the limit.
        float clampedDx = ((totalDx > ScrProps.screenWidth - (ScrProps.screenWidth * 0.5) && dx > 0)
                || (totalDx < -ScrProps.screenWidth * 0.5 && dx < 0)) ? 0 : dx;
        float clampedDy = ((totalDy > ScrProps.screenHeight - (ScrProps.screenHeight * 0.5) && dy > 0)
                || (totalDy < -ScrProps.screenHeight * 0.5 && dy < 0)) ? 0 : dy;

        // postTranslate applies after the scale, so dx and dy are screen-pixel distances.
        mMatrix.postTranslate(clampedDx, clampedDy);
        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    public void resetViewport() {
        mScaleKoeff = 1;
        mMatrix.reset();
        mMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        // postInvalidate, unlike invalidate, may also be called off the UI thread.
        postInvalidate();
    }

    public boolean zoom() {

        if (mScaleKoeff * ZOOM_KOEFF > MAX_ZOOM) {
            return false;
        } else {
            mScaleKoeff *= ZOOM_KOEFF;
            // postScale without a pivot scales about the screen origin, so content shrinks or
            // grows toward the top-left corner.
            mMatrix.postScale(ZOOM_KOEFF, ZOOM_KOEFF);
            mMatrix.invert(mInvertMatrix);
            invalidate();
            return true;
        }
    }

    public boolean unzoom() {

        if (mScaleKoeff * UNZOOM_KOEFF < MIN_ZOOM) {
            return false;
        }
        else {
            mScaleKoeff *= UNZOOM_KOEFF;
            mMatrix.postScale(UNZOOM_KOEFF, UNZOOM_KOEFF);
            mMatrix.invert(mInvertMatrix);
            invalidate();
            return true;
        }
    }

    protected void transform(float[] srcPoint) {
        mMatrix.mapPoints(srcPoint);
    }
    
    public void inverseTransform(float[] srcPoint) {
        mInvertMatrix.mapPoints(srcPoint);
    }

    /**
     * Sets an absolute zoom (times the base multiplier), dropping any earlier translation, then
     * shifts so that content point center lands where startScaleMatrix put it. With base 1, a
     * start matrix of scale 1 and no translation, center (100,100) and scale 2, the point maps to
     * (200,200), so the view is translated by (-100,-100). The scale is not clamped here, and a
     * null startScaleMatrix leaves everything unchanged.
     */
    public void simpleScale(float scale, float[] center, Matrix startScaleMatrix) {

        if (startScaleMatrix == null)
            return;

        mScaleKoeff = scale;
        float[] matArr = new float[9];
        mMatrix.getValues(matArr);
        float matrixX = matArr[Matrix.MTRANS_X];
        float matrixY = matArr[Matrix.MTRANS_Y];

        mMatrix.setScale(mScaleKoeff * mDefaultMultiplier, mScaleKoeff * mDefaultMultiplier);

        float[] startCenter = new float[] { center[0], center[1] };
        startScaleMatrix.mapPoints(startCenter);
        float[] currCenter = new float[] { center[0], center[1] };
        mMatrix.mapPoints(currCenter);

        float scaleDx = startCenter[0] - currCenter[0];
        float scaleDy = startCenter[1] - currCenter[1];

        mMatrix.postTranslate(scaleDx, scaleDy);
        mMatrix.invert(mInvertMatrix);

    }

    public void setScale(float scale) {

        mScaleKoeff = scale;

        // Unlike simpleScale, this scale leaves out mDefaultMultiplier.
        mMatrix.setScale(mScaleKoeff, mScaleKoeff);

        // Centres the scaled viewport on screen: with screen width 1000, viewport width 1000 and
        // scale 0.5, the offset is (1000 - 500) / 2 = 250.
        float x_offset = (ScrProps.screenWidth - mViewport[0] * mScaleKoeff) / 2;
        float y_offset = (ScrProps.screenHeight - mViewport[1] * mScaleKoeff) / 2;

        mMatrix.postTranslate(x_offset, y_offset);
        mMatrix.invert(mInvertMatrix);
        invalidate();
    }
}
