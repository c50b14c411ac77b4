/*
 * Tutorial page with police, robber and clown bitmaps in one row at the robber's vertical centre.
 * All three slide right as mPos goes from 0 to 1.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.animation.animator.videocreator.R;

class PageWelcome extends MovingView {
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_police, mBmOptions);
    Bitmap mRobber = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_rob, mBmOptions);
    Bitmap mClown = BitmapFactory.decodeResource(getResources(), R.drawable.tut_welcome_clown, mBmOptions);


    public PageWelcome(Context context) {
        super(context);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        // The divisions are done in int before the result becomes float, so odd sizes lose the
        // half pixel.
        float y = ((getHeight() - mRobber.getHeight()) / 2);
        float x0 = ((getWidth() / 2 - mRobber.getWidth()) / 2);
        float x1 = x0 + mRobber.getWidth();
        // At the start the robber is centred in the left half, the police touches it on the left
        // and the clown on the right.
        float x_1 = x0 - mPolice.getWidth();
        // At the end the robber's right edge is on the centre line. With width 1000 and a 100 px
        // robber, it moves from x 200 to x 400.
        float x2 = getWidth()/2 - mRobber.getWidth() ;
        float x3 = getWidth()/2 + mClown.getWidth() ;
        float x_2 = x2 - mPolice.getWidth();

        // The police and robber move the same distance, so they stay in contact. The clown ends
        // one clown width right of centre, so its gap to the robber changes.
        canvas.drawBitmap(mPolice, x_1 + (x_2-x_1) * mPos, y, null);
        canvas.drawBitmap(mRobber, x0 + (x2-x0) * mPos, y, null);
        canvas.drawBitmap(mClown, x1 + (x3-x1)*mPos, y , null);
    }
}
