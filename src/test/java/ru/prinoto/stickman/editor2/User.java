package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.larswerkman.holocolorpicker.ColorPicker;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** What a user does with the editors: opens them and touches their views. */
class User {

    private static final List<ActivityController<?>> sOpen = new ArrayList<>();

    /** Starts the activity that the Intent names, as the system does */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        sOpen.add(controller);
        return controller.get();
    }

    /** The user leaves: the system destroys the activities (their receivers and subscribers go with them) */
    static void leave() {
        for (ActivityController<?> controller : sOpen) {
            controller.pause().stop().destroy();
        }
        sOpen.clear();
    }

    /** Puts the finger down at the first point, moves it through the others and lifts it at the last. */
    static void drag(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + xy.length, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // past the double-tap timeout
    }

    static void doubleTap(View v, float x, float y) {
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }

    /** Slides the pointer of a colour wheel round its ring to the given angle (0 right, 90 down); returns the colour shown. */
    static int turnWheel(ColorPicker wheel, double degrees) {
        float c = wheel.getWidth() / 2f;
        float r = c - 18 * wheel.getResources().getDisplayMetrics().density; // the ring: inside the pointer's halo
        double a = Math.toRadians(degrees);
        drag(wheel, c + r, c, c + (float) (r * Math.cos(a / 2)), c + (float) (r * Math.sin(a / 2)),
                c + (float) (r * Math.cos(a)), c + (float) (r * Math.sin(a)));
        return wheel.getColor();
    }

    /** Touches a saturation-value bar at a fraction of its length (0.5: the pure colour) */
    static void touchBar(View bar, float fraction) {
        float x = bar.getWidth() * fraction, y = bar.getHeight() / 2f;
        drag(bar, x, y, x + 1, y);
    }
}
