/*
 * Tutorial page where a police bitmap and a Roma bitmap both move right as mPos rises. The police
 * also drops 100 px on the way.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.animation.animator.videocreator.R;

class PageFaces extends MovingView {

    Bitmap mRoma = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_roma, mBmOptions);
    Bitmap mPolice = BitmapFactory.decodeResource(getResources(), R.drawable.tut_faces_police, mBmOptions);

    public PageFaces(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int canvasWidth = getWidth();
        // Integer division comes first, so width 1002 gives 250 * 3 = 750, not 751.
        int width34 = canvasWidth / 4 * 3;
        int height = getHeight();

        int policeY0 = (height - mPolice.getHeight()) / 2;
        int policeY1 = policeY0 + 100;
        // The police starts with its right edge 50 px left of the quarter mark, where Roma starts.
        // It ends centred on the three-quarter mark.
        int policeX0 = canvasWidth/2/2 - mPolice.getWidth() - 50;
        int policeX1 = width34 - mPolice.getWidth()/2;
        // рисуем полицейского переходящего из позиции 1 в позицию 2
        canvas.drawBitmap(mPolice, policeX0 + (policeX1-policeX0)*mPos, policeY0 + (policeY1-policeY0)*mPos, null);

        // Roma stays 50 px below the police's start y. It moves from the quarter mark until its
        // right edge reaches the three-quarter mark.
        int romaY0 = policeY0 + 50;
        int romaX0 = canvasWidth/2/2;
        int romaX1 = width34 - mRoma.getWidth();
        canvas.drawBitmap(mRoma, romaX0 + (romaX1-romaX0)*mPos, romaY0, null);

    }

}
