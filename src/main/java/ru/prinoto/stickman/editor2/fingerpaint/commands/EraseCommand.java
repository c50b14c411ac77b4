/*
 * Erases along a Bezier stroke. The shared paint uses the CLEAR transfer mode, so pixels under the
 * stroke become transparent instead of painted. The curve's stroke width sets the eraser size, and
 * moving, rotating or scaling edits the curve in place.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class EraseCommand implements ICommand {

	/**
	 * All erase commands share this paint. The static block sets round joins, round caps and CLEAR
	 * once, and draw sets only width, style and color each time.
	 */
	private static Paint sOpPaint = new Paint();

	public BezierCurve mBezierCurve;

	static {
		sOpPaint.setAntiAlias(true);
		sOpPaint.setDither(true);
		sOpPaint.setStrokeJoin(Paint.Join.ROUND);
		sOpPaint.setStrokeCap(Paint.Cap.ROUND);

		sOpPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public EraseCommand(BezierCurve bezierCurve) {
		mBezierCurve = bezierCurve;
	}

	@Override
	public RectF boundingBox() {
		RectF rectF = new RectF();
		// The bounds are those of the path geometry; the stroke width is not added to them.
		mBezierCurve.updatePath(false).computeBounds(rectF, true);
		return rectF;
	}

	@Override
	public void draw(Canvas canvas, int[] offset) {
		if (mBezierCurve != null) {
			Path path = mBezierCurve.updatePath(false);
			sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);

			sOpPaint.setStyle(Paint.Style.STROKE);
			sOpPaint.setColor(Color.WHITE);
			// The offset shift is undone after drawing, so later commands see the canvas
			// unchanged.
			if (offset != null) {
				canvas.translate(offset[0], offset[1]);
			}
			canvas.drawPath(path, sOpPaint);
			if (offset != null) {
				canvas.translate(-offset[0], -offset[1]);
			}
		}
	}

	@Override
	public void offset(float dx, float dy) {
		mBezierCurve.shiftBy(dx, dy);
	}

	@Override
	public FingerPaint.DRAW_MODE mode() {
		return FingerPaint.DRAW_MODE.ERASE;
	}

	@Override
	public void rotate(float da, float[] pivot) {
		// Uses the scratch matrix shared through ICommand, reset first so that no earlier
		// operation carries over.
		mOpsMatrix.reset();
		mOpsMatrix.setRotate(da, pivot[0], pivot[1]);
		mBezierCurve.transform(mOpsMatrix);
	}

	@Override
	public void scale(float sa, float[] pivot) {
		// The stroke width scales with the geometry, so a 10-pixel eraser scaled by 1.5 becomes 15
		// pixels wide. Rotation leaves the width alone.
		mBezierCurve.mStrokeWidth *= sa;
		mOpsMatrix.reset();
		mOpsMatrix.setScale(sa, sa, pivot[0], pivot[1]);
		mBezierCurve.transform(mOpsMatrix);
	}

	@Override
	public EraseCommand copy() {
		//TODO do not copy without asking!
		return new EraseCommand(mBezierCurve.copy());
	}


}
