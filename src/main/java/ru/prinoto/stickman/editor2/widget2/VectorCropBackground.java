/*
 * Shows a bitmap in the PictureMoverView by storing it in mImage and redrawing, while commit is
 * overridden to do nothing.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class VectorCropBackground extends PictureMoverView {
    
    public VectorCropBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mImage = bitmap;
        invalidate();
    }

    @Override
    public void commit() {
        
    }

}
