/*
 * Tutorial page with a still phone in the left half, and hearts that float up out of the view as
 * mPos goes from 0 to 1.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.animation.animator.videocreator.R;

class PageShare extends MovingView {

    Bitmap mPhone = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_phone, mBmOptions);
    Bitmap mHearts = BitmapFactory.decodeResource(getResources(), R.drawable.tut_share_hearts, mBmOptions);

    public PageShare(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int yShift = (getHeight() - mPhone.getHeight()) / 2;
        // Centred in the left half: width 1000 and a 200 px phone give (500 - 200) / 2 = 150. The
        // hearts use the same rule with their own width.
        int xShift = ((getWidth() / 2) - mPhone.getWidth()) / 2;
        int xShiftH = ((getWidth() / 2) - mHearts.getWidth()) / 2;

        int startY = yShift + mHearts.getHeight() / 2;
        // The hearts start half their height below the phone's top and end two heart-heights above
        // the view's top, fully off screen.
        int endY = mHearts.getHeight() * (-2);

        canvas.drawBitmap(mHearts, xShiftH, startY + (endY - startY) * mPos, null);
        // The phone is drawn after the hearts, so it covers them where they overlap.
        canvas.drawBitmap(mPhone, xShift, yShift, null);

    }

}
