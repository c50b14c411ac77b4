/*
 * Draws a Bezier curve as a stroke, a fill or both, chosen by the mode given at construction.
 * Brush and line modes stroke with the curve's stroke color. Circle and fill modes fill with its
 * fill color. Square mode strokes and fills with the fill color, using an alpha layer when that
 * color is translucent. Transforms edit the curve in place, and scaling also scales the stroke
 * width.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class PathCommand implements ICommand {

	/**
	 * All path commands share these static paints and this rectangle. Each draw sets color, width
	 * and style before using them.
	 */
	private static Paint sOpPaint = new Paint();
	private static Paint sLayerOpPaint = new Paint();
	private static RectF sOpsRect = new RectF();


	FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;
	public BezierCurve mBezierCurve;

	static {
		sOpPaint.setAntiAlias(true);
		sOpPaint.setDither(true);
		sOpPaint.setStrokeJoin(Paint.Join.ROUND);
		sOpPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public PathCommand(BezierCurve bezierCurve, FingerPaint.DRAW_MODE fill) {
		mBezierCurve = bezierCurve;
		mMode = fill;
	}

	@Override
	public String toString() {
		return "color " + Integer.toHexString(mBezierCurve.mFillColor) + ", width " + mBezierCurve.mStrokeWidth + 
				", mode " + mMode.name();
	}

	@Override
	public RectF boundingBox() {
		RectF rectF = new RectF();
		mBezierCurve.updatePath(false).computeBounds(rectF, true);
		// The box is widened on each side by half the stroke plus one pixel: a 10-pixel stroke
		// over path bounds 0..100 gives -6..106.
		float gap = mBezierCurve.mStrokeWidth / 2 + 1;
		rectF.inset(-gap, -gap);
		return rectF;
	}

	@Override
	public void draw(Canvas canvas, int[] offset) {

		// The shift is made outside the curve check, so it stays paired with its undo even when
		// the curve is null.
		if (offset != null) {
			canvas.translate(offset[0], offset[1]);
		}

		if (mBezierCurve != null) {

			Path path = mBezierCurve.updatePath(false);

			switch (mMode) {

			case SQUARE:
				// Splits the fill color into its alpha byte and an opaque version: 0x80FF0000
				// gives alpha 128 and color 0xFFFF0000.
				int alpha = (mBezierCurve.mFillColor >> 24) & 0xff;
				int purecolor = 0xff000000 | mBezierCurve.mFillColor;
				sOpPaint.setColor(purecolor);
				sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);


				// A fully opaque color is drawn straight onto the canvas, stroke first and then
				// fill.
				if (alpha == 255) {
					sOpPaint.setColor(purecolor);
					if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
						sOpPaint.setStyle(Paint.Style.STROKE);
						canvas.drawPath(path, sOpPaint);
					}
					sOpPaint.setStyle(Paint.Style.FILL);
					canvas.drawPath(path, sOpPaint);
				} else {
					// translucent: draw opaque into a layer that is composited with the alpha
					sLayerOpPaint.setAlpha(alpha);
					// The layer is the path box grown by the stroke width, which covers the stroke
					// extending past the path. Fill and stroke are drawn opaque inside it, so
					// their overlap is not darkened twice, and restore blends the layer in once at
					// the saved alpha.
					path.computeBounds(sOpsRect, false);
					sOpsRect.inset(-sOpPaint.getStrokeWidth(), -sOpPaint.getStrokeWidth());
					canvas.saveLayer(sOpsRect, sLayerOpPaint, Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
					sOpPaint.setStyle(Paint.Style.FILL);
					canvas.drawPath(path, sOpPaint);
					if (mMode == FingerPaint.DRAW_MODE.SQUARE) {
						sOpPaint.setStyle(Paint.Style.STROKE);
						canvas.drawPath(path, sOpPaint);
					}
					canvas.restore();

				}
				break;

			case BRUSH:
			case LINE:
				sOpPaint.setColor(mBezierCurve.mStrokeColor);
				sOpPaint.setStrokeWidth(mBezierCurve.mStrokeWidth);
				sOpPaint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(path, sOpPaint);
				break;

			// Filled modes ignore the stroke width and draw only the interior.
			case CIRCLE:
			case FILL:
				sOpPaint.setColor(mBezierCurve.mFillColor);
				sOpPaint.setStyle(Paint.Style.FILL);
				canvas.drawPath(path, sOpPaint);
				break;

			// Any other mode draws nothing.
			default:
				break;
			}
		}

		if (offset != null) {
			canvas.translate(-offset[0], -offset[1]);
		}
	}

	@Override
	public void offset(float dx, float dy) {
		mBezierCurve.shiftBy(dx, dy);
	}

	@Override
	public FingerPaint.DRAW_MODE mode() {
		return mMode;
	}

	@Override
	public void rotate(float da, float[] pivot) {
		mOpsMatrix.reset();
		mOpsMatrix.setRotate(da, pivot[0], pivot[1]);
		mBezierCurve.transform(mOpsMatrix);
	}

	@Override
	public void scale(float sa, float[] pivot) {
		// The stroke width scales along with the points, so line thickness keeps its proportion to
		// the shape.
		mBezierCurve.mStrokeWidth *= sa;
		mOpsMatrix.reset();
		mOpsMatrix.setScale(sa, sa, pivot[0], pivot[1]);
		mBezierCurve.transform(mOpsMatrix);
	}

	@Override
	public PathCommand copy() {
		//TODO do not copy without asking!
		return new PathCommand(mBezierCurve.copy(), mMode);
	}

}
