/*
 * Draws a strip of frame markers for a scene, one window of consecutive frames at a time, and lets
 * the user pick a frame by touch or move between windows with nextPage and prevPage. onLayout sets
 * how many markers fit across the width. updateFrames cuts the frame indices into windows of that
 * size. refresh finds the window holding the scene's current frame and computes each slot's center
 * x for hit testing. Every selection goes through setActiveFrameIndex, which turns a slot into an
 * absolute frame index and reports it to the OnSeekBarChangeListener. Nothing is built until a
 * scene is set and a layout pass runs.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import com.animation.animator.videocreator.R;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.units.Scene;

public class SeekFramesBar extends ImageView {

	/**
	 * Number of markers per window. It starts at 1 and is replaced in onLayout, so windows built
	 * before the first layout hold one frame each.
	 */
	protected int WINDOW_SIZE = 1;
	protected Scene mScene;
	private OnSeekBarChangeListener mCallback;

	protected final int FRAMES_OFFSET_X = ScrProps.scale(5);
	/**
	 * Set in init to center the frame bitmap vertically in an area as tall as the frame_navig_btn
	 * dimension.
	 */
	protected int FRAMES_OFFSET_Y;
	protected int FRAMES_DISTANCE = ScrProps.scale(12);
	protected Bitmap mFrameSel;
	private Bitmap mFrame;
	private Bitmap mFrameHl;

	/**
	 * Center x of each slot in the current window, rebuilt by refresh and searched by
	 * findNearestIndexByX.
	 */
	private int[] mIndexXes;

	/**
	 * Absolute frame index last reported to the listener. Drawing follows the scene's current
	 * index instead, so the marker moves only once the scene's index changes.
	 */
	private int mActiveFrameIndex = 0;

	/**
	 * mCurWindow is the window holding the selection and mCurWindowIndex is its position in
	 * mWindows. drawFrames uses the position to turn slots back into absolute indices.
	 */
	private int[] mCurWindow;
	private int mCurWindowIndex;

    private GestureDetector mGestureDetector;

	protected Paint mPaint = new Paint();

	public boolean mAllowGestures = true;

    public SeekFramesBar(Context context) {
		super(context);
		init(context);
	}

	public SeekFramesBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void setScene(Scene scene) {
		mScene = scene;
		// Only raises the flag; windows are built on the next onLayout, not here.
		updateOnLayout = true;
	}

	/**
	 * Chunks 0..frames-1 into windows of WINDOW_SIZE. The loop runs one extra time so a partial
	 * last window is kept: 25 frames with size 10 give [0-9], [10-19] and [20-24]. 20 frames give
	 * an empty third slice, which the length check drops. mCurWindow still points at the previous
	 * build's array until refresh looks it up again.
	 */
	public void updateFrames() {
		final int frNum = mScene.getFramesNumber();
		int[] full = new int[frNum];
		for (int i = 0; i < full.length; ++i) {
			full[i] = i;
		}
		mWindows.clear();
		for (int i = 0; i < frNum / WINDOW_SIZE + 1; ++i) {
			int[] sub = subarray(full, i * WINDOW_SIZE, (i + 1) * WINDOW_SIZE);
			if (sub != null && sub.length != 0) {
				mWindows.add(sub);
			}
		}
		invalidate();
	}

	public void refresh() {
		updateFrames();

		final int cur = mScene.getCurrentIndex();

		// Cleared first, so a current index found in no window leaves it null and skips the slot
		// and selection work below.
		mCurWindow = null;
		for (int i = 0; i < mWindows.size(); ++i) {
			int[] ci = mWindows.get(i);
			if (contains(ci, cur)) {
				mCurWindow = ci;
				mCurWindowIndex = i;
				break;
			}
		}
		if (mCurWindow != null) {
			mIndexXes = new int[mCurWindow.length];
			for (int i = 0; i < mIndexXes.length; ++i) {
				// Slot center is the left margin plus the slot step plus half the selected
				// bitmap's width. i % WINDOW_SIZE equals i here because no window is longer than
				// WINDOW_SIZE.
				int x = FRAMES_OFFSET_X + (i % WINDOW_SIZE) * FRAMES_DISTANCE + (mFrameSel.getWidth() / 2);
				mIndexXes[i] = x;
			}
			mActiveFrameIndex = mScene.getCurrentIndex();
			// Passes the offset within the window, which setActiveFrameIndex adds back to
			// mCurWindow[0]. The reported index therefore equals the scene's current index and is
			// flagged as not from the user.
			setActiveFrameIndex(mActiveFrameIndex - mCurWindow[0], false);
		}
	}

	protected void init(Context context) {
		mPaint.setAntiAlias(true);

		try {
			mFrameSel = BitmapFactory.decodeResource(getResources(), R.drawable.seek_frames_bar_sel);
			mFrame = BitmapFactory.decodeResource(getResources(), R.drawable.seek_frames_bar_frame);
			mFrameHl = BitmapFactory.decodeResource(getResources(), R.drawable.seek_frames_bar_hl);
			// For example, a 48 px dimension and a 20 px tall bitmap give an offset of 14.
			FRAMES_OFFSET_Y = (int) ((getResources().getDimension(com.animation.animator.videocreator.R.dimen.frame_navig_btn) - mFrame.getHeight()) / 2f);
            // The double-tap detector exists only when the host can show a range dialog and the
            // build check passes; otherwise onTouchEvent goes straight to its own handling.
            if (context instanceof IRangeDialog && !BuildType.isKDDI()) {
                mGestureDetector = new GestureDetector(
                        getContext(), new SeekBarGestureListener());
            }
		} catch (Exception e) {
			// A failure while loading resources is only printed, and fields assigned before it
			// keep their values.
			e.printStackTrace();
		}
	}

	boolean updateOnLayout = true;
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int space = getWidth() - FRAMES_OFFSET_X * 2;
		float tw = FRAMES_DISTANCE;
		// Slots that fit between the two margins, truncated: 250 px of space with a 12 px step
		// gives 20.
		WINDOW_SIZE = (int) (space / tw); // не более
		// A bar narrower than one step still gets one slot per window, which keeps the division in
		// updateFrames from being by zero.
		WINDOW_SIZE = WINDOW_SIZE == 0 ? 1 : WINDOW_SIZE;
		if (mScene != null && updateOnLayout && !isInEditMode()) {
			updateFrames();
			refresh();
		}
	}

	/**
	 * Returns the slot whose center is closest to x, or -1 if even that center is more than 20 px
	 * away. On equal distances the lower slot wins because the comparison is strict.
	 */
	private int findNearestIndexByX(int x) {
		int minDiff = Integer.MAX_VALUE;
		int nearestIndex = -1;
		for (int i = 0; i < mIndexXes.length; ++i) {
			int curDiff = Math.abs(mIndexXes[i] - x);
			if (curDiff < minDiff) {
				nearestIndex = i;
				minDiff = curDiff;
			}
		}
		if (minDiff > 20)
			nearestIndex = -1;
		return nearestIndex;
	}

	public void setActiveFrameIndex(int index ,boolean fromTouch) {
		if (mCurWindow != null) {
			// The index is relative to the current window: slot 3 of a window starting at frame 20
			// gives frame 23. With no window it is taken as absolute.
			mActiveFrameIndex = mCurWindow[0] + index;
		} else {
			mActiveFrameIndex = index;
		}
		if (mCallback != null)
			mCallback.onProgressChanged(this, mActiveFrameIndex, fromTouch);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!isInEditMode()) {
			drawFrames(canvas);
		}
	}

	private void drawFrames(Canvas canvas) {
		if (mScene != null) {
			if (mCurWindow == null)
				mCurWindow = mWindows.get(0);
			for (int i = 0; i < mCurWindow.length; ++i) {
				// Works because every window but the last is full, so a window's first frame is
				// its position times WINDOW_SIZE.
				int absIndex = mCurWindowIndex * WINDOW_SIZE + i;
				boolean pickSel = mScene.getCurrentIndex() == absIndex;

				Bitmap bm;
				if (pickSel) {
					bm = mFrameSel;
				} else {
					int[] range = mScene.getActiveRange();
					// Both range bounds are inclusive.
					boolean inRange = absIndex >= range[0] && absIndex <= range[1];
					if (inRange) {
						bm = mFrameHl;
					} else {
						bm = mFrame;
					}
				}

				// This is the slot's left edge, whereas mIndexXes stores centers.
				int x = FRAMES_OFFSET_X + FRAMES_DISTANCE * (i % WINDOW_SIZE) ;
				int y = FRAMES_OFFSET_Y;

				if (bm == mFrameHl) {
					// frames inside the active range are drawn as filled rectangles
					mPaint.setColor(Color.BLUE);
					canvas.drawRect(x, y, x + bm.getWidth(), y + bm.getHeight(), mPaint);
				} else {
					canvas.drawBitmap(bm, x, y, mPaint);
				}
			}
		}
	}

	public int[] activePointPosition() {
		int[] pos = new int[2];
		this.getLocationOnScreen(pos);
		// The modulo matches the drawn slot because windows start at multiples of WINDOW_SIZE.
		pos[0] += FRAMES_OFFSET_X + FRAMES_DISTANCE * (mScene.getCurrentIndex() % WINDOW_SIZE) + mFrameSel.getWidth() / 2;
		pos[1] += FRAMES_OFFSET_Y + mFrameSel.getHeight() / 2;
		return pos;
	}

    private class SeekBarGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // GestureDetector passes the down event of the first tap, so the DOWN branch runs. A
            // tap within 20 px of a slot opens the host's range dialog with an empty Bundle.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int eventX = (int )e.getX(0);
                    int nearestIndex = findNearestIndexByX(eventX);
                    if (nearestIndex != -1) {
                        ((IRangeDialog) getContext()).showRangeDialog(mScene, new Bundle());
                    } else {
                        return false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    invalidate();
                    break;
            }
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        try {
            // The detector sees every event first. If it consumes one, the selection logic below
            // is skipped. An error it throws is swallowed, and the event is reported as handled.
            if (mGestureDetector != null && mGestureDetector.onTouchEvent(event)) {
                return true;
            }
        } catch (Throwable e) {
            return true;
        }
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			int eventX = (int) event.getX();
			int nearestIndex = findNearestIndexByX(eventX);
			if (nearestIndex != -1) {
				setActiveFrameIndex(nearestIndex, true);
			} else {
				// Returning false on a down outside every slot tells Android not to send the rest
				// of that gesture to this view.
				return false;
			}
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			// A move only redraws; dragging does not change the selection.
			invalidate();
			break;
		}
		return true;
	}

	public void setOnSeekListener(OnSeekBarChangeListener list) {
		// Holds a single listener: a later call replaces the earlier one, and null stops
		// reporting.
		mCallback = list;
	}


	// ---- VIEW PAGING ----------

	private List<int[]> mWindows = new LinkedList<>();

	// Public

	public interface OnSeekBarChangeListener {
		/**
		 * @param fromUser
		 *            True is this change was initiated user, false if it was
		 *            initiated programmatically
		 */
		public void onProgressChanged(SeekFramesBar seekFramesBar, int progress, boolean fromUser);
	}


	// ---- ARRAY MANIPULATION ----------

	private static int indexOf(final int[] array, final int valueToFind) {
		return indexOf(array, valueToFind, 0);
	}

	private boolean contains(final int[] array, final int valueToFind) {
		return indexOf(array, valueToFind) != -1;
	}

	/**
	 * Linear scan from startIndex, with a negative start clamped to 0. A null array or no match
	 * gives -1.
	 */
	private static int indexOf(final int[] array, final int valueToFind, int startIndex) {
		if (array == null) {
			return -1;
		}
		if (startIndex < 0) {
			startIndex = 0;
		}
		for (int i = startIndex; i < array.length; i++) {
			if (valueToFind == array[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Clamps both bounds to the array and returns an empty array when the range is empty, which
	 * updateFrames relies on to drop the trailing slice.
	 */
	private static int[] subarray(final int[] array, int startIndexInclusive, int endIndexExclusive) {
		if (array == null) {
			return null;
		}
		if (startIndexInclusive < 0) {
			startIndexInclusive = 0;
		}
		if (endIndexExclusive > array.length) {
			endIndexExclusive = array.length;
		}
		final int newSize = endIndexExclusive - startIndexInclusive;
		if (newSize <= 0) {
			return new int[0];
		}

		final int[] subarray = new int[newSize];
		System.arraycopy(array, startIndexInclusive, subarray, 0, newSize);
		return subarray;
	}

    public void nextPage() {
		if (mCurWindow != null) {
			int index = mCurWindowIndex;
			// On the last window, paging forward selects its last slot instead of wrapping.
			if (index == mWindows.size() - 1) {
                setActiveFrameIndex(mCurWindow.length - 1, true);
			} else {
				mCurWindowIndex = index + 1;
				// The window is switched before slot 0 is selected, so the reported index is the
				// new window's first frame: with size 10, moving from window 1 to window 2 reports
				// frame 20.
				mCurWindow = mWindows.get(index + 1);
                setActiveFrameIndex(0, true);
			}
			updateFrames();
		}
	}

	public void prevPage() {
		if (mCurWindow != null) {
			int index = mCurWindowIndex;
			// Clamped at the first window, where paging back just reselects slot 0.
			mCurWindowIndex = index == 0 ? 0 : index - 1;
			mCurWindow = mWindows.get(mCurWindowIndex);
            setActiveFrameIndex(0, true);
			updateFrames();
		}
	}

}
