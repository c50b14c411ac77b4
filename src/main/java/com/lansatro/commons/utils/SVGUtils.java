package com.lansatro.commons.utils;

import android.graphics.Bitmap;

import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;

public class SVGUtils {

    /**
     * Rasterizes an SVG asset into a (w * scale) x (h * scale) bitmap filled with color
     */
    public static Bitmap rasterSVG(int w, int h, String assetPath, int color, float scale)
            throws SVGParseException, IOException {
        return BitmapUtils.rasterizeSvgFromAssets(assetPath, Math.round(w * scale), Math.round(h * scale), color);
    }
}
