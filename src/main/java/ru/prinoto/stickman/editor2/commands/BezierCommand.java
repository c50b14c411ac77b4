/*
 * Wraps a BezierCurve as a command: drawing, hit testing, bounding box, triviality and copying all
 * go to the curve, and opacity is judged from the curve's fill and stroke opacity.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class BezierCommand extends BaseCommand {

    public BezierCurve mCurve;

    public BezierCommand(BezierCurve b) {
        mCurve = b;
    }

    /**
     * Leaves mCurve null, so a subclass in this package has to set it itself.
     */
    BezierCommand() {
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmaskToDrawOn) {
        mCurve.draw(canvas);
    }

    @Override
    public boolean containsExact(PointF p) {
        return mCurve.containsExact(p.x, p.y);
    }

    public BoundingBox getBB() {
        // Refreshes the box before reading it, whereas center below reads the box without
        // refreshing it.
        mCurve.updateBB();
        return mCurve.getBoundingBox();
    }

    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public boolean isTrivial() {
        return mCurve.isTrivial();
    }

    /**
     * @return Center of shape's bounding box
     */
    @Override
    public PointF center() {
        return mCurve.getBoundingBox().getCenter();
    }

    @Override
    public BezierCommand copy() {
        BezierCommand copy = new BezierCommand(mCurve.copy());
        copy.mVisible = mVisible;
        // The copy keeps the original's id instead of taking a new one from the counter.
        copy.id = id;
        copy.mName = mName;
        return copy;
    }

    @Override
    public boolean hasOpacity() {
        int fillOp = mCurve.getFillOpacity();
        int strOp = mCurve.getStrokeOpacity();
        // True only for partial opacity: a fill of 128 counts, while 0 and 255 do not.
        return (fillOp < 0xFF && fillOp > 0) || (strOp < 0xFF && strOp > 0);
    }
}
