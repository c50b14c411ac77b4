/*
 * Tutorial page that draws one still bitmap, vertically centred, and ignores mPos.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animation.animator.videocreator.R;

class PageStart extends MovingView {

    Bitmap mOscar = BitmapFactory.decodeResource(getResources(), R.drawable.tut_start_oscar, mBmOptions);

    public PageStart(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int yShift = (getHeight() - mOscar.getHeight()) / 2;
        // A quarter of the spare width: width 1000 and a 200 px bitmap give (1000 - 200) / 4 =
        // 200.
        int xShift = ((getWidth()) - mOscar.getWidth()) / 4;

        canvas.drawBitmap(mOscar, xShift, yShift, null);

    }

}
