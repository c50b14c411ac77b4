/*
 * A SeekBar that paints its view tag as a bold gray label near its right end, drawn on top of the
 * normal bar.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.lansatro.commons.utils.ScrProps;

public class TaggedSeeker extends SeekBar {

	private Paint mPaint = new Paint();
	
	public TaggedSeeker(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	
		mPaint.setTextSize(14f);
		mPaint.setAntiAlias(true);
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
	}
	
	@Override
	synchronized protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!isInEditMode()) {
			// The tag must be set before the first draw, since toString is called on it without a
			// check.
			String text = getTag().toString();
			Rect bounds = new Rect();
			mPaint.getTextBounds(text, 0, text.length(), bounds);
	
			// Right-aligns the text by its measured bounds, 30 scaled px from the right edge, with
			// the baseline 5 scaled px below the middle.
			int x = getWidth() - bounds.right - ScrProps.scale(30);
			int y = getHeight() / 2 + ScrProps.scale(5);
	
			mPaint.setColor(Color.parseColor("#cccccc"));
			canvas.drawText(text, x, y, mPaint);
		}
	}
}
