/*
 * On-screen handle placed beyond the bb[1].x, bb[0].y corner of the controlled unit; dragging it
 * scales the unit. onStartMove records the handler's distance from the unit's centre and a
 * snapshot of scales from getAllScales, keyed by unit name. Each drag multiplies every snapshot
 * scale by current distance over start distance and applies the result through the frame's
 * doScale. It then repositions every slave unit.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.utils.MathUtils;

public class ScaleHandler extends AbstractHandler {

	public static Bitmap sHandlerBm;
	
	private float mStartDistance;
	private Map<String, Float> mScales = new HashMap<String, Float>();
	private UnitAssets.EdgeAsset mPivotAsset;
	
	public ScaleHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("scale_handler");
		init();
	}
	
	@Override
	public void updateBoundingBox() {		
		UPoint center = getPoints().get(0);
		UPoint rect[] = mControlled.getBoundingBox();
		center.x = rect[1].x + DEF_OFFSET/sSceneMatrixMult/1.5f;
		center.y = rect[0].y - DEF_OFFSET/sSceneMatrixMult/1.5f;
		calculateBoundingBox();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}


	@Override
	protected void translateControlledUnit(float x, float y) {
		float cCenter[] = getControlledCenter();
		UPoint base = getBasePoint();
		
		float currentDistance = MathUtils.getLength(cCenter[0], cCenter[1], base.x, base.y);
		// Scaling is relative to the snapshot, not cumulative. A start distance of 40 and a
		// current distance of 60 give a factor of 1.5, so a unit recorded at 0.8 gets 1.2,
		// whatever earlier drag steps applied.
		float scalekoeff = currentDistance/mStartDistance;
		Map<String, Float> newScales = new HashMap<String, Float>();
		for (Map.Entry<String, Float> entry : mScales.entrySet()) {
			float newScale = entry.getValue() * scalekoeff;
			newScales.put(entry.getKey(), newScale);
		}
		
		
		getOwnFrame().doScale(newScales);
		// adjustSlavePosition runs on each slave only after all new scales are in place.
		for (Unit slave : mControlled.getAllSlaves()) {
			slave.adjustSlavePosition();
		}
		
	}

	@Override
	public void onStartMove() {
		mControlled.onStartMove();
		float cCenter[] = getControlledCenter();
		UPoint base = getBasePoint();
		
		mStartDistance = MathUtils.getLength(cCenter[0], cCenter[1], base.x, base.y);
		mScales = mControlled.getAllScales();
		
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}

}
