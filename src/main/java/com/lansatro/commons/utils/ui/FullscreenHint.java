/*
 * Builds a translucent full-screen overlay that stacks a message above a secondary line and draws
 * a white ring around a point given in screen coordinates. show records the point and radius and
 * makes the view visible; onDraw maps the point into the view's own coordinates on every draw, and
 * a tap anywhere hides the overlay again.
 */
package com.lansatro.commons.utils.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dimmed overlay over the whole screen: a ring around the spot being explained and a text in the middle.
 */
public class FullscreenHint extends LinearLayout {

    /**
     * Left public for callers; this class only styles it and never sets its text.
     */
    public TextView mDoNotShow;
    private TextView mText;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int[] mSpot;
    private float mRadius;

    public FullscreenHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xB0000000);
        // Makes sure onDraw runs for this ViewGroup, since the ring is drawn there.
        setWillNotDraw(false);

        int pad = dp(16);
        setPadding(pad, pad, pad, pad);

        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        mText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mText.setGravity(Gravity.CENTER);
        mText.setCompoundDrawablePadding(pad);
        addView(mText);

        mDoNotShow = new TextView(context);
        mDoNotShow.setTextColor(Color.LTGRAY);
        mDoNotShow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mDoNotShow.setGravity(Gravity.CENTER);
        mDoNotShow.setPadding(pad, pad * 2, pad, pad);
        addView(mDoNotShow);

        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(dp(3));
        mRingPaint.setColor(Color.WHITE);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void setContent(String text, int iconRes) {
        mText.setText(text);
        // iconRes goes to the top slot, so the icon sits above the text; 0 removes it.
        mText.setCompoundDrawablesWithIntrinsicBounds(0, iconRes, 0, 0);
    }

    public void show(View anchor) {
        int[] loc = new int[2];
        anchor.getLocationOnScreen(loc);
        loc[0] += anchor.getWidth() / 2;
        loc[1] += anchor.getHeight() / 2;
        // The ring is centred on the anchor and reaches 8 dp past its longer half-side: a 48 x 96
        // px anchor gives 48 px plus 8 dp.
        show(loc, Math.max(anchor.getWidth(), anchor.getHeight()) / 2f + dp(8));
    }

    public void show(int[] loc) {
        show(loc, dp(40));
    }

    private void show(int[] loc, float radius) {
        // Copies the two coordinates, so the caller may reuse its array without moving the ring.
        mSpot = new int[] {loc[0], loc[1]};
        mRadius = radius;
        setVisibility(VISIBLE);
        invalidate();
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSpot != null) {
            int[] own = new int[2];
            getLocationOnScreen(own);
            // mSpot is in screen coordinates; subtracting the overlay's own screen position keeps
            // the ring on its target when the overlay does not start at the screen's top-left
            // corner, for example below a status bar.
            canvas.drawCircle(mSpot[0] - own[0], mSpot[1] - own[1], mRadius, mRingPaint);
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
