/*
 * Keeps a content-to-screen Matrix and its inverse for an ImageView, so subclasses can pan, scale
 * about a point and map coordinates both ways. Each change to mMatrix is followed at once by
 * re-inverting it, which keeps inverseTransform consistent with transform. Subclasses must call
 * init to set the viewport and base scale; panning here is unbounded.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.ScrProps;

public abstract class NavigableView extends ImageView {

    private static final int DEF_VIEWPORT_W = ScrProps.screenWidth;
    private static final int DEF_VIEWPORT_H = ScrProps.screenHeight;

    public static float MAX_ZOOM = 2.1f;
    public static float MIN_ZOOM = 0.6f;

    protected static float ZOOM_KOEFF = 1.1f;
    protected static float UNZOOM_KOEFF = 0.9f;

    public float mScaleKoeff = 1;
    protected Matrix mMatrix = new Matrix();
    protected Matrix mInvertMatrix = new Matrix();
    protected float[] mViewport = new float[2];

    protected int mConstantXOffset = 0;
    protected int mConstantYOffset = 0;

    /**
     * Read in the constructor from getMultiplier; a subclass override runs there before that
     * subclass's own field initialisers.
     */
    protected float mDefaultMultiplier = 1;

    public NavigableView(Context context) {
        super(context);
        mDefaultMultiplier = getMultiplier();
    }

    public NavigableView(Context context, AttributeSet attrs) {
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
        int totalDx = (int) matArr[Matrix.MTRANS_X];
        int totalDy = (int) matArr[Matrix.MTRANS_Y];

        // dx and dy are screen pixels, since the translation is applied after the scale.
        mMatrix.postTranslate(dx, dy);
        mMatrix.invert(mInvertMatrix);

        invalidate();
    }

    public void resetViewport() {
        mScaleKoeff = 1;
        mMatrix.reset();
        // The multiplier is fetched again here instead of using mDefaultMultiplier, so a changed
        // getMultiplier result takes effect on reset.
        mMatrix.setScale(getMultiplier(), getMultiplier());
        mMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
        mMatrix.invert(mInvertMatrix);
        postInvalidate();
    }

    protected void transform(float[] srcPoint) {
        mMatrix.mapPoints(srcPoint);
    }
    
    public void inverseTransform(float[] srcPoint) {
        mInvertMatrix.mapPoints(srcPoint);
    }

    /**
     * Sets an absolute scale (times the base multiplier), dropping the old translation, then moves
     * the content so that center appears where startScaleMatrix placed it: at base 1, scale 2 and
     * center (100,100) under an unshifted start matrix, the shift is (-100,-100). A null
     * startScaleMatrix changes nothing.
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

        invalidate();

    }
}
