/*
 * Builds two shared color filters once, when the class loads: a pale grayscale filter and a flat
 * gray filter.
 */
package com.lansatro.commons.utils;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class GraphicUtils {

    public static ColorMatrixColorFilter sPaleFilter;
    public static ColorMatrixColorFilter sPlainGrayFilter;

    static {
        float sharpness = 0.2f;
        float[] sharpnessMatr = {
                sharpness,
                0f,
                0f,
                0f,
                0f,
                0f,
                sharpness,
                0f,
                0f,
                0f,
                0f,
                0f,
                sharpness,
                0f,
                0f,
                0f,
                0f,
                0f,
                1f,
                0f};
        // With sharpness 0.2 this adds 255 × 0.8 = 204 to each color channel.
        float add = 255.f * (1 - sharpness);
        float[] lightenMatr = {
                1,
                0f,
                0f,
                0f,
                add,
                0f,
                1,
                0f,
                0f,
                add,
                0f,
                0f,
                1,
                0f,
                add,
                0f,
                0f,
                0f,
                1,
                0f};
        // The order matters: gray first, then each channel is scaled to 20%, then 204 is added. A
        // gray level g becomes 0.2g + 204, so black maps to 204 and white to 51 + 204 = 255.
        ColorMatrix lightenMatr2 = new ColorMatrix();
        lightenMatr2.setSaturation(0f);
        lightenMatr2.postConcat(new ColorMatrix(sharpnessMatr));
        lightenMatr2.postConcat(new ColorMatrix(lightenMatr));
        sPaleFilter = new ColorMatrixColorFilter(lightenMatr2);

        // Ignores the source color, sets R, G and B to 200 each, and keeps the source alpha.
        float[] grey = {
                0f, 0f, 0f, 0f, 200,
                0f, 0f, 0f, 0f, 200,
                0f, 0f, 0f, 0f, 200,
                0f, 0f, 0f, 1f, 0f};
        sPlainGrayFilter = new ColorMatrixColorFilter(new ColorMatrix(grey));
    }

}
