/*
 * Wraps a freehand line as a drawable command, keeping it in the inherited curve field; running it
 * draws the line onto the canvas and ignores the bitmap.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.FreehandLine2;

public class FreeHandCommand extends BezierCommand {

    public FreeHandCommand(FreehandLine2 line) {
        mCurve = line;
    }

    public FreeHandCommand() {
    }

    public FreehandLine2 getLine() {
        return (FreehandLine2)mCurve;
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmaskToDrawOn) {
        mCurve.draw(canvas);
    }

    @Override
    public ToolsManager.TOOL getType() {
        return ToolsManager.TOOL.BEZIER;
    }

    @Override
    public FreeHandCommand clone() throws CloneNotSupportedException {
        // Only the line is duplicated here; visibility, id and name are not carried over, unlike
        // copy.
        FreehandLine2 line = getLine().clone();

        FreeHandCommand comm = new FreeHandCommand(line);
        return comm;
    }

    @Override
    public FreeHandCommand copy() {
        FreeHandCommand copy = new FreeHandCommand(new FreehandLine2(mCurve));
        copy.mVisible = mVisible;
        copy.id = id;
        copy.mName = mName;
        return copy;
    }

    public boolean isTrivial() {
        // A line with two points counts as trivial; three or more does not.
        return mCurve.getPoints().size() < 3;
    }


}
