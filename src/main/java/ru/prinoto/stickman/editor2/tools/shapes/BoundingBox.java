/*
 * Keeps the editable frame around one shape: a Path outlining the shape path's bounds, plus a
 * scale handle beyond the top-right corner and a rotate handle to the right of the vertical
 * center. update() must run after the shape's path changes, because contains, the handler checks,
 * getWidth/getHeight and the handle positions all read the rectangle and points it last computed.
 * Drag gestures go through handleRescaling and handleRotating, which transform the shape and then
 * call update() so the frame follows it. draw paints the outline and both handles at a constant
 * on-screen size by dividing by the canvas scale factor.
 */
package ru.prinoto.stickman.editor2.tools.shapes;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import ru.prinoto.stickman.editor2.tools.points.DraggablePoint;
import ru.prinoto.stickman.editor2.tools.points.PointHandler;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class BoundingBox extends Path {

    /**
     * Both handles are positioned only in update(), relative to the latest rectangle.
     */
    public DraggablePoint mScalePoint = new DraggablePoint(), mRotatingPoint = new DraggablePoint();

    private Shape mControlledShape;
    public static final int HANDLER_RAD = 35;
    public static final int ROTATE_HANDLER_DIST = 90;
    public static final int PADDING = 20;
    public static final int SCALE_HANDLER_DIST = 30;
    public PointF mCenter = new PointF();
    public PointF mPivot = new PointF();
    /**
     * Empty until the first update(); update returns this same object, so a caller holding it sees
     * later updates overwrite it.
     */
    private RectF mRectBb = new RectF();
    private static int SCALE_COLOR = Color.parseColor("#2f74ff");
    private static int ROT_COLOR = Color.parseColor("#ff9100");

    /**
     * Shared by every box; draw sets the width and colour on each call before drawing.
     */
    private static Paint sPaint = new Paint();
    private static Paint sHandlersPaint = new Paint();


    static {
        sHandlersPaint.setStyle(Paint.Style.FILL);
        sHandlersPaint.setAntiAlias(true);
        sPaint.setStyle(Paint.Style.STROKE);
        sPaint.setStrokeWidth(5);
        sPaint.setColor(Color.YELLOW);
    }

    /**
     * Nothing is computed here, so the rectangle stays empty and contains() returns false until
     * update() is called.
     */
    public BoundingBox(Shape shape) {
        mControlledShape = shape;
    }

    public RectF update() {
        return update(true);
    }

    public RectF update(boolean withStroke) {
        mControlledShape.mPath.computeBounds(mRectBb, false);
        // Each side grows by the full stroke width, e.g. bounds 0..100 with stroke 6 become
        // -6..106.
        if (withStroke) {
            mRectBb.bottom += mControlledShape.mStrokeWidth;
            mRectBb.top -= mControlledShape.mStrokeWidth;
            mRectBb.right += mControlledShape.mStrokeWidth;
            mRectBb.left -= mControlledShape.mStrokeWidth;
        }

        mCenter.x = mRectBb.centerX();
        mCenter.y = mRectBb.centerY();

        reset();
        addRect(mRectBb, Direction.CCW);

        // The scale handle sits 30 units right of and 30 above the top-right corner.
        mScalePoint.set(mRectBb.right + SCALE_HANDLER_DIST, mRectBb.top - SCALE_HANDLER_DIST);
        mScalePoint.mHandler.mExtraSize = true;
        mScalePoint.updateHandlers();

        mRotatingPoint.set(mRectBb.right + ROTATE_HANDLER_DIST, mRectBb.centerY());
        mRotatingPoint.mHandler.mExtraSize = true;
        mRotatingPoint.updateHandlers();

        return mRectBb;
    }
    
    public void draw(Canvas c) {
        // Dividing by the zoom keeps the outline near 4 px and the handles near 35 px on screen,
        // e.g. at zoom 2 the stroke is 2 and the radius 17.5 in canvas units.
        float scale = CommandsManager.sInstance.getScaleFactor();
        sPaint.setStrokeWidth(4f / scale);

        c.drawPath(this, sPaint);

        sHandlersPaint.setColor(SCALE_COLOR);
        c.drawCircle(mScalePoint.x, mScalePoint.y, HANDLER_RAD / scale, sHandlersPaint);

        sHandlersPaint.setColor(ROT_COLOR);
        c.drawCircle(mRotatingPoint.x, mRotatingPoint.y, HANDLER_RAD / scale, sHandlersPaint);
    }

    public boolean handleRescaling(float dx, float dy) {
        boolean rescale = true;

        // Ratio of the handle's distance from the center after and before the drag, e.g. center x
        // 100, handle x 200, dx 20 gives (220-100)/(200-100) = 1.2; after update() the handle lies
        // outside the rectangle, so neither denominator is zero.
        float xKf = (mScalePoint.x + dx - mCenter.x) / (mScalePoint.x - mCenter.x);
        float yKf = (mScalePoint.y + dy - mCenter.y) / (mScalePoint.y - mCenter.y);
        // With KEEP_RATIO the horizontal ratio is used for both axes.
        mControlledShape.scale(xKf, Constants.KEEP_RATIO ? xKf : yKf);

        if (Constants.SCALE_BORDER) {
            // Geometric mean of both ratios, e.g. stroke 10 with 1.21 and 1 gives 11; a result
            // outside (5, 30), or NaN from a negative product, fails the check and leaves the
            // width unchanged.
            double strokeFactor = Math.sqrt(xKf * yKf);
            float newStrokeWidth = (float) (mControlledShape.mStrokeWidth * strokeFactor);
            if ( newStrokeWidth < 30.0f && newStrokeWidth > 5.0) {
                mControlledShape.mStrokeWidth = newStrokeWidth;
            }
        }

        // Re-reading the scaled shape moves the handle, so the next drag delta is measured from
        // its new position.
        update();

        return rescale;
    }

    /**
     * The shape rotates, but the frame stays axis-aligned around the rotated path after update().
     */
    public boolean handleRotating(float diff) {
        mControlledShape.rotate(diff);
        update();
        return true;
    }

    public PointF getCenter() {
        return mCenter;
    }

    public boolean contains(float x, float y) {
        return mRectBb.contains(x, y);
    }

    public boolean contains(PointF p) {
        return mRectBb.contains(p.x, p.y);
    }

    /**
     * Tests only the scale handle, the same check as checkScalingHandler.
     */
    public PointHandler findHandlerAtPoint(PointF point) {
        return mScalePoint.mHandler.mBb.contains(point.x, point.y) ? mScalePoint.mHandler : null;
    }

    public PointHandler checkScalingHandler(PointF p) {
        return mScalePoint.mHandler.mBb.contains(p.x, p.y) ? mScalePoint.mHandler : null;
    }

    public PointHandler checkRotatingHandler(PointF p) {
        return mRotatingPoint.mHandler.mBb.contains(p.x, p.y) ? mRotatingPoint.mHandler : null;
    }

    public float getWidth() {
        return mRectBb.width();
    }

    public float getHeight() {
        return mRectBb.height();
    }

    /**
     * Returns new PointF objects for the corners, clockwise on screen from top-left.
     */
    public PointF[] getPointsForRotation() {
        return new PointF[] {
            new PointF(mRectBb.left, mRectBb.top),
            new PointF(mRectBb.right, mRectBb.top),
            new PointF(mRectBb.right, mRectBb.bottom),
            new PointF(mRectBb.left, mRectBb.bottom)
        };
    }
}
