/*
 * Builds a freehand drawing out of separate strokes. add puts each BezierPoint in the shape's
 * point list and sorts it by its START or END property into a Segment, which keeps its own points
 * and Path. While a stroke is open, rough redraws it with straight lines. An END point,
 * updatePath, scale and clone rebuild segments with smooth, which joins points into cubic curves
 * and records the base points that findHandlerAtPoint tests. mCurrentSegment is the state that
 * carries over from one add call to the next.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;

public class SegmentedFreeHandLine extends Shape {
	
	public List<Segment> mSegments = new LinkedList<Segment>();
	/**
	 * Set by a START point and cleared to null by an END point.
	 */
	private Segment mCurrentSegment;
	public BezierPoint mSelectedPoint;
	
	/**
	 * Redraws only the open segment; when no stroke is open nothing is rebuilt.
	 */
	public Path updateRoughPath(boolean update) {
		if (mCurrentSegment != null) {
			mCurrentSegment.rough();
		}
		return mPath;
	}

	@Override
	public Path updatePath(boolean update) {
		
		// Each segment rebuilds its own path and base points; mPath is returned as is.
		for (Segment segm : mSegments) {
			segm.smooth(0);
		}
		
		return mPath;
	}
	
	public void optimize() {
		mPath.reset();
		mPath.incReserve(mPoints.size());
		if (mPoints.size() == 0) return;
		mPath.moveTo(mPoints.get(0).x, mPoints.get(0).y);
		// Every three steps one cubic is drawn. With 7 points only i=0 runs, so points 0 to 3 are
		// drawn and points 4 to 6 are not.
		for (int i = 0; i < mPoints.size() - 4; i += 3) {
			BezierPoint p1 = mPoints.get(i);
			BezierPoint c1 = mPoints.get(i+1);
			BezierPoint c2 = mPoints.get(i+2);
			BezierPoint p2 = mPoints.get(i+3);
			
			mPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);
		}
	}
	
	public SegmentedFreeHandLine() {}

	@Override
	public boolean containsQuick(float x, float y) {
		return mBb.contains(x, y);
	}

	@Override
	public void shiftBy(float dx, float dy) {
	}

	@Override
	public void rotate(float diff) {
	}

	@Override
	public void scale(float newSx, float newSy) {

		// don't shrink when the shape is already small
		if (newSx < 1 && mBb.getWidth() - 40 < 25) {
			// A width of 60 gives 60-40=20 < 25, so a factor of 0.5 becomes 1; growing is never
			// held back.
			newSx = 1;
		}

		if (newSy < 1 && mBb.getHeight() - 40 < 25) {
			newSy = 1;
		}
		
		mOpsMatrix.reset();
		mOpsMatrix.postScale(newSx, newSy, mBb.getCenter().x, mBb.getCenter().y );
		mapPoints();
		
		updatePath(false);
	}

	@Override
	public SegmentedFreeHandLine clone() throws CloneNotSupportedException {
		
		SegmentedFreeHandLine ret = new SegmentedFreeHandLine();
		
		for (int i = 0; i < mSegments.size(); i++) {
			Segment segm = new Segment();
			segm.mStrokeColor = mSegments.get(i).mStrokeColor;
			segm.mStrokeWidth = mSegments.get(i).mStrokeWidth;
			for (BezierPoint p : mSegments.get(i).mSegmPoints) {
				segm.mSegmPoints.add(p.copy());
			}
			ret.mSegments.add(segm);
		}
		// Only segment points are copied, not mPoints, and smoothing fills each copy's base points
		// before handlers are updated.
		ret.updatePath(true);
		ret.updateHandlers();
		return ret;
	}

	
	/**
	 * A START point must come first, because other points are appended to mCurrentSegment; each
	 * new segment gets a random stroke color.
	 */
	public void add(BezierPoint p) {
		mPoints.add(p);
		if (p.mProp == BezierPoint.PROP.START) {
			Segment newSegm = new Segment();
			newSegm.mStrokeColor = new Random().nextInt();
			newSegm.mSegmPoints.add(p);
			mSegments.add(newSegm);
			mCurrentSegment = newSegm;
			
		} else if (p.mProp == BezierPoint.PROP.END) {
			mCurrentSegment.mSegmPoints.add(p);
			mCurrentSegment.smooth(0);
			mCurrentSegment = null;
		} else {
			mCurrentSegment.mSegmPoints.add(p);
			mCurrentSegment.rough();
		}
	}
		

	// returns the handler of the first base point hit, or null
	@Override
	public PointHandler findHandlerAtPoint(PointF p) {
		// Only the base points from each segment's last smooth are tested, so points added to an
		// open stroke since then are not matched.
		for (Segment segm : mSegments) {
			for (BezierPoint bzp : segm.getBasePoints()) {
				if (bzp.mHandler.mBb.contains(p.x, p.y)) {
					return bzp.mHandler;
				}	
			}
		}
		
		
		return null;
	}
	
	
	public static class Segment {
		public int mStrokeColor = 0xff00ff00;
		public int mStrokeWidth = 10;
		public Path mSegmPath = new Path();
		public List<BezierPoint> mSegmPoints = new LinkedList<BezierPoint>();
		private List<BezierPoint> mBasePoints = new LinkedList<BezierPoint>();
		
		/**
		 * Needs at least one point. With 7 points, i=0 adds base point 0 and a cubic to point 3
		 * (k=3). Then rest=4 draws lines to points 3, 4 and 5, which also become base points. With
		 * fewer than 5 points k stays 0.
		 */
		void smooth(int vanilla) {
			mBasePoints.clear();
			mSegmPath.reset();
			int k = 0;
			
			mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
			// we treat each 3 points as endpoint + 2 controlpoints
			int i = 0;
			for (; i < mSegmPoints.size() - 4; i += 3) {
				BezierPoint p1 = mSegmPoints.get(i);
				mBasePoints.add(p1);
				BezierPoint c1 = mSegmPoints.get(i+1);
				BezierPoint c2 = mSegmPoints.get(i+2);
				BezierPoint p2 = mSegmPoints.get(i+3);
				k = i+3;
				mSegmPath.cubicTo(c1.x, c1.y, c2.x, c2.y, p2.x, p2.y);				
			}
			
			// join the remaining points
			int rest = mSegmPoints.size() - k;
			for (int j = rest; j > 1; j--) {
				BezierPoint last = mSegmPoints.get(mSegmPoints.size() - j);
				mBasePoints.add(last);
				mSegmPath.lineTo(last.x, last.y);
			}
		}
		
		/**
		 * Needs at least one point; it leaves the base points unchanged.
		 */
		void rough() {
			mSegmPath.reset();
			mSegmPath.moveTo(mSegmPoints.get(0).x, mSegmPoints.get(0).y);
			for (int i = 1; i < mSegmPoints.size(); i++) {
				mSegmPath.lineTo(mSegmPoints.get(i).x, mSegmPoints.get(i).y);
			}
		}

		public List<BezierPoint> getBasePoints() {
			return mBasePoints;
		}
	}

}
