/*
 * Passes the given colour matrix straight to ColorMatrixColorFilter, adding no behaviour of its
 * own.
 */
package ru.prinoto.stickman.editor2;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GrayscaleFilter extends ColorMatrixColorFilter{

    public GrayscaleFilter(ColorMatrix colorMatrix) {
        super(colorMatrix);
    }

}
