/*
 * Small helpers for activity windows, toasts and buttons, each a thin wrapper over one or two
 * framework calls.
 */
package com.lansatro.commons.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

public class UIUtils {

    /**
     * Android accepts window features only before setContentView, so this must be called first in
     * onCreate.
     */
    public static void basicWindowSetup(Activity act) {
        act.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public static void niceToast(Context ctx, int resId, int duration) {
        niceToast(ctx, ctx.getString(resId), duration);
    }

    public static void niceToast(Context ctx, String text, int duration) {
        Toast.makeText(ctx, text, duration).show();
    }

    /**
     * Dims a disabled button to 40% opacity so its state is visible, and restores full opacity
     * when enabled.
     */
    public static void setButtonEnabled(Button button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
    }

    /**
     * Meant for onWindowFocusChanged: the sticky immersive flags are applied only when the window
     * gains focus, hiding the status and navigation bars while the layout keeps its full-screen
     * size.
     */
    public static void makeFullScreen(boolean hasFocus, Activity act) {
        if (hasFocus) {
            act.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }
}
