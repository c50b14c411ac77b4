/*
 * Command that fills the target bitmap with one color, transparent by default, and reports no
 * opacity. It has no bounding box.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public class ClearCommand extends BaseCommand {

    protected int mColor = Color.TRANSPARENT;

    public ClearCommand() {
    }

    public ClearCommand(int color) {
        mColor = color;
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmaskToDrawOn) {
        // With a null target nothing is erased, but the log line still runs.
        if (bitmaskToDrawOn != null) {
            bitmaskToDrawOn.eraseColor(mColor);
        }
        Log.e("!!!!!!!!!!", "ERASE COMMANS");
    }

    @Override
    public BoundingBox getBB() {
        // Throws on every call, the same as in BitmapCommand.
        throw new IllegalArgumentException();
    }

    @Override
    public BaseCommand copy() {
        return null;
    }

    @Override
    public boolean hasOpacity() {
        return false;
    }
}
