package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.util.AttributeSet;

import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.background.PictureMoverView;

/**
 * A picture that the user drags, pinches and turns under a crop frame of a given size;
 * crop() gives what lies inside the frame. The move (mMove) is counted in crop pixels.
 */
public abstract class AbstractCropper extends PictureMoverView {

	public interface OnTransformListener {
		void onScale(float newScale);
		void onRotate(float newRotate);
	}

	// part of the view that the crop frame takes
	private static final float FRAME_PART = 0.9f;

	protected int mCropWidth = 1;
	protected int mCropHeight = 1;

	// view pixels per crop pixel, and the frame's place in the view
	protected float mViewScale = 1f;
	protected RectF mFrame = new RectF(0, 0, 1, 1);

	public AbstractCropper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractCropper(Context context) {
		super(context);
	}

	public abstract Bitmap crop();

	public void setOnTransformListener(final OnTransformListener listener) {
		setOnTransformListener(new PictureMoverView.OnTransformListener() {
			@Override
			public void onScale(float scale) {
				listener.onScale(scale);
			}

			@Override
			public void onRotate(float degr) {
				listener.onRotate(degr);
			}

			@Override
			public void onTranslate(float[] translate) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(PictureMove move) {
			}

			@Override
			public void onFinish(PictureMove move) {
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mImage = bm;
		updateMatrix(new PictureMove());
		invalidate();
	}

	public void setCropSize(int width, int height) {
		mCropWidth = width;
		mCropHeight = height;
		updateFrame(getWidth(), getHeight());
		updateMatrix(true);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateFrame(w, h);
	}

	private void updateFrame(int w, int h) {
		if (w <= 0 || h <= 0) {
			mViewScale = 1f;
			mFrame.set(0, 0, mCropWidth, mCropHeight);
			return;
		}
		mViewScale = FRAME_PART * Math.min((float) w / mCropWidth, (float) h / mCropHeight);
		float fw = mCropWidth * mViewScale;
		float fh = mCropHeight * mViewScale;
		mFrame.set((w - fw) / 2, (h - fh) / 2, (w + fw) / 2, (h + fh) / 2);
	}

	// the finger moves in view pixels, the picture in crop pixels
	@Override
	public void move(float offsetX, float offsetY) {
		super.move(offsetX / mViewScale, offsetY / mViewScale);
	}

	// the picture turns and scales about its centre, which starts at the frame's centre
	@Override
	public void commit() {
		if (mImage != null) {
			mMatrix.preTranslate(-mImage.getWidth() / 2f, -mImage.getHeight() / 2f);
		}
		mMatrix.postTranslate(mCropWidth / 2f, mCropHeight / 2f);
	}
}
