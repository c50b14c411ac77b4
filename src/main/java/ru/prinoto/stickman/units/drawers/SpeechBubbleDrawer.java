/*
 * Draws a speech bubble unit. For each edge it finds an asset, draws it as a nine-patch stretched
 * to the bubble's width and height, and then draws the bubble's text layout with its own offset.
 * Both are rotated to the edge angle and then mapped by the scene matrix. Nine-patch drawables are
 * built from asset bitmaps on first use and kept in a static map shared by all instances, keyed by
 * the edge key plus the assets state. A translucent bubble is drawn through an off-screen layer
 * limited to its bounding box.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UnitAssets;

public class SpeechBubbleDrawer extends AbstractDrawer {

	private SpeechBubble mSpeechBubble;
	/**
	 * Holds the bubble transform before rotation so the text can get its own translation first.
	 */
	private Matrix mTextMatrix = new Matrix();
	
	private Paint mAlphaPaint = new Paint();

    public SpeechBubbleDrawer(SpeechBubble bubble) {
    	mSpeechBubble = bubble;
    	mUnit = mSpeechBubble;
    }

	@Override
	public void update() {
		
		
	}

	@Override
	public void draw(Canvas canvas, ColorFilter colorFilter, Matrix sceneMatrix, boolean preview) {
		
		// Builds the text layout on demand if the bubble has none yet.
		if (mSpeechBubble.mTextLayout == null) {
			mSpeechBubble.update();
		}
		
		sOpsPaint.reset();
		sOpsPaint.setColorFilter(colorFilter);
		canvas.save();
		// The layer is used only while the bubble is not being moved; a moving bubble is drawn
		// opaque.
		boolean alpha = !mUnit.mIsMoving && (mUnit.getAlpha() < 1.0f);
		if (alpha) {
		    // Maps 0..1 to a paint alpha. For example, 0.5 gives 128; because alpha is below 1,
		    // the result stays at most 255.
		    mAlphaPaint.setAlpha((int)(mUnit.getAlpha() * 256));
		    UPoint[] bb = mUnit.getBoundingBox();
		    // This extra save level is popped by the first restore after the loop.
		    canvas.saveLayer(bb[0].x, bb[0].y, bb[1].x, bb[1].y, mAlphaPaint, 
		            Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
		}

		        
		for (UEdge edge : mSpeechBubble.getEdges())  {
		    /*
		     * SCALE ASSETS MATRIX
		     */
		    UnitAssets.EdgeKey keyEdge = new UnitAssets.EdgeKey();
		    keyEdge.start = edge.mStart.getId();
		    keyEdge.end = edge.mEnd.getId();
		    // The number is stripped from the name so numbered copies of a bubble share assets.
		    keyEdge.unitName = SceneHelper.removeNumber(mSpeechBubble.getName());
		    keyEdge.flipped = mUnit.isFlipped();
		    
		    UnitAssets.EdgeAsset easset = mSpeechBubble.getScene().getDrawable(keyEdge, mSpeechBubble.mAssetsState);
		    
		    // Offsets are multiplied by the bubble scale and truncated to whole pixels; a missing
		    // asset gives 0.
		    int x_offset = (int)(easset == null ? 0 : easset.x_offset * mSpeechBubble.mScale);
            int y_offset = (int)(easset == null ? 0 : easset.y_offset * mSpeechBubble.mScale);
            mImgMatrix.reset();
            float angle = edge.getAngle();
            mImgMatrix.setScale(mSpeechBubble.mScale, mSpeechBubble.mScale);
            mImgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y + y_offset);
            // Copied before rotation and scene mapping, so the text chain can add its own
            // translation at this point.
            mTextMatrix.set(mImgMatrix);
            mImgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
            mImgMatrix.postConcat(sceneMatrix);
            
		    // setMatrix replaces the canvas transform, which is why the scene matrix is
		    // concatenated explicitly above.
		    canvas.setMatrix(mImgMatrix);
		    if (easset != null) {
		        /*
		         * try to get 9 patch
		         */
		        
		        ExtEdgeKey ext = new ExtEdgeKey(keyEdge);
		        ext.state = mUnit.mAssetsState;
		        // Looks up the nine-patch in the cache; each key/state pair is built once and then
		        // reused.
		        NinePatchDrawable d = sLocalDrawableCash.get(ext);
		        if (d == null) {
    		        d = create9Patch(easset.bitmap);
    		        sLocalDrawableCash.put(ext, d);
		        }
		        // Bounds are in unscaled units; the matrix applies the bubble scale.
		        Rect bounds = new Rect(0, 0, mSpeechBubble.mWidth, mSpeechBubble.mHeight);
		        d.setBounds(bounds);
		        d.setColorFilter(colorFilter);
		        d.draw(canvas);
            }
		    
		    // Applied after the scale, so the text shift of 15 and ScrProps.scale(7) is not
		    // multiplied by mScale; the text is then rotated about the same edge start as the
		    // bubble.
		    mTextMatrix.postTranslate(15, ScrProps.scale(7));
		    mTextMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);
		    mTextMatrix.postConcat(sceneMatrix);
		    canvas.setMatrix(mTextMatrix);
		    
		    drawText(canvas, colorFilter);
		    
		}
		if (alpha) {
		    canvas.restore();
		}
		canvas.restore();

	}
	
	/**
	 * Builds the nine-patch from the chunk stored in the bitmap itself, using the application's
	 * resources.
	 */
	public static NinePatchDrawable create9Patch(Bitmap raw) {
	    byte[] chunk = raw.getNinePatchChunk();
	    NinePatch patch = new NinePatch(raw, chunk, null);
	    return new NinePatchDrawable(StickmanApp.sInstance.getResources(), patch);
	}
	
	private void drawText(Canvas canvas, ColorFilter colorFilter) {
		if (mSpeechBubble.mTextLayout != null) {
		    // The filter is set on the layout's own paint only for this draw and cleared
		    // afterwards, so other draws of the layout are not tinted.
		    mSpeechBubble.mTextLayout.getPaint().setColorFilter(colorFilter);
			mSpeechBubble.mTextLayout.draw(canvas);
			mSpeechBubble.mTextLayout.getPaint().setColorFilter(null);
		}
	}
	
	/**
	 * Static cache shared by all bubble drawers; entries are added here and never removed by this
	 * class.
	 */
	private static Map<ExtEdgeKey, NinePatchDrawable> sLocalDrawableCash = new HashMap<>();

    @Override
    public void drawOverlay(Canvas canvas, Paint paint) {
        
    }
    
    @Override
    public ColorFilter addComplimentaryColorFilter() {
     // pale the unit when another unit is the unlocked one
        boolean paleFilterOn = !TextUtils.isEmpty(mUnit.getScene().getUnlockedUnitName());
        paleFilterOn = paleFilterOn && !mUnit.getRootMaster().getName().equals(mUnit.getScene().getUnlockedUnitName());
        return (paleFilterOn) ? GraphicUtils.sPaleFilter : null;
    }
    
    /**
     * Adds the assets state to the edge key, so bubbles in different states cache different
     * drawables.
     */
    private class ExtEdgeKey extends UnitAssets.EdgeKey {
        
        ExtEdgeKey(UnitAssets.EdgeKey key) {
            super(key);
        }
        
        int state;
        
        @Override
        public int hashCode() {
            return super.hashCode() + state * 9178193;
        }
        
        @Override
        public boolean equals(Object o) {
            if (o == null || o.getClass() != ExtEdgeKey.class)
                return false;
            
            ExtEdgeKey oe = (ExtEdgeKey)o;
            return super.equals(this) && oe.state == state;
        }
        
    }

}
