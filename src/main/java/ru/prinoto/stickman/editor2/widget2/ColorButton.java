/*
 * Draws a colour swatch button: a SIDE-pixel square centred in the view, filled with the set
 * colour and outlined in white. In STROKE mode a smaller inner square is cut out of the fill,
 * leaving a coloured ring whose inner edge is also outlined in white.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ColorButton extends ImageButton {

	private Paint mPaint;
	private float SIDE = 50;
	private int mColor;
	private TYPE mType = TYPE.FILL;
	
	public enum TYPE {
		FILL,
		STROKE
	}
	
	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With SIDE 50 in a 70-pixel-wide view, startx is 10; the inner square is inset by SIDE/5
		// = 10 on each side, so it is 30 pixels wide.
		float startx = (getWidth() - SIDE) / 2;
		float starty = (getHeight() - SIDE) / 2;
		RectF rectF1 = new RectF(startx, starty, SIDE + startx, SIDE + starty);
		RectF rectF2 = new RectF(SIDE/5 + startx, SIDE/5 + starty, SIDE*4/5 + startx, SIDE*4/5 + starty);
		Path path1 = new Path();
		path1.addRect(rectF1, Path.Direction.CCW);
		Path path2 = new Path();
		path2.addRect(rectF2, Path.Direction.CCW);
		
		if (mType == TYPE.STROKE) {
			// A separate layer keeps the XOR below from cutting through whatever is under the
			// button.
			canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
		}
        mPaint.setStrokeWidth(2);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(mColor);
		canvas.drawPath(path1, mPaint);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawPath(path1, mPaint);
		
		if (mType == TYPE.STROKE) {
			// XOR of the same colour over the fill clears the inner square inside the layer;
			// restore then composites the ring onto the canvas.
			mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mColor);
			canvas.drawPath(path2, mPaint);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setXfermode(null);
            canvas.restore();

            mPaint.setStrokeWidth(2);
            mPaint.setColor(0xFFFFFFFF);
			canvas.drawPath(path2, mPaint);
		}
	}
	
	public void setColor(int color) {
		mColor = color;
		invalidate();
	}
	
	/**
	 * Ставим тип отображения кнопки заливки/штриха.
	 */
	public void setType(TYPE type) {
		// Unlike setColor this does not invalidate, so the new type appears at the next redraw.
		mType = type;
	}
}
