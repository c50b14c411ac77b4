/*
 * On-screen handle that drags its controlled unit. It is centred horizontally on the unit's
 * bounding box and offset past bb[1].y by DEF_OFFSET divided by sSceneMatrixMult. Each drag delta
 * goes to the unit's shift, and the unit's handlers are hidden during the drag.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;

public class MoveHandler extends AbstractHandler {

	public static Bitmap sHandlerBm;
	
	public MoveHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("move_handler");
		init();
	}
	
	@Override
	public void updateBoundingBox() {
		UPoint center = getPoints().get(0);
		UPoint bb[] = mControlled.getBoundingBox();
		center.x = (bb[1].x + bb[0].x)/2;  
		center.y = bb[1].y + DEF_OFFSET/sSceneMatrixMult;
		
		calculateBoundingBox();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}

    @Override
    protected void translateControlledUnit(float dx, float dy) {
        mControlled.shift(dx, dy, true);
    }
    
    @Override
	public void onStartMove() {
    	mControlled.onStartMove();
		mControlled.setHandlersVisibility(false);
	}

	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		// The unit's bounding box is recalculated before this handler's own, since the handler's
		// position is derived from it.
		mControlled.calculateBoundingBox();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}
	

}
