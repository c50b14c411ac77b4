/*
 * Abstract command that keeps a bitmap created from the one it is given. When it holds a bitmap,
 * running it clears the target bitmap to transparent. It has no bounding box.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;

import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

/**
 * 
 * Command performing bitmask operations
 *
 */
public abstract class BitmapCommand extends BaseCommand {

    public BitmapCommand(Bitmap bitmaskToDrawOn) {
        if (bitmaskToDrawOn != null) {
            mBitmap = Bitmap.createBitmap(bitmaskToDrawOn);
        }
    }

    @Override
    public void run(Canvas canvas, Bitmap bitmaskToDrawOn) {

        if (mBitmap != null) {
            if (bitmaskToDrawOn != null) {
                bitmaskToDrawOn.eraseColor(Color.TRANSPARENT);
            }
            Log.e("!!!!!!!!!!", "BM COMMANS");
        }
        
    }
    
    @Override
    public BoundingBox getBB() {
        // Throws on every call, so callers must not ask a bitmap command for a box.
        throw new IllegalArgumentException();
    }
}
