/*
 * Draws a handle unit as a bitmap centred on its first point, scaled against the scene matrix so
 * it keeps a constant size on screen. Skeleton drawing is turned off, and the bounding box is
 * drawn as a rectangle plus a circle. As a side effect, draw stores the scene scale in a static
 * field of AbstractHandler for other code to read.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.utils.MatrixUtils;
import ru.prinoto.stickman.widgets.StickmanView;

public class HandlerDrawer extends AbstractDrawer {
    
    /**
     * This field hides the inherited mImgMatrix, and every method here uses this one.
     */
    protected Matrix mImgMatrix = new Matrix();
    
    private AbstractHandler mHandlerUnit;

    public HandlerDrawer(AbstractHandler unit) {
        mHandlerUnit = unit;
    }

    @Override
    public void drawSkeleton(Canvas canvas, Paint paint, boolean onTop, StickmanView stickmanView) {
    }

    @Override
    public void draw(Canvas canvas, ColorFilter colorFilter, Matrix sceneMatrix, boolean preview) {
        
        sOpsPaint.reset();
        // Hidden handles and preview renders draw nothing.
        if (!mHandlerUnit.mIsVisible || preview)
            return;
        
        UPoint center = mHandlerUnit.getPoints().get(0);
        mImgMatrix.reset();
        
        /*
         * undo the scene scale so the handle keeps its size on screen
         */
        AbstractHandler.sSceneMatrixMult = MatrixUtils.getMatrixMultiplier(sceneMatrix);
        // Scales by the inverse of the multiplier. With a multiplier of 2, the bitmap is drawn at
        // half size, and the scene's zoom of 2 brings it back to its native size.
        mImgMatrix.setScale(1 / AbstractHandler.sSceneMatrixMult, 1 / AbstractHandler.sSceneMatrixMult);
        
        Bitmap bm = mHandlerUnit.getBitmap();
        /*
         * move to compensate the self-scale (over bitmap width, of course!)
         */
        mImgMatrix.postTranslate(center.x - mHandlerUnit.getBitmap().getWidth() / AbstractHandler.sSceneMatrixMult / 2, 
                center.y - mHandlerUnit.getBitmap().getWidth() / AbstractHandler.sSceneMatrixMult / 2);
        
        
        canvas.drawBitmap(bm, mImgMatrix, null);
        
    }

    @Override
    public void update() {
        
    }
    
    @Override
    public void drawBoundingBox(Canvas canvas, Paint paint) {
        /*
         * gizmo
         */
        paint.setStyle(Paint.Style.STROKE);
        RectF rect = new RectF();
        UPoint[] bb = mHandlerUnit.getBoundingBox();
        rect.set(bb[0].x, bb[0].y, bb[1].x, bb[1].y);
        canvas.drawRect(rect, paint);
        // Circle of radius 10 at the handle's centre point, stroked because of the style set
        // above; the paint is left in STROKE style.
        canvas.drawCircle(mHandlerUnit.getPoints().get(0).x, mHandlerUnit.getPoints().get(0).y, 10, paint);
    }

}
