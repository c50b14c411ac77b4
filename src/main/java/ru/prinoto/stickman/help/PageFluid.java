/*
 * Tutorial page that draws one stickmen bitmap centred in the view and ignores mPos, so it stays
 * still while progress changes.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animation.animator.videocreator.R;

class PageFluid extends MovingView {

    Bitmap mStickmans = BitmapFactory.decodeResource(getResources(), R.drawable.tut_white_stickmans, mBmOptions);

    public PageFluid(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width34 = getWidth();
        int height = getHeight();

        int policeY0 = (height - mStickmans.getHeight()) / 2;
        // Centring example: width 1000 and a 400 px bitmap give x 300.
        int policeX0 = (width34 - mStickmans.getWidth()) / 2;
        canvas.drawBitmap(mStickmans, policeX0, policeY0, null);
    }

}
