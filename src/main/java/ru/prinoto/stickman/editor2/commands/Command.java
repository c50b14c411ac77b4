/*
 * Contract for anything that draws onto a canvas and bitmap and can free its resources.
 */
package ru.prinoto.stickman.editor2.commands;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public interface Command {
    public void run(Canvas canvas, Bitmap bitmaskToDrawOn);
    public void freeResources();
}
