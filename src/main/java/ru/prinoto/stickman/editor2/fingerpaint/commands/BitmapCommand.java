/*
 * Draws one bitmap placed by a matrix that collects every translation, rotation and scaling
 * applied to it, with an optional color filter.
 */
package ru.prinoto.stickman.editor2.fingerpaint.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint;

public class BitmapCommand implements ICommand {

	/**
	 * All bitmap commands share this paint. draw sets the filter before drawing and clears it
	 * after, so a later bitmap draw does not inherit it.
	 */
	private static Paint sOpPaint = new Paint();

	public String mName = "";
	public Bitmap mBitmap;
	public Matrix mTransform = new Matrix();
	private ColorFilter mColorFilter;

	public BitmapCommand(Bitmap bm) {
		mBitmap = bm;
	}

	public BitmapCommand(Bitmap bm, float x, float y) {
		mBitmap = bm;
		mTransform.setTranslate(x, y);
	}

	public BitmapCommand(Bitmap bm, float x, float y, ColorFilter filter) {
		mBitmap = bm;
		mTransform.setTranslate(x, y);
		mColorFilter = filter;
	}

	@Override
	public RectF boundingBox() {
		// A missing bitmap yields a zero-size box. mapRect returns the axis-aligned bounds of the
		// moved rectangle: a 100x50 bitmap turned 90 degrees about the origin gives a box 50 wide
		// and 100 high.
		RectF rect = new RectF(0, 0, mBitmap == null ? 0: mBitmap.getWidth(), mBitmap == null ? 0: mBitmap.getHeight());
		mTransform.mapRect(rect);
		return rect;
	}

	@Override
	public void draw(Canvas canvas, int[] offset) {
		if (mBitmap != null) {
			sOpPaint.setColorFilter(mColorFilter);
			if (offset != null) {
				// The offset shift is undone after drawing, so the canvas matrix is unchanged for
				// later commands.
				canvas.translate(offset[0], offset[1]);
			}
			canvas.drawBitmap(mBitmap, mTransform, sOpPaint);
			if (offset != null) {
				canvas.translate(-offset[0], -offset[1]);
			}
			sOpPaint.setColorFilter(null);
		}
	}

	@Override
	public void offset(float dx, float dy) {
		// The post operations apply after the existing transform, so moves, turns and scales act
		// in canvas coordinates around the given pivot.
		mTransform.postTranslate(dx, dy);
	}

	@Override
	public FingerPaint.DRAW_MODE mode() {
		return FingerPaint.DRAW_MODE.BITMAP;
	}

	@Override
	public void rotate(float da, float[] pivot) {
		mTransform.postRotate(da, pivot[0], pivot[1]);
	}

	@Override
	public void scale(float ds, float[] pivot) {
		mTransform.postScale(ds, ds, pivot[0], pivot[1]);
	}

	@Override
	public BitmapCommand copy() {
		//TODO do not copy without asking!
		BitmapCommand bc = new BitmapCommand(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
		// The bitmap was copied above into a new immutable ARGB_8888 bitmap. The matrix values are
		// copied, while the color filter object is shared.
		bc.mTransform.set(mTransform);
		bc.mColorFilter = mColorFilter;
		return bc;
	}
}
