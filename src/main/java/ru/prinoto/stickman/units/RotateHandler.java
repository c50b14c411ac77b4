/*
 * On-screen handle placed diagonally out from the bb[0] corner of the controlled unit; it rotates
 * the unit around the unit's centre. When a drag starts, it records the angle gap between the
 * unit's first edge and the handler, both measured from the centre. On each drag it turns the unit
 * by however much that gap has drifted, so the edge keeps its start-time relation to the handler.
 */
package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import ru.prinoto.stickman.utils.MathUtils;

public class RotateHandler extends AbstractHandler {
	
	public static Bitmap sHandlerBm;
	
	private Matrix mRotMatrix = new Matrix(); 
	private float mConstAngleDiff; 
	
	public RotateHandler(Unit controlled) {
		super(controlled.getOwnFrame());
		mControlled = controlled;
		setName("rotate_handler");
		init();
	}

	@Override
	public void updateBoundingBox() {		
		UPoint center = getPoints().get(0);
		UPoint rect[] = mControlled.getBoundingBox();
		center.x = rect[0].x -  DEF_OFFSET/sSceneMatrixMult/1.5f;
		center.y = rect[0].y -  DEF_OFFSET/sSceneMatrixMult/1.5f;
		calculateBoundingBox();
	}
	
	@Override
	public Bitmap getBitmap() {
		return sHandlerBm;
	}
	

	@Override
	protected void translateControlledUnit(float x, float y) {
		UPoint handlerPoint = getBasePoint();
		mRotMatrix.reset();
		// get angle between handler and center
		float[] cCenter = getControlledCenter();
		
		// The x and y arguments are unused; the angle comes from the handler's base point.
		// Example: if at start the edge is at 0.5 rad and the handler at 0.2, mConstAngleDiff is
		// 0.3. If the handler then reaches 0.4 while the edge is still at 0.5, the gap is 0.1, so
		// the unit turns by 0.2 rad, converted to degrees.
		float pivotAngle = (float) MathUtils.getAngle(cCenter[0], cCenter[1], handlerPoint.x, handlerPoint.y);
		// get current angle of 'edge'
		
		UEdge pivotEdge = mControlled.getEdges().get(0);
		double edgeAngle = MathUtils.getAngle(pivotEdge.mStart.x, pivotEdge.mStart.y, pivotEdge.mEnd.x, pivotEdge.mEnd.y);
		
		// final angle is the angle difference between
		// handler and edge
		mControlled.rotateUnit((float) Math.toDegrees(mConstAngleDiff - (edgeAngle - pivotAngle)), cCenter[0], cCenter[1]);
	}
	
	@Override
	public void onStartMove() {
		mControlled.onStartMove();
		float[] cCenter = getControlledCenter();
		UPoint base = getBasePoint();
		// angle difference between handler and edge
		float handlerAngle = (float) MathUtils.getAngle(cCenter[0], cCenter[1],  base.x, base.y);
		// The unit must have at least one edge; edge 0 serves as its orientation reference here
		// and in translateControlledUnit.
		UEdge pivotEdge = mControlled.getEdges().get(0);
		float pivotEdgeAngle = (float) MathUtils.getAngle(pivotEdge.mStart.x, pivotEdge.mStart.y, pivotEdge.mEnd.x, pivotEdge.mEnd.y);
		mConstAngleDiff = pivotEdgeAngle - handlerAngle;
		
		mControlled.setHandlersVisibility(false);
	}
	
	@Override
	public void onFinishMove() {
		mControlled.onFinishMove();
		updateBoundingBox();
		mControlled.setHandlersVisibility(true);
	}


}
