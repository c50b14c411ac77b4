package com.lansatro.commons.utils;

import android.content.Context;
import android.util.Log;

public class DevTools {

    private static final String TAG = "DevTools";

    public static void sendStacktrace(Context ctx, Throwable t) {
        Log.e(TAG, "Stacktrace from " + ctx.getClass().getName(), t);
    }
}
