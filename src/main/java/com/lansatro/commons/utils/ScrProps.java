/*
 * Caches the screen size and display metrics, then derives dp-to-pixel conversion, a scale factor
 * and orientation from them; initialize must run first, since until then both sizes are zero and
 * sMetrics is null.
 */
package com.lansatro.commons.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScrProps {

    // screen width in px that maps to one scene unit per px
    private static final float REFERENCE_MIN_DIM = 320f;

    public static int screenWidth;
    public static int screenHeight;
    public static DisplayMetrics sMetrics;

    public static void initialize(Context ctx) {
        sMetrics = ctx.getResources().getDisplayMetrics();
        screenWidth = sMetrics.widthPixels;
        screenHeight = sMetrics.heightPixels;
    }

    /**
     * Rounds to nearest: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.0, truncated to 17.
     */
    public static int scale(int dp) {
        return (int) (dp * sMetrics.density + 0.5f);
    }

    /**
     * The shorter side over 320: a 720 x 1280 screen gives 2.25 in either orientation.
     */
    public static float getMultiplier() {
        return minDim() / REFERENCE_MIN_DIM;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    public static int minDim() {
        return Math.min(screenWidth, screenHeight);
    }

    public static int maxDim() {
        return Math.max(screenWidth, screenHeight);
    }
}
