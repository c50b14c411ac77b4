/*
 * Draws the current frame's background from mScene on white, scaled by mDefaultMultiplier and
 * shifted by the constant offsets, with mMove passed to the drawer. Until mScene is set, only the
 * white view background shows. setImageBitmap only stores the bitmap and redraws, and commit does
 * nothing.
 */
package ru.prinoto.stickman.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Scene;

/**
 * For background assign feature, moves background in scene
 */
public class BgMovingView extends PictureMoverView {

    public Scene mScene;

    public BgMovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mImage = bm;
        invalidate();
    }

    @Override
    public void commit() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mScene != null) {
            canvas.drawColor(Color.WHITE);
            // Scale first, then translate, so the offsets are in view pixels and are not scaled.
            mOpMatrix.setScale(mDefaultMultiplier, mDefaultMultiplier);
            mOpMatrix.postTranslate(mConstantXOffset, mConstantYOffset);
            canvas.setMatrix(mOpMatrix);
            BackgroundData.BgDrawer.draw(mScene.currentFrame().getBg(), canvas,
                    mMove, mScene, null, null);
        }
    }
}
