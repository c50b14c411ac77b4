/*
 * Tutorial page where a monster and its shadow start stacked and vertically centred in the left
 * half. As mPos rises, the monster flies up and right off the top edge and the shadow slides down
 * and right to the bottom edge.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.animation.animator.videocreator.R;

class PageSound extends MovingView {

    Bitmap mMonster = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_monster, mBmOptions);
    Bitmap mShadow = BitmapFactory.decodeResource(getResources(), R.drawable.tut_sound_shadow, mBmOptions);

    public PageSound(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Height of monster plus shadow, used to centre the pair vertically.
        int h = mMonster.getHeight() + mShadow.getHeight();

        {
            int sx0 = (getWidth() / 2 - mMonster.getWidth()) / 2;
            int sx1 = sx0 + getWidth() * 2 / 3;
            int sy0 = (getHeight() - h) / 2;
            // An end y of minus the monster height puts it just above the top edge. It also moves
            // right by two thirds of the width.
            int sy1 = -mMonster.getHeight();
            canvas.drawBitmap(mMonster, sx0 + (sx1 - sx0) * mPos,
                    sy0 + (sy1 - sy0) * mPos, null);
        }

        {
            int sx0 = (getWidth() / 2 - mShadow.getWidth()) / 2;
            int sx1 = sx0 + getWidth() / 2;
            // The shadow starts 10 px below the bottom of the centred stack and ends at the view's
            // bottom edge, moving right by half the width.
            int sy0 = (getHeight() - h) / 2 + h + 10;
            int sy1 = getHeight();
            canvas.drawBitmap(mShadow, sx0 + (sx1 - sx0) * mPos,
                    sy0 + (sy1 - sy0) * mPos, null);
        }
    }

}
