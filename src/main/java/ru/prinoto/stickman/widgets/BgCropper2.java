/*
 * Shows a movable image behind a fixed frame, shades everything outside the frame and renders the
 * framed part into a new bitmap. onDraw moves to the frame's corner and scales by mViewScale
 * before it applies mMatrix, while crop() applies mMatrix alone, so the crop's pixel space is what
 * appears inside the frame.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Crops a background picture to the scene size (BgCropActivity2).
 */
public class BgCropper2 extends AbstractCropper {

	/**
	 * Black at alpha 0x99 (153 of 255), laid over the picture outside the frame.
	 */
	private static final int SHADE_COLOR = 0x99000000;

	private Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BgCropper2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFramePaint.setStyle(Paint.Style.STROKE);
		mFramePaint.setStrokeWidth(2);
		mFramePaint.setColor(Color.WHITE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mImage == null) {
			return;
		}
		canvas.save();
		canvas.translate(mFrame.left, mFrame.top);
		canvas.scale(mViewScale, mViewScale);
		canvas.drawBitmap(mImage, mMatrix, mBitmapPaint);
		canvas.restore();

		// dim what stays outside the frame
		canvas.save();
		// clipOutRect leaves only the area outside mFrame drawable, so drawColor shades just that
		// area; restore() lifts the clip before the outline is drawn on the frame itself.
		canvas.clipOutRect(mFrame);
		canvas.drawColor(SHADE_COLOR);
		canvas.restore();
		canvas.drawRect(mFrame, mFramePaint);
	}

	@Override
	public Bitmap crop() {
		Bitmap res = Bitmap.createBitmap(mCropWidth, mCropHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(res);
		// White goes down first, so any part the image does not cover (all of it when mImage is
		// null) comes out white rather than transparent.
		canvas.drawColor(Color.WHITE);
		if (mImage != null) {
			canvas.drawBitmap(mImage, mMatrix, mBitmapPaint);
		}
		return res;
	}
}
