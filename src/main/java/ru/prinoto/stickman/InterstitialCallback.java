/*
 * Holds static interstitial hooks that FullPreviewOld calls from playback and its lifecycle. In
 * the code shown every hook has an empty body, and isLoaded and onBackPressed return false, so
 * nothing is shown and back presses fall through.
 */
package ru.prinoto.stickman;

import android.app.Activity;

public class InterstitialCallback {
    
    public static boolean CHARTBOOST = true;
    
    public static void init(Activity host) {
        if (CHARTBOOST) { }
    }
    
    public static void doLoad(Activity context) {
        if (CHARTBOOST) { }
    }

    public static boolean isLoaded() {
        return false;
    }
    
    public static void show(Activity context) {
        if (CHARTBOOST) { }
    }
    
    
    public static void onStart(Activity host) { }
    
    public static void onStop(Activity host) { }
    
    public static void onPause(Activity host) { }
    
    public static void onResume(Activity host) { }
    
    public static boolean onBackPressed() {
        if (CHARTBOOST) { }
        return false;
    }
    
    public static void onDestroy(Activity host) { }
    

}
