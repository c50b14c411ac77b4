/*
 * Base ImageView for the animated tutorial pages. Each page subclass decodes its bitmaps and
 * redraws them in onDraw at positions interpolated by mPos. onPositionChanged sets mPos and
 * triggers that redraw. getInstance picks the subclass for a page name.
 */
package ru.prinoto.stickman.help;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lansatro.commons.utils.EnvUtils;

public class MovingView extends ImageView {
    /**
     * Subclasses place each bitmap at start + (end - start) * mPos. So 0 draws it at its start
     * position and 1 at its end.
     */
    protected float mPos = 0f;

    /**
     * Subclass bitmap fields are initialised after this class's constructor body runs, so they
     * decode with inSampleSize already set. A value of 2 on non-tablets halves both dimensions.
     */
    BitmapFactory.Options mBmOptions = new BitmapFactory.Options();

    public MovingView(Context context) {
        super(context);
        mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
    }

    public MovingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBmOptions.inSampleSize = EnvUtils.isTablet() ? 1 : 2;
    }

    /**
     * Stores the progress and invalidates, so onDraw runs again with the new value.
     */
    void onPositionChanged(float pos) {
        mPos = pos;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base view only fills the canvas green. Every page subclass replaces this.
        canvas.drawColor(Color.GREEN);
    }

    /**
     * Unknown names, and null, fall back to PageFaces, the same page that "faces" gives.
     */
    public static MovingView getInstance(FragmentActivity context, String pageName) {
        if ("audio".equals(pageName)) {
            return new PageSound(context);
        } else if ("faces".equals(pageName)) {
            return new PageFaces(context);
        } else if ("create_char".equals(pageName)) {
            return new PageChars(context);
        } else if ("welcome".equals(pageName)) {
            return new PageWelcome(context);
        } else if ("share".equals(pageName)) {
            return new PageShare(context);
        } else if ("fluid".equals(pageName)) {
            return new PageFluid(context);
        } else if ("start".equals(pageName)) {
            return new PageStart(context);
        } else {
            return new PageFaces(context);
        }
    }
}
