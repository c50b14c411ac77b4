/*
 * Tutorial page with two moving bitmaps: a dino that slides right by half the view width, and a
 * frame that slides left to the view's left edge as mPos goes from 0 to 1.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.animation.animator.videocreator.R;

class PageChars extends MovingView {

    Bitmap mDinoFrame = BitmapFactory.decodeResource(getResources(), R.drawable.tut_chars_dino_frame, mBmOptions);
    Bitmap mDino = BitmapFactory.decodeResource(getResources(), R.drawable.tut_chars_dino, mBmOptions);

    public PageChars(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int yShift = (getHeight() - mDino.getHeight()) / 2;

        {
            // With width 1000 and a 200 px dino, sx = 300 and ex = 800, so at mPos 0.5 it is drawn
            // at x 550.
            int sx = getWidth() / 2 - mDino.getWidth();
            int ex = sx + getWidth() / 2;
            canvas.drawBitmap(mDino, sx + (ex - sx) * mPos, yShift, null);
        }

        {
            // At the start, the frame's right edge sits on the dino's horizontal midpoint (W/2 -
            // dinoWidth/2). It then moves left to x 0.
            int sx = mDino.getWidth() / 2 + (getWidth() / 2 - mDino.getWidth()) - mDinoFrame.getWidth();
            int ex = 0;
            canvas.drawBitmap(mDinoFrame, sx + (ex - sx) * mPos, (getHeight() - mDinoFrame.getHeight()) / 2, null);
        }

    }
}
