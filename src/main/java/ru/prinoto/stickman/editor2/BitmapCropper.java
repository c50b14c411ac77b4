/*
 * Trims bitmap borders made entirely of one exact color value. crop wraps the source in a Crop,
 * removes uniform rows from the top and bottom, then uniform columns from the left and right. Each
 * pass replaces Crop.mBm with a sub-bitmap and records the count removed at the top or left, so a
 * caller can place the trimmed image back at its source offset.
 */
package ru.prinoto.stickman.editor2;

import android.graphics.Bitmap;

public class BitmapCropper {
    
    /**
     * Result holder for the current bitmap and the margins trimmed from each side; crop writes
     * only mCropTop and mCropLeft, so the bottom and right fields stay 0 unless a caller sets
     * them, as BonePainter does.
     */
    public static class Crop {
        public Bitmap mBm;
        public int mCropTop = 0;
        public int mCropLeft = 0;
        public int mCropBottom = 0;
        public int mCropRight = 0;
    }

    public static Crop crop(Bitmap src, int color) {
        
        Crop crop = new Crop();
        crop.mBm = src;
        
        // Order matters: the column pass scans the already height-trimmed bitmap, so it only tests
        // rows that survived the first pass.
        cropTopBottom(crop, color);
        cropLeftRight(crop, color);
        
        return crop;
        
    }
    
    private static void cropLeftRight(Crop crop, int color) {
        
        // With no bitmap the Crop is left unchanged.
        if (crop.mBm == null)
            return;
        
        Bitmap src = crop.mBm;
        int cropLeft = 0;
        int cropRight = 0;
        int pixel;
        boolean gg ;
        int height = src.getHeight();
        
        for (int i = 0; i < src.getWidth(); i++) {
            gg = true;
            for (int j = 0; j < height; j++) {
                pixel = src.getPixel(i, j);
                // The comparison is on the full ARGB int, so a pixel that differs from color only
                // in alpha counts as content.
                if (pixel != color) {
                    gg = false;
                    break;
                }
            }
            if (!gg) {
                break;
            } else {
                cropLeft++;
            }
            
        }
        // right
        for (int i = src.getWidth() - 1; i > 0; i--) {
            gg = true;
            for (int j = 0; j < height; j++) {
                pixel = src.getPixel(i, j);
                if (pixel != color) {
                    gg = false;
                    break;
                }
            }
            if (!gg) {
                break;
            } else {
                cropRight++;
            }
        }
        
        // Example: width 10 with 3 uniform columns on the left and 2 on the right gives newWidth
        // 5, taken from x=3.
        int newWidth = src.getWidth() - cropLeft - cropRight;
        // When uniform columns span the whole width, both counters grow and newWidth drops below
        // 1, so the result becomes null rather than an empty bitmap.
        if (newWidth < 1) {
            crop.mBm = null;
            return;
        }
        
        crop.mBm =  Bitmap.createBitmap(crop.mBm, cropLeft, 0, newWidth, src.getHeight(), null, false);
        crop.mCropLeft = cropLeft;
    }
    
    private static void cropTopBottom(Crop crop, int color) {
        // top
        Bitmap src = crop.mBm;
        int cropTop = 0;
        int cropBottom = 0;
        // Counts leading rows whose every pixel equals color, copying one row at a time into a
        // buffer with getPixels.
        for (int i = 0; i < src.getHeight(); i++) {
            int[] line = new int[src.getWidth()];
            src.getPixels(line, 0, src.getWidth(), 0, i, src.getWidth(), 1);
            if (isRowTransparent(line, color)) {
                cropTop++;
            } else {
                break;
            }
        }
        
        if (cropTop != src.getHeight()) { 
            // at least one row is not fully of the given color
        } else {
            Bitmap res = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            res.setPixel(0, 0, 0);
            Crop co = new Crop();
            co.mBm = null;
            return;
        }
        
        // bottom
        for (int i = 0; i < src.getHeight(); i++) {
            int[] line = new int[src.getWidth()];
            // Row index height-1-i walks upward from the last row.
            src.getPixels(line, 0, src.getWidth(), 0, src.getHeight() - 1 - i, src.getWidth(), 1);
            if (isRowTransparent(line, color)) {
                cropBottom++;
            } else {
                break;
            }
        }
        
        // Example: height 10 with 2 uniform rows on top and 3 at the bottom gives newHeight 5
        // starting at y=2; at least one row differs from color here, so newHeight is at least 1.
        int newHeight = src.getHeight() - cropTop - cropBottom;
        
        crop.mBm = Bitmap.createBitmap(crop.mBm, 0, cropTop, src.getWidth(), newHeight, null, false);
        crop.mCropTop = cropTop;
    }
    
    /**
     * Returns true for an empty array as well, since the loop finds no differing value.
     */
    private static boolean isRowTransparent(int[] row, int color) {
        boolean ggg=true;
        for (int i: row) {
            if (i != color) {
                ggg = false;
                break;
            }
        }
        return ggg;
    }
    
}
