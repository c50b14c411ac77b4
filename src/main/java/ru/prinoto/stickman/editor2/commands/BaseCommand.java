/*
 * Abstract base for drawable editor commands. Each instance takes an id from a static counter
 * shared by all subclasses. It may own a bitmap and a stored file, which freeResources releases.
 * It also supplies defaults that shape commands override.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import java.io.File;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BoundingBox;

public abstract class BaseCommand implements Command {

    //fields
    public int id = ++COMMAND_COUNTER;
    public boolean mVisible = true;
    /**
     * The counter is static and never reset here, so ids keep rising across every command created.
     */
    protected static int COMMAND_COUNTER = 0;
    public String mName;
    public boolean mInitialDrawingMode = true;
    protected Bitmap mBitmap;
    protected File mFileToStoredBitmap;

    /**
     * Each command should be drawn over Bitmap
     * @param canvas
     * @param bitmaskToDrawOn
     */
    @Override
    public abstract void run(Canvas canvas, Bitmap bitmaskToDrawOn);

    public abstract boolean hasOpacity();

    @Override
    public void freeResources() {
        // A bitmap that is already recycled is left referenced in the field.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (mFileToStoredBitmap != null && mFileToStoredBitmap.exists()) {
            mFileToStoredBitmap.delete();
        }
    }
    
    public abstract BoundingBox getBB();
    
    public boolean containsExact(PointF p) {
        return false;
    }

    public ToolsManager.TOOL getType() {
        return null;
    }
    
    public boolean isTrivial() {
        return false;
    }

    public PointF center() {
        return null;
    }

    public abstract BaseCommand copy();

    /**
     * Takes the next counter value, the same way construction does.
     */
    public void genNewId() {
        id = ++COMMAND_COUNTER;
    }
}
