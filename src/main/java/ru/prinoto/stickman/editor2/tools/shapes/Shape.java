/*
 * Abstract base for editable shapes. It holds the points, the rendered path, a bounding box, and a
 * scratch matrix that each operation resets before mapping points. Handler drags go either to the
 * bounding box, when the scale handle is moved, or to a translation of the dragged point. After
 * that the subclass rebuilds mPath through updatePath. Hit-testing comes in a quick form supplied
 * by subclasses and an exact form that draws the shape into a one-pixel bitmap.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lansatro.commons.utils.ScrProps;

import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public abstract class Shape {
	
	/**
	 * Static paints shared by all shapes. Strokes use round caps and joins.
	 */
	static Paint sStrokePaint = new Paint();
	static Paint sFillPaint = new Paint();
	static {
		sStrokePaint.setStyle(Paint.Style.STROKE);
		sStrokePaint.setAntiAlias(true);
		sStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		sStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		
		sFillPaint.setStyle(Paint.Style.FILL);
		sFillPaint.setAntiAlias(true);
	}
	
	boolean mIsClosed = false;

	public int mStrokeColor = Color.YELLOW;
	public int mFillColor = Color.WHITE;

	public float mStrokeWidth = 15;
	
	/**
	 * Scratch transform. Callers reset it before use, so it carries no lasting state between
	 * operations.
	 */
	Matrix mOpsMatrix = new Matrix();
	Path mPath = new Path();
	
	public List<BezierPoint> mPoints = new LinkedList<BezierPoint>();
	
	public BoundingBox mBb;
	
	
	Shape() {
		// The superclass constructor runs before subclass field initialisers, so BoundingBox
		// receives this object before those fields are set.
		mBb = makeBoundingBox(true);
	}
	
	

	/**
	 * Empty here. containsExact relies on a subclass drawing something; otherwise the zeroed pixel
	 * stays 0 and the test returns false.
	 */
	public void draw(Canvas canvas) {
	}

	public abstract void rotate(float diff);
	public abstract void shiftBy(float dx, float dy);
	public abstract void scale(float newSx, float newSy);

	public abstract Path updatePath(boolean update);

	public abstract boolean containsQuick(float x, float y);
	
	public Path getPath() {
		return mPath;
	}
	
	public BoundingBox getBoundingBox() {
		return mBb;
	}

	public void moveHandler(PointHandler h, float dx, float dy) {
		// the most abstract move - by a handler.
		if (mBb.mScalePoint.mHandler == h) {
			mBb.handleRescaling(dx, dy);
		} else {
			shiftPoint(h.mPoint, dx, dy);
		}
	}
	
	public void moveScaleHandler(PointHandler baseH, float dx, float dy) {
		mBb.handleRescaling(dx, dy);
		}
	
	public void moveRotateHandler(PointHandler baseH, float diff) {
		mBb.handleRotating(diff);
	}
	
	public void shiftPoint(DraggablePoint point, float dx, float dy) {
		mOpsMatrix.reset();
		mOpsMatrix.setTranslate(dx, dy);
		point.map(mOpsMatrix);

		updatePath(false);
	}

	// CAUTION: could return base point's handler instead
	public PointHandler findHandlerAtPoint(PointF p) {
		// The first hit in list order wins, and a point's own handler is checked before either of
		// its controls.
		for (BezierPoint bzp : mPoints) {
			if (bzp.mHandler.mBb.contains(p.x, p.y)) {
				return bzp.mHandler;
			} else if (bzp.mControl1.mHandler.mBb.contains(p.x, p.y)) {
				return bzp.mControl1.mHandler;
			} else if (bzp.mControl2.mHandler.mBb.contains(p.x, p.y)) {
				return bzp.mControl2.mHandler;
			}
		}
		return null;
	}

	public void updateHandlers() {
		for (DraggablePoint p : mPoints) {
			p.updateHandlers();
		}
	}

	/**
	 * apply mOpsMatrix to all the points
	 */
	protected void mapPoints() {
		for (BezierPoint p : mPoints) {
			p.map(mOpsMatrix);
		}
	}


	public void updateBB() {
		mBb.update();
	}
	
	public BoundingBox makeBoundingBox(boolean updateHandlers) {
		BoundingBox bb = new BoundingBox(this);
		bb.update(updateHandlers);
		return bb;
	}

	public void clear() {
		mPoints.clear();
		mPath.reset();
		mBb.reset();
	}
	
	public boolean containsExact(float x, float y) {
		
		// Translating by (-x, -y) maps the query point onto the bitmap's single pixel. The clip,
		// given in the same translated space, keeps drawing to that pixel.
		Bitmap bm = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		Matrix m = new Matrix();
		m.setTranslate(-x, -y);
		canvas.setMatrix(m);
		
		canvas.clipRect(x, y, x + 1, y + 1);
		// Open shapes are drawn with width 50 so thin strokes are easier to hit. The original
		// width is restored after drawing.
		if (!mIsClosed) {
			float orig = mStrokeWidth;
			mStrokeWidth = 50;
			draw(canvas);
			mStrokeWidth = orig;
		} else {
			draw(canvas);
		}
	
		// Any non-zero pixel counts as a hit, including a faint anti-aliased edge.
		return (bm.getPixel(0, 0) != 0);
	}
	
	// returns true if the points are closer than 30 scaled pixels
	public boolean areClose(BezierPoint mine, BezierPoint other) {
		if (MathUtils.getLength(mine, other) < ScrProps.scale(30)) {
			return true;
		}
		return false;
	}

	// returns true if the points were merged
	public boolean joinPoints(BezierPoint main, BezierPoint kill) {
		// Both points must be in the list. kill's first control is copied onto main before the
		// path is rebuilt.
		if (mPoints.contains(main) && mPoints.contains(kill)) {
			mPoints.remove(kill);
			main.mControl1.set(kill.mControl1.x, kill.mControl1.y);
			updatePath(true);
		} else {
			return false;
		}

		return true;
	}

	public void breakPoint(BezierPoint p) {
		if (mPoints.contains(p)) {
			if (!mIsClosed) {
				
			}
		}
	}
	
	public void deletePoint(BezierPoint p) {
		if (mPoints.contains(p)) {
			// 3 is the minimal number of points
			if (mPoints.size() >= 3) {
				mPoints.remove(p);
			}
		}
		
	}
}
