/*
 * Callbacks reporting brush color with paint style, width changes, and color additions.
 */
package ru.prinoto.stickman.editor2;

import android.graphics.Paint;

public interface BrushSetupListener {
    public void onColorChanged(int color, Paint.Style type);
    public void onWidthChanged(int width);
    public void addColor();
}
