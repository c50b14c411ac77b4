package com.lansatro.commons.utils;

import android.util.Log;

public class Analytics {

    private static final String TAG = "Analytics";

    public static void initTracker() {
        Log.d(TAG, "tracker started");
    }

    public static void event(String category, String action, String label) {
        Log.d(TAG, "event " + category + "/" + action + "/" + label);
    }

    public static void screenView(String screen) {
        Log.d(TAG, "screen " + screen);
    }
}
