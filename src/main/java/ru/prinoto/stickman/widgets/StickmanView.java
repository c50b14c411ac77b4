/*
 * Shows the current frame of a scene and turns touches into edits of it or into panning and
 * zooming of the view. onDraw layers background, grid, bound mask, the previous frame as onion
 * skin, units, skeletons, the camera rectangle and the active unit's handlers, optionally through
 * the frame's camera move. A single-pointer press goes through handleCommonTouchDown, which sets
 * mCaptured, mTouchOffset or the pan anchor mLastX/mLastY. Later moves then drag that point across
 * every instance returned by getInstancesFromActiveFrames, and ACTION_UP finishes the move and
 * tries to attach straying units. Two pointers go to processMultitouch and the extended scale
 * detector. The same drawing path also renders frames and items into bitmaps.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.newvp.R;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.MainActivity2;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.units.AbstractHandler;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.utils.MatrixUtils;

/**
 * The main viewport for viewing and adjusting scenes.
 */
public class StickmanView extends NavigableView {

	private static final int GRID_LIGHT_COLOR = StickmanApp.sInstance
			.getResources().getColor(R.color.light_grey);
	private static final int GRID_DARK_COLOR = StickmanApp.sInstance
			.getResources().getColor(R.color.light_grey);
	private static final int PANE_COLOR = Color.parseColor("#e7e7e7");
	private static final int BOUND_FRAME_COLOR = Color.parseColor("#919191");

	/**
	 * Maximum space allowed to capture a point.
	 */
	public static final int CAPTURE_RAD = 50;

	public static final int REQUEST_EDIT_ITEM = 42;

	protected Scene mScene;
	private PaintFlagsDrawFilter mPaintFilter;

	/**
	 * Scene-space position of the blue marker circle, updated on every move and on release.
	 */
	private PointF mPointer = new PointF(50, 50);

	/**
	 * Pan anchor in scene coordinates; -1 in both fields means no pan is in progress, so
	 * ACTION_MOVE will not shift the scene.
	 */
	private float mLastX = -1;
	private float mLastY = -1;

	// mTouchOffset contains point offset relative to touch point
	private float[] mTouchOffset = new float[] { 0, 0 };

	// current active unit, can be a unit or a handler
	private Unit mActiveUnit;
	private GestureDetector mGestureDetector;
	private ExtScaleGestureDetector mScaleGestureDetector;

	private Paint mPaint = new Paint();
	private Paint mColorPaint = new Paint();
	private RectF mPoolRectf = new RectF();
	// to draw viewport
	private Path mViewportPath = new Path();
	public boolean mAllowGestures;
	public UPoint mSelectedPoint;

	/**
	 * Set when a pinch ends so leftover ACTION_MOVE events from the remaining finger are ignored;
	 * ACTION_UP clears it.
	 */
	private boolean mStopMoving;
	/**
	 * Point being dragged: a unit point, or a handler's base point; null while panning or idle.
	 */
	private UPoint mCaptured;

	private OnItemsChangedListener mOnItemChangedListener;

	private boolean mIsPreview = false;
	public boolean mIsItemPreview = false;
	public boolean mDrawBound = true;
	public boolean mDrawBoundFrame = true;
	public boolean mBoldBoundFrame = false;
	private boolean mShowMarker = false;
	public boolean mUseHandlers = true;
	public boolean mAllowSceneMovements = true;
	public boolean mNoBackground = false;
	
	//scene will be clipped to mViewport dimensions
	public boolean mClipMovieArea = false;

	//Apply camera-move matrix
	public boolean mApplyCamera = false;

	private class SceneScaleGestureListener implements
			ScaleGestureDetector.OnScaleGestureListener {

		float[] mCenter;
		Matrix mStartScaleMatrix;
		Unit mUnitToZoom;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The square root damps the pinch, e.g. a factor of 1.21 becomes 1.1.
			float scale = (float) Math.sqrt(detector.getScaleFactor());
			if (mUnitToZoom == null) {
				// Zooming is allowed strictly inside the range, or outside it only when moving
				// back toward it; at exactly MIN_ZOOM or MAX_ZOOM none of the three conditions
				// holds.
				final boolean apply = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
				final boolean apply1 = mScaleKoeff < MIN_ZOOM && scale > 1;
				final boolean apply2 = mScaleKoeff > MAX_ZOOM && scale < 1;
				if (apply || apply1 || apply2) {
					if (mCenter == null) {
						mCenter = new float[2];
					}
					mCenter[0] = detector.getFocusX();
					mCenter[1] = detector.getFocusY();
					// Maps the focus from screen pixels into scene space so the scene zooms around
					// the point under the fingers.
					mInvertMatrix.mapPoints(mCenter);
					// The target scale is built from the current coefficient and applied relative
					// to the matrix captured in onScaleBegin.
					simpleScale(mScaleKoeff * scale, mCenter, mStartScaleMatrix);
				}
			} else {
				// When processMultitouch has picked a unit for the pinch, the gesture scales that
				// unit instead of the view.
				mUnitToZoom.scaleBy(scale, true);
				invalidate();
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Copies the unit chosen in processMultitouch, which runs before the detector sees the
			// event.
			mUnitToZoom = ((ExtScaleGestureDetector) detector).mUnitToZoom;
			mStartScaleMatrix = new Matrix(mMatrix);
			mCenter = new float[] { detector.getFocusX(), detector.getFocusY() };

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mStopMoving = true;
			mCenter = null;
			mStartScaleMatrix = null;
			// 2 copies for safety
			((ExtScaleGestureDetector) detector).mUnitToZoom = null;
			mUnitToZoom = null;
			// Refreshes bounding boxes, which a unit scale changes.
			mScene.currentFrame().updateBoundingBoxes();
		}
	}

