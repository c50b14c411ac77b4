/*
 * Draws a unit's bones. For each edge it picks an asset bitmap (a face asset for a head edge when
 * a face id is set, otherwise the edge's own asset). It places the bitmap at the edge start with
 * scaled offsets, an optional vertical mirror and rotation, and then maps it by the scene matrix.
 * Translucency uses an off-screen layer for units with several edges and plain paint alpha for a
 * single edge. Outside preview, it then marks vacant master points or the base point.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAssets;

public class UnitDrawer extends AbstractDrawer {
    
	/**
	 * Scene taken once in the constructor; addComplimentaryColorFilter uses it, while draw asks
	 * the unit for its scene.
	 */
	private Scene mScene;

    public UnitDrawer(Unit unit) {
        mUnit = unit;
        mScene = mUnit.getScene();
    }

    @Override
    public void update() {
    
    }
    
    @Override
    public ColorFilter addComplimentaryColorFilter() {
     // pale the unit when another unit is the unlocked one
        boolean paleFilterOn = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
        paleFilterOn = paleFilterOn && !mUnit.getRootMaster().getName().equals(mScene.getUnlockedUnitName());
        return (paleFilterOn) ? GraphicUtils.sPaleFilter : null;
    }
    
    static int count = 0;
	
    @Override
    public void draw(Canvas canvas, ColorFilter colorFilter, Matrix sceneMatrix, boolean preview) {
        sOpsPaint.reset();
        sOpsPaint.setColorFilter(colorFilter);
        UPoint[] bb = mUnit.getBoundingBox();
        canvas.save();
        boolean alpha = !mUnit.mIsMoving && (mUnit.getAlpha() < 1.0f);
        // With one bitmap nothing overlaps, so paint alpha gives the same look as a layer without
        // the extra off-screen pass.
        boolean soleBone = (mUnit.getEdges().size() == 1);
        if (alpha) {
            int alphaInt = (int)(mUnit.getAlpha() * 256);
            if (!soleBone) {
                sAlphaPaint.setAlpha(alphaInt);
                canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, sAlphaPaint, 
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            }
            else {
                sOpsPaint.setAlpha(alphaInt);
            }
        }
        
        // One key is reused for every edge, so each branch must set every field the lookup needs.
        UnitAssets.EdgeKey key = new UnitAssets.EdgeKey();
        for (UEdge edge : mUnit.getEdges())  {
            /*
             * SCALE ASSETS MATRIX
             */
            
            if ("head".equals(edge.mEnd.mSemanticName) && mUnit.mFaceId != -1) {
                // After reset only faceId is set, so the face asset lookup does not depend on this
                // edge's point ids.
                key.reset();
                key.faceId = mUnit.mFaceId;
            }
            else {
                key.unitName = SceneHelper.removeNumber(mUnit.getName());
                key.start = edge.mStart.getId();
                key.end = edge.mEnd.getId();
                key.flipped = mUnit.isFlipped();
                // Set to -1 so a face id from an earlier head edge does not leak into this lookup.
                key.faceId = -1;
            }

            
            
            UnitAssets.EdgeAsset easset = mUnit.getScene().getDrawable(key, mUnit.mAssetsState);
            int x_offset = (int)(easset == null ? 0 : easset.x_offset * mUnit.mScale);
            int y_offset = (int)(easset == null ? 0 : easset.y_offset * mUnit.mScale);
            mImgMatrix.reset();
            float angle = edge.getAngle();
            // Mirrors vertically when the unit is flipped and the asset is not already flipped;
            // the y offset is negated to match, so an offset of 6 moves up instead of down.
            if (mUnit.isFlipped() && easset != null && !easset.nativeFlipped) {
                mImgMatrix.setScale(mUnit.mScale, -mUnit.mScale);
                mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y - y_offset);
            }
            else {
                mImgMatrix.setScale(mUnit.mScale, mUnit.mScale);
                mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
            }
            mImgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
            mImgMatrix.postConcat(sceneMatrix);
            // setMatrix replaces the canvas transform, so the scene matrix is concatenated above.
            canvas.setMatrix(mImgMatrix);
            if (easset != null) {
                canvas.drawBitmap(easset.bitmap, 0, 0, sOpsPaint);
            }
        }
        // A single bone gets its paint alpha back to full; otherwise the off-screen layer is
        // popped.
        if (alpha) {
            if (soleBone)
                sOpsPaint.setAlpha(0xFF);
            else
                canvas.restore();
        }
        canvas.restore();

        // Cleared so the marker colors below start from default paint settings.
        sOpsPaint.reset();
        
        if (preview) 
            return;
        
        /*
         * show only MASTER points 
         */
        if (mUnit.mExposeMPoints && mUnit.mMasterPoints != null) {
            sOpsPaint.setStyle(Paint.Style.FILL);
            sOpsPaint.setColor(Color.parseColor("#56e8a4"));
            sOpsPaint.setAlpha(170);
            for (UPoint mp : mUnit.mMasterPoints) {
                if (mp.isVacant()) {
                    canvas.drawCircle(mp.x, mp.y, 25, sOpsPaint);
                }
            }
        }
        else if (mUnit.mExposeSPoint) {
            sOpsPaint.setStyle(Paint.Style.FILL);
            sOpsPaint.setColor(Color.parseColor("#ff5000"));
            sOpsPaint.setAlpha(170);
            canvas.drawCircle(mUnit.getBasePoint().x, mUnit.getBasePoint().y, 25, sOpsPaint);
        }
        // Leaves the shared paint fully opaque for the next drawer.
        sOpsPaint.setAlpha(0xFF);
    }
    
}