	class SceneGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// A double tap opens the properties screen only when double-click is enabled, a unit
			// is active and it is not a handler.
			if (StickmanApp.getSettings().mUseDoubleClick && hasActiveUnit()) {
				if (mActiveUnit instanceof AbstractHandler) {
					return true;
				}

				if (getContext() instanceof MainActivity2) {
					((MainActivity2) getContext()).showProps();
				}
			}
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

	}

	public interface OnItemsChangedListener {
		public void onSelected(Unit item);

		public void onUnitPresenceChanged(Unit unit, boolean present);

		public void onBoneMoved(Unit u, UPoint base, float dx, float dy);
	}

	/**
	 * This view is for edit mode.
	 * 
	 * @param ctx
	 */
	public StickmanView(Context ctx) {
		super(ctx);
		init();
	}

	/**
	 * Called from xml.
	 * 
	 * @param context
	 * @param attrs
	 */
	public StickmanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * This view is for preview.
	 * 
	 * @param ctx
	 * @param preview
	 */
	public StickmanView(Context ctx, boolean preview) {
		super(ctx);
		this.mIsPreview = preview;
		init();
	}

	public void setOnSelectedListener(OnItemsChangedListener list) {
		mOnItemChangedListener = list;
	}

	public void onItemPresenceChanged(Unit added, boolean present) {
		if (mOnItemChangedListener != null) {
			mOnItemChangedListener.onUnitPresenceChanged(added, present);
		}
	}

	@Override
	protected void init() {
		super.init();
		if (!isInEditMode()) {
			mPaintFilter = new PaintFlagsDrawFilter(0,
					Paint.FILTER_BITMAP_FLAG);

			mPaint.setAntiAlias(true);
			if (!mIsPreview) {
				this.mGestureDetector = new GestureDetector(getContext(),
						new SceneGestureListener());
				this.mScaleGestureDetector = new ExtScaleGestureDetector(
						getContext(), new SceneScaleGestureListener());
			}

			mColorPaint.setColor(PANE_COLOR);
			AbstractHandler.sSceneMatrixMult = MatrixUtils
					.getMatrixMultiplier(mMatrix);
		}
	}

	public void setDrawBound(boolean draw) {
		mDrawBound = draw;
	}

	/**
	 * Also rebuilds the viewport, since the layout depends on preview mode.
	 */
	public void setPreviewMode(boolean p) {
		mIsPreview = p;
		resetViewport();
	}

	public void setScene(Scene scene) {
		this.mScene = scene;
		updateViewportProps();
	}

	public Scene getScene() {
		return mScene;
	}

	/**
	 * Centers the scene on screen; e.g. a 1080 px wide screen, an 800 wide scene and a multiplier
	 * of 1 give an X offset of (1080 - 800) / 2 = 140. A negative offset means the scene is wider
	 * than the screen.
	 */
	public void updateViewportProps() {
		if (mScene != null) {

			mConstantXOffset = (int) ((ScrProps.screenWidth - mScene.mSize.w * mDefaultMultiplier) / 2f);
			mConstantYOffset = (int) ((ScrProps.screenHeight - mScene.mSize.h * mDefaultMultiplier) / 2f);

			mViewport = new float[] { mScene.mSize.w, mScene.mSize.h };

			resetViewport();

		}
	}

	@Override
	protected SceneSize getSceneSize() {
		return mScene.mSize;
	}

	/**
	 * Use after setScene to fit scene to the viewport.
	 */
	public void fitSceneIntoScreen() {

		// only needed when the scene doesn't fit the screen
		if (mConstantXOffset >= 0 && mConstantYOffset >= 0) {
			return;
		}
		// full screen height
		mScaleKoeff = ScrProps.screenHeight / (mDefaultMultiplier * mScene.mSize.h);
		mConstantXOffset = (int) ((ScrProps.screenWidth - sceneScale() * mScene.mSize.w) / 2);
		mConstantYOffset = 0;
	}

	public Unit getActiveUnit() {
		// Resolves the logical selection: a handler yields its owner, and a selected point with a
		// slave yields the slave unit.
		if (mActiveUnit == null) {
			return null;
		} else if (mActiveUnit instanceof AbstractHandler) {
			return ((AbstractHandler) mActiveUnit).getOwner();
		} else if (mSelectedPoint != null && mSelectedPoint.hasSlave()) {
			return mSelectedPoint.getSlave();
		} else {
			return mActiveUnit;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (mScene == null) {
			// preview
			return;
		}

		// The reset matrix is set first so the clip or the pane fill below happen in that space,
		// before the camera or view matrix is applied.
		canvas.setMatrix(resetMatrix());
		canvas.setDrawFilter(mPaintFilter);

		if (mClipMovieArea) {
			mPoolRectf.set(0, 0, mViewport[0], mViewport[1]);
			canvas.clipRect(mPoolRectf);
		} else if (!mIsPreview) {
			canvas.drawPaint(mColorPaint);
		}

		Matrix cameraMatrix; 
		// The camera matrix scales by scene scale times camera scale, then rotates, then
		// translates by the screen offset plus the camera translation in scaled units. It lives in
		// mOpsMatrix, which drawCameraRectangle later overwrites, but units are drawn before that
		// happens.
		if (mApplyCamera) {
			mOpsMatrix.reset();
			PictureMove cameraMove = mScene.currentFrame().mCameraMove;
			mOpsMatrix.setScale(sceneScale() * cameraMove.scale, sceneScale() * cameraMove.scale);
			mOpsMatrix.postRotate(cameraMove.rotate);
			mOpsMatrix.postTranslate(mConstantXOffset + sceneScale() * cameraMove.translate[0], mConstantYOffset + sceneScale() * cameraMove.translate[1]);
			cameraMatrix = mOpsMatrix;
		} else {
			cameraMatrix = mMatrix;
		}
		canvas.save();
		canvas.setMatrix(cameraMatrix);
		drawFrame(mScene.currentFrame(), canvas, cameraMatrix);

		
		// Stroke and radius are divided by the matrix multiplier so the marker keeps the same
		// on-screen size at any zoom; it is hidden during multitouch.
		if (!mIsPreview && mShowMarker) {
			if (!mMultitouchAction) {
				float mult = MatrixUtils.getMatrixMultiplier(mMatrix);
				mPaint.setColor(Color.BLUE);
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(4 / mult);
				canvas.drawCircle(mPointer.x, mPointer.y, 10 / mult, mPaint);
				mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mPaint.setStrokeWidth(1f);
			}
		}
		canvas.restore();
		// The bold frame is drawn after restore, so it is not in the camera's space.
		if (mBoldBoundFrame) {
			drawBound(canvas, true);
		}
	}

	/**
	 * Masks everything outside the viewport with four rectangles reaching 4086 units away, drawn
	 * at alpha 220 so content outside stays faintly visible.
	 */
	private void drawBound(Canvas canvas, boolean bold) {
		mPaint.setColor(PANE_COLOR);
		mPaint.setAlpha(220);
		mPaint.setStyle(Paint.Style.FILL);

		mViewportPath.reset();
		final float inf = 4086;
		mViewportPath.addRect(-inf, -inf, inf, 0, Path.Direction.CW);
		mViewportPath.addRect(mViewport[0], 0, inf, inf, Path.Direction.CW);
		mViewportPath.addRect(-inf, 0, 0, inf, Path.Direction.CW);
		mViewportPath.addRect(0, mViewport[1], mViewport[0], inf,
				Path.Direction.CW);

		canvas.drawPath(mViewportPath, mPaint);

		mPaint.setAlpha(255);

		// The border is drawn if frames are enabled, or in edit mode over a solid background.
		final boolean drawBorder = mDrawBoundFrame
				|| (!mIsPreview && BackgroundData.isSolid(mScene.currentFrame()
						.getBg()));

		if (drawBorder) {
			mPaint.setColor(bold ? Color.parseColor("#1c5ea3")
					: BOUND_FRAME_COLOR);
			mPaint.setStrokeWidth(bold ? 6 : 1f);
			mPaint.setStrokeCap(Paint.Cap.SQUARE);
			mPaint.setStyle(Paint.Style.STROKE);
			canvas.drawLine(0, 0, mViewport[0], 0, mPaint);
			canvas.drawLine(mViewport[0], 0, mViewport[0], mViewport[1], mPaint);
			canvas.drawLine(mViewport[0], mViewport[1], 0, mViewport[1], mPaint);
			canvas.drawLine(0, mViewport[1], 0, 0, mPaint);
		}
	}

	/**
	 * Cells are square with a side of width / steps; e.g. width 800 and 10 steps give 80, so a
	 * height of 480 gives 6 horizontal lines at 80..480. Vertical lines run over indices
	 * 1..steps-1, so no line lies on the left or right edge.
	 */
	private void drawGrid(Canvas canvas) {
		// there we draw grid
		int steps = EnvUtils.isTablet() ? 20 : 10;
		final int grid_quant_x = (int) (mViewport[0] / steps);
		final int quant_y_count = (int) (mViewport[1] / grid_quant_x);
		mPaint.setAlpha(100);

		for (int i = 1; i < steps; ++i) {
			// Every fourth line takes the dark-color constant.
			mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
			canvas.drawLine(grid_quant_x * i, 0, grid_quant_x * i,
					mViewport[1], mPaint);
		}

		for (int i = 1; i <= quant_y_count; ++i) {
			mPaint.setColor(i % 4 == 0 ? GRID_DARK_COLOR : GRID_LIGHT_COLOR);
			canvas.drawLine(0, grid_quant_x * i, mViewport[0], grid_quant_x * i,
					mPaint);
		}
		mPaint.setAlpha(255);
	}

	private void drawFrame(Frame thisFrame, Canvas canvas, Matrix matrix) {

		// Layers are drawn in order, each on top of the previous. The background is paled while a
		// unit is unlocked, so the unlocked unit stands out.
		if ((StickmanApp.getSettings().mShowBg || mIsPreview) && !mNoBackground) {
			BackgroundData.BgDrawer.draw(thisFrame.getBg(), canvas, thisFrame.mBgMove, mScene, 
					TextUtils.isEmpty(mScene.getUnlockedUnitName()) ? null : GraphicUtils.sPaleFilter,
					mScene.currentFrame().mCameraMove);
		}

		if (StickmanApp.getSettings().mShowGrid	&& !mIsPreview) {
			drawGrid(canvas);
		}

		if (mDrawBound) {
			drawBound(canvas, false);
		}

		// true when the previous frame must not be drawn as onion skin
		boolean showOnion = mIsPreview
				|| mScene.isStart()
				|| StickmanApp.AppSettings.ONION_MODES[2].equals(StickmanApp
						.getSettings().mOnion);
		
		// Onion skin shows the previous frame either as skeletons (first mode, or always while a
		// unit is unlocked) or as gray-filtered units.
		if (!showOnion) {
			final boolean activeUnlockMode = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
			
			// previous frame as bones only, or as grayed units
			if (activeUnlockMode || StickmanApp.AppSettings.ONION_MODES[0].equals(StickmanApp.getSettings().mOnion)) {
				drawSkeletons(canvas, mScene.getPreviousFrame(), true);
			} else {
				for (Unit u : mScene.getPreviousFrame().getUnits()) {
					u.getDrawer().draw(canvas, GraphicUtils.sPlainGrayFilter, matrix, true);
				}
			}
		}

		for (Unit u : thisFrame.getUnits()) {
			// Units locked in the scene are drawn with the pale filter.
			u.getDrawer().draw(canvas, mScene.isUnitLocked(u) ? GraphicUtils.sPaleFilter : null, matrix, mIsPreview);
		}

		if (!mIsPreview) {
			drawSkeletons(canvas, thisFrame, false);

			if (StickmanApp.getSettings().mShowCamera && !thisFrame.mCameraMove.isZero()) {
				mScene.getIndexOf(thisFrame);
				drawCameraRectangle(thisFrame, canvas, false);
			}

			// Handlers are drawn only for the active root when no point is being dragged, and they
			// use the view matrix rather than the camera matrix.
			if (mUseHandlers) {
				Unit activeRoot = getActiveUnit() == null ? null : getActiveUnit().getRootMaster();
				if (activeRoot != null && activeRoot.hasHandlers() && mCaptured == null) {
					activeRoot.getScaleHandler().getDrawer()
							.draw(canvas, null, mMatrix, mIsPreview);
					activeRoot.getMoveHandler().getDrawer()
							.draw(canvas, null, mMatrix, mIsPreview);
					activeRoot.getRotateHandler().getDrawer()
							.draw(canvas, null, mMatrix, mIsPreview);
				}
			}
		}
	}

	/**
	 * Inverts the frame's camera move to place the scene rectangle inside the frame. The five
	 * points close the loop: offset 0 draws corner0-1 and corner2-3, and offset 2 draws corner1-2
	 * and corner3-0, which together give all four edges.
	 */
	private void drawCameraRectangle(Frame f, Canvas canvas, boolean onion) {
		f.mCameraMove.setMoveToMatrix(mOpsMatrix);
		mOpsMatrix.invert(mOpsMatrix);

		float[] points = new float[] { 0, 0, mScene.mSize.w, 0, mScene.mSize.w,
				mScene.mSize.h, 0, mScene.mSize.h, 0, 0 };

		mOpsMatrix.mapPoints(points);

		// The stroke is divided by the zoom multiplier to keep its screen thickness constant; the
		// dash effect is cleared afterwards because mPaint is shared.
		mPaint.setStrokeWidth(8f / MatrixUtils.getMatrixMultiplier(mMatrix));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));
		mPaint.setColor(Color.parseColor(onion ? "#555555" : "#1c5ea3"));
		canvas.drawLines(points, 0, 8, mPaint);
		canvas.drawLines(points, 2, 8, mPaint);
		mPaint.setPathEffect(null);
	}

	private void drawSkeletons(Canvas canvas, Frame thisFrame, boolean filter) {
		for (Unit sk_unit : thisFrame.getUnits()) {
			// The view itself is passed in so each drawer can read view state.
			sk_unit.getDrawer().drawSkeleton(canvas, mPaint, filter, this);
		}
	}

	private void drawBoundingBox(Canvas canvas, Frame f) {
		mPaint.setColor(Color.DKGRAY);
		if (mActiveUnit != null) {
			mActiveUnit.getDrawer().drawBoundingBox(canvas, mPaint);
		}
	}

	private UPoint mTouchPoint1 = new UPoint(0, 0);
	private UPoint mTouchPoint2 = new UPoint(0, 0);

	private boolean mMultitouchAction = false;

	/**
	 * Both pointers are converted to scene coordinates. POINTER_DOWN starts either a unit
	 * rotation, recording the start angle and an undo step, or a two-finger shift; POINTER_UP ends
	 * it. Moves in between rotate the chosen unit by the change in angle.
	 */
	private void processMultitouch(MotionEvent event) {
		if (!mAllowSceneMovements) {
			return;
		}

		try {
			mTouchPoint1.x = event.getX(0);
			mTouchPoint1.y = event.getY(0);
			mTouchPoint2.x = event.getX(1);
			mTouchPoint2.y = event.getY(1);

			MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint1);
			MatrixUtils.translatePoint(mInvertMatrix, mTouchPoint2);

			final int action = event.getAction();
			final boolean finish = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP;
			final boolean start = (action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN;

			// prepare start
			if (start) {

				// finish with single unit animation if any
				if (this.mSelectedPoint != null) {
					this.mSelectedPoint.getHostUnit().updateBoundingBox();
				}

				mScaleGestureDetector.mUnitToZoom = null;
				boolean noUnitScaling = true;
				if (noUnitScaling) {
					mScaleGestureDetector.mUnitToZoom = null;
				} else {
					// if points belong to the same unit, just transform it
					Frame f = mScene.currentFrame();
					// findUnitContaining point can return handler
					Unit u1 = f.findUnitContainingPoint(mTouchPoint1, null,
							false);
					if (u1 != null && u1.isEnslaved()) {
						u1 = u1.getRootMaster();
					}
					Unit u2 = f.findUnitContainingPoint(mTouchPoint2, null,
							false);
					if (u2 != null && u2.isEnslaved()) {
						u2 = u2.getRootMaster();
					}

					if ((u1 != null && u2 == null) || u1 == u2) {
						mScaleGestureDetector.mUnitToZoom = u1;
						selectUnit(u1);
						if (mActiveUnit != null) {
							onStartMove();
						}
					} else if (u2 != null && u1 == null) {
						mScaleGestureDetector.mUnitToZoom = u2;
						selectUnit(u2);
						if (mActiveUnit != null) {
							onStartMove();
						}
					} else {
						mScaleGestureDetector.mUnitToZoom = null;
					}
				}

				if (mScaleGestureDetector.mUnitToZoom != null) {
					double a = MathUtils.getAngle(mTouchPoint1.x,
							mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
					mScaleGestureDetector.onStartRotate((float) Math
							.toDegrees(a));
					mScene.writeUndo();
				} else {
					mScaleGestureDetector.onStartShift(mTouchPoint1.x,
							mTouchPoint1.y, mTouchPoint2.x, mTouchPoint2.y);
				}

				mMultitouchAction = true;

			} else if (finish) {
				if (mActiveUnit != null) {
					mActiveUnit.onFinishMove();
				}
				mScaleGestureDetector.mUnitToZoom = null;
				mMultitouchAction = false;
			} else if (mScaleGestureDetector.mUnitToZoom != null) {
				double a = MathUtils.getAngle(mTouchPoint1.x, mTouchPoint1.y,
						mTouchPoint2.x, mTouchPoint2.y);
				mScaleGestureDetector.onRotate((float) Math.toDegrees(a));
			}

			// calling detector() to set all needed gears up
			mScaleGestureDetector.onTouchEvent(event);

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds to the platform scale detector the unit chosen for a pinch and the state needed for
	 * rotation and two-finger shift.
	 */
	private class ExtScaleGestureDetector extends ScaleGestureDetector {

		float mStartX1, mStartY1, mStartX2, mStartY2;

		float mCurrAngle = 0;
		Unit mUnitToZoom;

		public ExtScaleGestureDetector(Context context,
				ScaleGestureDetector.OnScaleGestureListener listener) {
			super(context, listener);
		}

		public void onStartRotate(float angle) {
			mCurrAngle = angle;
		}

		// 360 angles
		void onRotate(float newAngle) {
			UPoint base = mUnitToZoom.getCenter();
			mUnitToZoom.rotateUnit(newAngle - mCurrAngle, base.x, base.y);
			mCurrAngle = newAngle;

			invalidate();
		}

		/**
		 * direct shift
		 */
		public boolean onShift(float x1, float y1, float x2, float y2) {
			float[] vect1 = new float[2];
			float[] vect2 = new float[2];

			vect1[0] = x1 - mStartX1;
			vect1[1] = y1 - mStartY1;

			vect2[0] = x2 - mStartX2;
			vect2[1] = y2 - mStartY2;

			// The dot product of both pointers' displacements is large and positive only when they
			// move far enough in roughly the same direction; e.g. both moving (15, 10) gives 225 +
			// 100 = 325, which passes.
			final double val = vect1[0] * vect2[0] + vect1[1] * vect2[1];

			// skip unless both pointers moved far enough in the same direction
			if (val < 200) {
				return false;
			}

			// Pans by 1.5 times the first pointer's displacement, then makes the current positions
			// the new start.
			shift(1.5f * vect1[0], 1.5f * vect1[1]);

			mStartX1 = x1;
			mStartX2 = x2;

			mStartY1 = y1;
			mStartY2 = y2;

			return true;
		}

		public void onStartShift(float startX1, float startY1, float startX2,
				float startY2) {
			mStartX1 = startX1;
			mStartX2 = startX2;
			mStartY1 = startY1;
			mStartY2 = startY2;
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Previews ignore touches and report them unhandled.
		if (mIsPreview) {
			return false;
		}

		boolean redrawAll = true;

		// let the gesture detector handle the event first
		if (mAllowGestures && mGestureDetector.onTouchEvent(event)) {
			return true;
		}

		// Two pointers go to pinch, rotate and shift; three or more are swallowed.
		if (event.getPointerCount() == 2) {
			processMultitouch(event);
			return true;
		} else if (event.getPointerCount() > 2) {
			return true;
		}

		// translate event coords to canvas coords
		// matrix should be initialized before. Use ClipPaneView-like pattern
		// if needed
		float[] selectedLinkCoord = new float[] { event.getX(), event.getY() };
		// Converts the touch from screen to scene coordinates; the inverse matrix must already be
		// set up.
		inverseTransform(selectedLinkCoord);

		switch (event.getAction()) {
		/**
		 * If we select a point and try to move it, we: - capture mCaptured and
		 * mTouchOffset - move() recalculates mCaptured's coords using
		 * mTouchOffset
		 */
		case MotionEvent.ACTION_DOWN:
			handleCommonTouchDown(selectedLinkCoord);
			break;

		case MotionEvent.ACTION_UP:
			// Clears the pinch lock and capture before finishing the move, then resets the offset
			// so the next press starts fresh.
			mStopMoving = false;
			mCaptured = null;
			onUpAction();
			mTouchOffset[0] = 0;
			mTouchOffset[1] = 0;

			if (mActiveUnit != null) {
				// Releasing a handler re-selects the unit it controls.
				if (mActiveUnit.isHandler()) {
					selectUnit(mActiveUnit.getControlled());
				}
				mActiveUnit.onFinishMove();
				if (mOnItemChangedListener != null) {
					mOnItemChangedListener.onBoneMoved(mActiveUnit, mCaptured,
							0, 0);
				}

			}

			mPointer.set(selectedLinkCoord[0], selectedLinkCoord[1]);
			mShowMarker = false;
			// Refreshes the static multiplier that handlers read, since zoom may have changed
			// during the gesture.
			AbstractHandler.sSceneMatrixMult = MatrixUtils
					.getMatrixMultiplier(mMatrix);
			break;

		/**
		 * To move unit, we: - capture mCaptured and mTouchOffset - move()
		 * recalculates mCaptured's coords using mTouchOffset
		 */
		case MotionEvent.ACTION_MOVE:

			if (mStopMoving) {
				return true;
			}

			mPointer.x = selectedLinkCoord[0];
			mPointer.y = selectedLinkCoord[1];

			// move() invalidates by itself, so the full redraw below is skipped.
			if (mCaptured != null) {
				move(selectedLinkCoord[0] - mTouchOffset[0],
						selectedLinkCoord[1] - mTouchOffset[1]);
				redrawAll = false;
			} else if ((mLastX != -1 || mLastY != -1)
					&& mAllowSceneMovements) {
				shift(selectedLinkCoord[0] - mLastX, selectedLinkCoord[1]
						- mLastY);
			}

			mShowMarker = true;

		}

		if (redrawAll) {
			invalidate();
		}

		return true;
	}

	public void selectNext() {
		selectUnit(mScene.currentFrame().getNextUnit(mActiveUnit));
		invalidate();
	}

	public void selectPrev() {
		selectUnit(mScene.currentFrame().getPrevUnit(mActiveUnit));
		invalidate();
	}

	/**
	 * Falls back to the previous unit when there is no next one.
	 */
	public void selectAnother() {
		selectNext();
		if (mActiveUnit == null) {
			selectPrev();
		}
	}

	private void removeAllHandlers() {
		for (Unit u : mScene.currentFrame().getUnits()) {
			u.removeHandlers();
		}
	}

	/**
	 * Called on touch down action. Based on touch point finds nearest point or
	 * nearest unit.
	 * 
	 * @param selectedLinkCoord
	 *            - point coords
	 */
	private void handleCommonTouchDown(float[] selectedLinkCoord) {
		final UPoint touchPoint = new UPoint(selectedLinkCoord[0],
				selectedLinkCoord[1]);
		// I. Search for nearest point
		final UPoint sel = mScene.currentFrame().findNearestPoint(selectedLinkCoord[0],
				selectedLinkCoord[1]);
		// there is no point, no item
		if (sel == null) {
			// remove selection
			mScene.currentFrame().selectPoint(null);
			mSelectedPoint = null;
			mCaptured = null;
			mLastX = selectedLinkCoord[0];
			mLastY = selectedLinkCoord[1];

			selectUnit(null);

			return;
		}

		final boolean activeUnlockMode = !TextUtils.isEmpty(mScene.getUnlockedUnitName());
		
		List<Unit> firstPriorityUnits = new LinkedList<Unit>();
		// Gives the first priority to points of the active unit's structure, or in unlock mode to
		// the unlocked unit's structure, so a press near overlapping units keeps editing the
		// current one.
		if (mActiveUnit != null && mActiveUnit.doesBelongToStructure(sel)) {
			//explicitly clicked active
			firstPriorityUnits.addAll(mActiveUnit.getAllConnected());
		} else if (activeUnlockMode) {
			//if inactive, try to find the unlocked unit by name
			Unit lockedUnit = mScene.currentFrame().findUnitByExactName(mScene.getUnlockedUnitName());
			if (lockedUnit != null && lockedUnit.doesBelongToStructure(sel)) {	
				firstPriorityUnits.addAll(lockedUnit.getAllConnected());
			}
		}
		if (!firstPriorityUnits.isEmpty()
				&& MathUtils.getLength(selectedLinkCoord[0], selectedLinkCoord[1], sel.x, sel.y) < CAPTURE_RAD) {
			// Clearing the anchor prevents panning while a point is dragged.
			mLastX = -1;
			mLastY = -1;
			// calculate offset
			mTouchOffset[0] = selectedLinkCoord[0] - sel.x;
			mTouchOffset[1] = selectedLinkCoord[1] - sel.y;

			mScene.currentFrame().selectPoint(sel);
			mCaptured = sel;
			// may be MPoint
			mSelectedPoint = mCaptured;
			// nearest unit to point was selected
			selectUnit(mCaptured.getHostUnit());
			onStartMove();
			
			return;
		}

		final Unit activeRoot = mActiveUnit == null ? null : mActiveUnit.getRootMaster();
		// II. Нажатие на хендлер
		// without connections != OK - e.g. group needs handlers
		if (mUseHandlers && (activeRoot != null && activeRoot.hasHandlers())) {
			AbstractHandler[] handlers = {
					activeRoot.getMoveHandler(),
					activeRoot.getRotateHandler(),
					activeRoot.getScaleHandler()
				};

			boolean found = false;
			for (AbstractHandler ah : handlers) {
				// The handler's base point becomes the captured point; the anchor is still
				// recorded.
				if (ah.isPointInside(touchPoint)) {
					mCaptured = ah.getBasePoint();
					selectUnit(ah); // handler is selected!
					onStartMove();

					mLastX = selectedLinkCoord[0];
					mLastY = selectedLinkCoord[1];
					found = true;
					break;
				}
			}
			if (found) {
				return;
			}
		}
		
		// III. Нажатие на кандидата в точку
		if (!activeUnlockMode && MathUtils.getLength(selectedLinkCoord[0], selectedLinkCoord[1], sel.x,
				sel.y) < CAPTURE_RAD) {

			mLastX = -1;
			mLastY = -1;
			// calculate offset
			mTouchOffset[0] = selectedLinkCoord[0] - sel.x;
			mTouchOffset[1] = selectedLinkCoord[1] - sel.y;

			mScene.currentFrame().selectPoint(sel);
			mCaptured = sel;
			// may be MPoint
			mSelectedPoint = mCaptured;
			// nearest unit to point was selected
			selectUnit(mCaptured.getHostUnit());
			onStartMove();

			return;
		}

		// no active unit, selected not close enough to any current unit
		// IV. Попытка сдвинуть сцену
		selectUnit(null);
		// remember coords to shift scene
		mLastX = selectedLinkCoord[0];
		mLastY = selectedLinkCoord[1];
		mSelectedPoint = null;
		mCaptured = null;
		// remove selection
		mScene.currentFrame().selectPoint(null);
	}

	public void onStartMove() {

		getScene().writeUndo();
		String uName = mActiveUnit.isHandler() ? mActiveUnit.getControlled()
				.getName() : mActiveUnit.getName();
		for (Unit u : mScene.getInstancesFromActiveFrames(uName)) {
			u.ensureHandlers();
			u.onStartMove();
			if (mActiveUnit.isHandler()) {
				if ("rotate_handler"
						.equals(mActiveUnit.getName())) {
					u.getRotateHandler().onStartMove();
				} else if ("scale_handler".equals(mActiveUnit
						.getName())) {
					u.getScaleHandler().onStartMove();
				} else if ("move_handler".equals(mActiveUnit
						.getName())) {
					u.getMoveHandler().onStartMove();
				}
			}
		}

	}

	/**
	 * Picks the first unit with that name in the current frame; no match deselects.
	 */
	public void selectByName(String name) {
		Unit toSel = null;
		for (Unit u : mScene.currentFrame().getUnits()) {
			if (name.equals(u.getName())) {
				toSel = u;
				break;
			}
		}

		selectUnit(toSel);
	}

	public void selectUnit(Unit unit) {
		// removing handlers from previously selected unit
		removeAllHandlers();
		// quite simple, units remember if they are selected with the
		// select-method
		mActiveUnit = unit;
		if (mActiveUnit != null) {
			mActiveUnit.select();
			// exposing master/axis points for binding

			if (mCaptured != null) {
				// Binding points are exposed when the base point of a straying unit is dragged, or
				// when a handler of a straying unit is grabbed.
				boolean exposeCond1 = mActiveUnit.isStraying()
						&& mCaptured.isBase();
				boolean exposeCond2 = mActiveUnit.isHandler()
						&& mActiveUnit.getControlled().isStraying();

				if (exposeCond1 || exposeCond2) {
					mScene.currentFrame().exposeMPoints(true);
					mActiveUnit.exposeSlavePoint(true);
				}
			}

			// Handlers always sit on the root master, so an enslaved selection gives them to its
			// root.
			if (mActiveUnit.isEnslaved()) {
				// make sure that roots have handlers
				mActiveUnit.getRootMaster().ensureHandlers();
			} else {
				mActiveUnit.ensureHandlers();
			}

			if (mOnItemChangedListener != null) {
				// Listeners receive the resolved unit from getActiveUnit, e.g. the owner of a
				// handler rather than the handler itself.
				mOnItemChangedListener.onSelected(getActiveUnit());
			}

		} else {
			mCaptured = null;
			mScene.currentFrame().unselectAll();
			if (mOnItemChangedListener != null) {
				mOnItemChangedListener.onSelected(null);
			}
		}

		invalidate();
	}

	/**
	 * Moving should be done in Scene coords. So we have touch event with some
	 * coords, but we need to transfer it to Scene coordinate system. That is
	 * why we inverse MotionEvent Matrix, and apply it to touch coords (see
	 * touch handler).
	 * 
	 * @param x1
	 * @param y1
	 */
	private void move(float x1, float y1) {

		// if action is applied to handler, get the unit...
		String uName = mActiveUnit.isHandler() ? mActiveUnit.getControlled()
				.getName() : mActiveUnit.getName();

		for (Unit u : mScene.getInstancesFromActiveFrames(uName)) {
			if (mActiveUnit.isHandler()) {
				AbstractHandler ah;
				if ("scale_handler".equals(mActiveUnit.getName())) {
					ah = u.getScaleHandler();
				} else if ("rotate_handler".equals(mActiveUnit
						.getName())) {
					ah = u.getRotateHandler();
				} else {
					ah = u.getMoveHandler();
				}
				ah.setBasePoint(new UPoint(mCaptured));
				u.getOwnFrame().move(ah.getBasePoint(), x1, y1);
			} else {
				u.getOwnFrame().move(u.findPointById(mCaptured.getId()),
						x1, y1);
			}
		}

		// A dragged handler's captured point is updated here directly, while a unit point is moved
		// through the frame.
		if (mActiveUnit.isHandler()) {
			mCaptured.x = x1;
			mCaptured.y = y1;
		}
		mPointer.set(mCaptured.x, mCaptured.y);

		invalidate();
	}

	/**
	 * Call-me-on action_up
	 * 
	 */
	private void onUpAction() {

		mScene.finishMove(mCaptured);

		mScene.currentFrame().exposeMPoints(false);
		mScene.currentFrame().exposeSPoint(false);

		if (mActiveUnit != null && mActiveUnit.isStraying()) {
			// STRAYING = dragged from mPane, need to determine
			// id of affected unit
			boolean handled = false;
			Unit unitToAttach = mActiveUnit.isHandler() ? mActiveUnit
					.getControlled() : mActiveUnit;

			for (Unit u : mScene.getInstancesFromActiveFrames(unitToAttach
					.getName())) {
				handled |= u.attemptAttach();

			}

			if (handled) {
				if (StickmanApp.getSettings().mVibrate) {
					StickmanApp.vibrate(30);
				}
				mScene.setUnlockedUnitName(null);
				// select rootMaster
				selectUnit(mActiveUnit.isHandler() ? mActiveUnit.getRootMaster() 
						: mActiveUnit.getControlled().getRootMaster());
			}
		}
	}

	/**
	 * Renders current frame to bitmap.
	 * 
	 * @param toSceneScale
	 * @return
	 */
	public Bitmap makeBitmapFromCurrentFrame(float toSceneScale) {
		Bitmap bm = Bitmap.createBitmap(mScene.mSize.w, mScene.mSize.h,
				Bitmap.Config.ARGB_8888);
		boolean oldApplyCamera = mApplyCamera;
		int oldXOffset = mConstantXOffset;
		int oldYOffset = mConstantYOffset;
		mApplyCamera = true;
		mConstantXOffset = 0;
		mConstantYOffset = 0;
		float oldDefaultMult = mDefaultMultiplier;
		mDefaultMultiplier = toSceneScale;
		
		Canvas c = new Canvas(bm);
		setPreviewMode(true);
		onDraw(c);
		mApplyCamera = oldApplyCamera;
		mConstantXOffset = oldXOffset;
		mConstantYOffset = oldYOffset;
		mDefaultMultiplier = oldDefaultMult;
		setPreviewMode(false);
		return bm;
	}

	/**
	 * Draws an item by adding a frame to the default scene, moving to its end and placing the item
	 * at the origin. A preview view renders it at multiplier 1 with no offsets, and the item's
	 * full name is written at (20, 20) with the identity matrix.
	 */
	public static Bitmap makeItemScreenshot(Context ctx, Manifest.Item item) {
		Scene scene = SceneManager.getInstance().getDefaultScene();
		scene.addFrame();
		scene.ffToEnd();
		scene.instantiateItem(item, new UPoint(0, 0), scene.currentFrame());
		StickmanView sview = new StickmanView(ctx, true);
		sview.mDrawBound = false;
		sview.mDefaultMultiplier = 1;

		Bitmap bm = Bitmap.createBitmap(scene.mSize.w, scene.mSize.h, Bitmap.Config.ARGB_8888);
		sview.mConstantXOffset = 0;
		sview.mConstantYOffset = 0;
		Canvas c = new Canvas(bm);
		sview.setScene(scene);
		sview.onDraw(c);
		
		//text
		Paint p = new Paint();
		p.setTextSize(20);
		p.setColor(Color.BLACK);
		c.setMatrix(null);
		c.drawText(item.makeFullName(), 20, 20, p);
		
		return bm;
	}

	public void update() {
		// Deselects when the active unit belongs to a frame other than the current one, e.g. after
		// switching frames.
		if (mActiveUnit != null && mActiveUnit.getOwnFrame() != mScene.currentFrame()) {
			selectUnit(null);
			mCaptured = null;
		}
		invalidate();
	}

	public boolean hasActiveUnit() {
		return mActiveUnit != null;
	}

	/**
	 * Called after frame change, in order to dematerialize handlers from
	 * previous frame.
	 */
	public void onFrameChanged(int oldPos, int newPos) {
		// The selection is carried over by name: the unit and the selected point (host name plus
		// id) are looked up in the new frame. The scene's active range is then narrowed to the new
		// frame alone.
		Unit lastSelUnit = mScene.getFrameByIndex(oldPos).getSelected();

		// remove handlers from previously selected unit
		if (lastSelUnit != null) {
			lastSelUnit.removeHandlers();
			// after the frame change the selected unit must be looked up in the
			// current frame by name
			Unit toSelect = mScene.currentFrame().findUnitByExactName(lastSelUnit.getName());
			if (mSelectedPoint != null) {
				mSelectedPoint = mScene.currentFrame().findPoint(mSelectedPoint.getHostUnit().getName(),
						mSelectedPoint.getId());
			}

			selectUnit(toSelect);
			// renew points exposures
			mScene.currentFrame().exposeMPoints(false);
			mScene.currentFrame().exposeSPoint(false);
		} else {
			selectUnit(null);
			mSelectedPoint = null;
		}

		mScene.currentFrame().updateBoundingBoxes();

		mScene.setActiveRange(newPos, newPos);

		invalidate();

	}

	/**
	 * The unlocked name is the root master's name, and the root is selected; an unknown name
	 * clears the unlock.
	 */
	public void lockOnUnit(String unitname) {
		Unit unit = mScene.currentFrame().findUnitByExactName(unitname);
		
		if (unit != null) {
			mScene.setUnlockedUnitName(unit.getRootMaster().getName());
			selectByName(unit.getRootMaster().getName());
		} else {
			mScene.setUnlockedUnitName(null);
		}

		invalidate();
	}

	/**
	 * A new detector drops any unit chosen for a pinch and all stored start angles and positions.
	 */
	public void resetScaleGestureDetector() {
		mScaleGestureDetector = new ExtScaleGestureDetector(getContext(),
				new SceneScaleGestureListener());
	}
	

}
